/*
 * Builds a DownloadManager request from the update URL and version, then enqueues it. The instance
 * holds only what the request needs. The shared state is the static DOWNLOAD_ID, which each
 * enqueue overwrites, so only the most recent download is recognised.
 */
package com.garmeria.irib.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.garmeria.irib.R;

import java.io.File;

/**
 * Enqueues the update APK with the system DownloadManager. DOWNLOAD_ID keeps the id of the last
 * enqueued download, so DownloadBroadcast can tell the update's completion from other downloads.
 */
public class DownloadConstants {

    /**
     * 0 until a download is enqueued; DownloadManager ids start at 1.
     */
    public static long DOWNLOAD_ID = 0;

    private final Context context;
    private final String url;
    private final String version;

    public DownloadConstants(Context context, String url, String version) {
        this.context = context;
        this.url = url;
        this.version = version;
    }

    /**
     * The file goes to FileUtils.getApkPath(version), the path MainActivity looks for before
     * offering a new download.
     */
    public void startDownload() {
        File file = FileUtils.getApkPath(version);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getString(R.string.app_name));
        // The APK's file name appears as the description under the app name in the system download
        // notification.
        request.setDescription(file.getName());
        request.setMimeType("application/vnd.android.package-archive");
        // The system notification stays after completion so the user can open the finished file.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // A file URI destination puts the APK at that exact path rather than in DownloadManager's
        // own storage.
        request.setDestinationUri(Uri.fromFile(file));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once with the new id; the download itself runs in the system and
        // outlives this object.
        DOWNLOAD_ID = manager.enqueue(request);
    }
}
