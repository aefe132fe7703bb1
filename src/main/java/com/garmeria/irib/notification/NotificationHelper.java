/*
 * Builds and posts the app's news notifications. showPendingNotifications loads every NotifyModel
 * whose NOTIFY column is "0" and shows one item as a single notification, or several as one
 * inbox-style group. Building either kind sets notify to true and saves each model, so the same
 * items are not shown again. Every post first cancels all of the app's notifications, applies
 * flags and defaults from AppSettings, and is skipped when notifications are disabled. A tap opens
 * SplashActivity with extras that say whether one item or a group was tapped, plus the language.
 */
package com.garmeria.irib.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.garmeria.irib.R;
import com.garmeria.irib.activities.SplashActivity;
import com.garmeria.irib.util.AppSettings;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.NotifyModel;

import java.util.List;

public class NotificationHelper {
    /**
     * Posts under the item's rid as the id, after clearing every earlier notification so only this
     * one remains.
     */
    public static void showSingle(final Context activityContext, NotifyModel notifyModel){
        Notification notification = NotificationHelper.buildSingleNotification(activityContext, notifyModel);
        notification.contentIntent = singleContentIntent(activityContext, SplashActivity.class , notifyModel);
        NotificationManager notificationManager = getNotificationManager(activityContext);
        notificationManager.cancelAll();
        NotificationHelper.notifyIfAllowed(activityContext, notifyModel.getRid(), notification);
    }

    /**
     * Posts under the fixed id 10. The first model's language picks the lang of the content
     * intent, so the list must not be empty.
     */
    private static void showGroup(ContextWrapper activityContext, List<NotifyModel> notifyModelList){
        Notification notification = buildGroupNotification(activityContext, notifyModelList);
        NotificationManager notificationManager = getNotificationManager(activityContext);
        notificationManager.cancelAll();
        notification.contentIntent = groupContentIntent(activityContext, SplashActivity.class, notifyModelList.get(0).getLang());
        NotificationHelper.notifyWithManager(activityContext, 10, notification, notificationManager);
    }

    /**
     * Models were already marked notified while being built, so with notifications disabled they
     * are dropped rather than kept for later.
     */
    public static void notifyIfAllowed(Context context, int id, Notification notification) {
        applyDefaults(context, notification);
        if (AppSettings.isNotificationEnabled(context))
            getNotificationManager(context).notify(id, notification);
    }

    /**
     * Works like notifyIfAllowed but posts through a manager the caller already holds.
     */
    public static void notifyWithManager(Context context, int id, Notification notification,
                                         NotificationManager notificationManager) {
        applyDefaults(context, notification);
        if (AppSettings.isNotificationEnabled(context))
            notificationManager.notify(id, notification);
    }

