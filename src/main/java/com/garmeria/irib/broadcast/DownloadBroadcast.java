/*
 * Reacts to DownloadManager broadcasts and acts only on the download whose id equals
 * DownloadConstants.DOWNLOAD_ID. It queries DownloadManager for that id and reads the status,
 * local URI and failure reason from the first row. It then shows a toast for each status. When the
 * download succeeds, it also posts a FileHolder wrapping the downloaded file on the default
 * EventBus, where subscribers pick it up. Broadcasts for other ids are ignored.
 */
package com.garmeria.irib.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.garmeria.irib.util.DownloadConstants;
import com.garmeria.irib.util.FileHolder;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class DownloadBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields -1.
        long downloadId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (downloadId == DownloadConstants.DOWNLOAD_ID) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = manager.query(query);
            // If no row exists for the id, no toast is shown, and the cursor is still closed
            // below.
            if(c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                int downloadReason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Toast.makeText(context, "توقف بروزرسانی",Toast.LENGTH_SHORT).show();
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Toast.makeText(context, "بروزرسانی در صف انتظار قرار گرفت", Toast.LENGTH_SHORT).show();
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Toast.makeText(context, "در حال دریافت نسخه جدید", Toast.LENGTH_SHORT).show();
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Toast.makeText(context, "دریافت فایل به اتمام رسید", Toast.LENGTH_SHORT).show();
                        // Strip the "file://" scheme
                        File file = new File(fileUri.substring(7));
                        EventBus.getDefault().post(new FileHolder(file));
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // Only a lack of space gets its own message. Every other failure reason shares
                        // the generic text.
                        if(downloadReason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                            Toast.makeText(context, "بروزرسانی ناموفق بود " + "حافظه کافی وجود ندارد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "بروزرسانی ناموفق بود " , Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
            c.close();
        }
    }
}
