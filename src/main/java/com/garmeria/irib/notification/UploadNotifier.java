/*
 * Keeps one upload notification under a fixed tag and id, moving from an indeterminate bar through
 * percentages to a final message. start must come first, because it creates the builder that
 * showProgress updates. showMessage and showSuccess drop that builder, so progress reported
 * afterwards is ignored. The cancel action sends an intent to UploadService.
 */
package com.garmeria.irib.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garmeria.irib.R;

/**
 * The one notification of a report upload: progress with a cancel action while sending, then the
 * outcome as a message. It uses its own tag, so news notifications never replace it.
 */
public class UploadNotifier {

    private static final String TAG = "upload";
    /**
     * Tag and id together name the notification, so each notify call replaces the previous one
     * instead of adding another.
     */
    private static final int ID = 1;
    /**
     * Any action other than "UploadService.Upload" makes UploadService cancel the running upload.
     */
    private static final String ACTION_CANCEL = "UploadService.Cancel";

    private final Context context;
    private NotificationCompat.Builder builder;

    public UploadNotifier(Context context) {
        this.context = context;
    }

    /**
     * Shows the progress notification, indeterminate until the first progress report.
     */
    public void start(Context context) {
        Intent cancelIntent = new Intent(context, UploadService.class);
        cancelIntent.setAction(ACTION_CANCEL);
        // FLAG_UPDATE_CURRENT keeps a single pending intent for this service and request code 0.
        // From API 23 it is also made immutable, since newer platform releases require a
        // mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent cancelPending = PendingIntent.getService(context, 0, cancelIntent, flags);

        builder = NotificationHelper.newBuilder(context)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentText("در حال ارسال خبر")
                .setProgress(100, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        context.getString(R.string.cancel_button), cancelPending);
        notifyUpload(builder);
    }

    /**
     * A progress report that arrives after the outcome is shown is dropped.
     */
    public void showProgress(int progress) {
        if (builder == null) {
            return;
        }
        // progress is read as a percentage: e.g. 42 fills 42 of 100 and the text ends in 42%.
        builder.setProgress(100, progress, false)
                .setContentText("در حال ارسال خبر " + progress + "%");
        notifyUpload(builder);
    }

    /**
     * Replaces the progress with the message; the notification can then be swiped away.
     */
    public void showMessage(String message) {
        // Dropping the builder ends progress updates, and the next start builds a fresh one.
        builder = null;
        // A fresh builder carries no progress bar or cancel action. Auto-cancel removes the
        // notification when it is tapped.
        notifyUpload(NotificationHelper.newBuilder(context)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true));
    }

    public void showSuccess() {
        showMessage("خبر شما با موفقیت ارسال شد");
    }

    private void notifyUpload(NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(TAG, ID, builder.build());
    }
}