    /**
     * FLAG_AUTO_CANCEL removes the notification once it is tapped.
     */
    public static void applyDefaults(Context context, Notification notification) {
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // lights are always on; vibration and sound follow the user's settings
        notification.defaults |=Notification.DEFAULT_LIGHTS;

        if (AppSettings.isVibrationEnabled(context)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (AppSettings.isSoundEnabled(context)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Marks and saves the model before building. The group key is Breaking_fa for language fa and
     * Breaking_en for any other, so getLang must not be null.
     */
    public static Notification buildSingleNotification(Context context,NotifyModel newsModel){
        newsModel.setNotify(true);
        newsModel.save();
        String text=getNotificationText(newsModel);
        NotificationCompat.Builder builder = newBuilder(context)
                .setContentText(text)
                .setTicker(text).setGroup(newsModel.getLang().equals("fa")?"Breaking_fa":"Breaking_en");
        return builder.build();
    }

    /**
     * Lines are numbered from 1 in list order, so the third model gives "3 - " followed by its
     * text. The summary and content texts put the count before a fixed phrase, and the group key
     * follows the first model's language.
     */
    public static Notification buildGroupNotification(Context context, List<NotifyModel> notifyModelList){
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (int i=0; i<notifyModelList.size(); i++){
            NotifyModel notifyModel = notifyModelList.get(i);
            String text=getNotificationText(notifyModel);
            style.addLine( (i+1) + " - " + text);
            notifyModel.setNotify(true);
            notifyModel.save();
        }

        style.setBigContentTitle(context.getString(R.string.app_name));
        style.setSummaryText(notifyModelList.size() + " خبر جدید");

        NotificationCompat.Builder builder = newBuilder(context)
                .setStyle(style)
                .setContentText(notifyModelList.size() + " خبر فوری جدید")
                .setGroup(notifyModelList.get(0).getLang().equals("fa")?"Breaking_fa":"Breaking_en")
                .setGroupSummary(true)
                .setTicker("اخبار فوری");
        return builder.build();
    }

    /**
     * Prefers the short text from getSnews and falls back to the title when that text is null or
     * empty.
     */
    private static String getNotificationText(NewsModel newsModel) {
        return newsModel.getSnews()!=null && !newsModel.getSnews().equals("")?newsModel.getSnews():newsModel.getTitle();
    }

    /**
     * Below Android O the builder takes no channel. From O on it is bound to the channel from
     * ensureChannel, since notifications without a channel are not shown there. Apart from that,
     * both branches set the same title, icon, category and maximum priority.
     */
    public static NotificationCompat.Builder newBuilder(Context context) {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setPriority(Notification.PRIORITY_MAX);
        }else{
            NotificationChannel notificationChannel = ensureChannel(context);
            builder=new NotificationCompat.Builder(context, notificationChannel.getId())
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setPriority(Notification.PRIORITY_MAX);
        }

        return builder;
    }

    /**
     * Reuses the channel with id IRIB1234 when it already exists, so the name and importance set
     * here take effect only when the channel is first created.
     */
    @TargetApi(26)
    private static NotificationChannel ensureChannel(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        NotificationChannel notificationChannel=notificationManager.getNotificationChannel("IRIB1234");
        if(notificationChannel!=null){
            return notificationChannel;
        }

        CharSequence schannelName="news";
        String mNotificationChannelId="IRIB1234";
        NotificationChannel notificationChannel1 = new NotificationChannel(mNotificationChannelId, schannelName, NotificationManager.IMPORTANCE_DEFAULT);
        getNotificationManager(context).createNotificationChannel(notificationChannel1);

        return notificationChannel1;
    }

    /**
     * The extras tell the opened activity that a single item was tapped, with its rid as itemId
     * and its language. With SINGLE_TOP and CLEAR_TOP, a SplashActivity already in the task has
     * the activities above it cleared and receives the intent, instead of a new copy being
     * started.
     */
    private static PendingIntent singleContentIntent(Context context, Class<?> layoutClass, NewsModel newsModel) {

        Intent intent = new Intent(context, layoutClass);
        intent.putExtra("Breaking", "single");
        intent.putExtra("itemId", newsModel.getRid());
        intent.putExtra("lang", newsModel.getLang());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = createStackBuilder(context, intent);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds the parent activities declared for SplashActivity before the target intent, so Back
     * from the opened screen passes through them.
     */
    private static TaskStackBuilder createStackBuilder(Context context, Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(intent);
        return stackBuilder;
    }

    private static PendingIntent groupContentIntent(Context context, Class<?> layoutClass, String lang) {
        Intent intent = new Intent(context, layoutClass);
        intent.putExtra("Breaking", "group");
        intent.putExtra("lang", lang);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = createStackBuilder(context, intent);

        // Request code 0 and the same target class are shared with singleContentIntent. The single
        // and group posts therefore resolve to one pending intent, and FLAG_UPDATE_CURRENT
        // replaces its extras with those of the latest post.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Nothing is shown when no model has NOTIFY equal to "0".
     */
    public static void showPendingNotifications(ContextWrapper context) {
        List<NotifyModel> notifyModels = BaseModel.find(NotifyModel.class, "NOTIFY = ?", "0");

        if (notifyModels.size() == 1) {
            NotificationHelper.showSingle(context, notifyModels.get(0));
        }else if (notifyModels.size() > 1){
            showGroup(context, notifyModels);
        }
    }
}
