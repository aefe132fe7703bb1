/*
 * Resolves file paths under an app folder named irib, used for downloaded APKs and for new image
 * or video files. Every path helper goes through getStorageDir, which creates the folder if it is
 * missing. The returned File objects are only paths; the files themselves are not created.
 */
package com.garmeria.irib.util;

import android.os.Environment;

import java.io.File;
import java.util.UUID;

public class FileUtils {

    public static File getApkFile(String version) {
        File storageDir = getStorageDir();
        return new File(storageDir, apkFileName(version));
    }

    public static String apkFileName(String version) {
        return "iribnews-" + version + ".apk";
    }

    public static File newImageFile() {
        File storageDir = getStorageDir();
        return new File(storageDir, UUID.randomUUID().toString() + ".jpg");
    }

    public static File newVideoFile() {
        File storageDir = getStorageDir();
        return new File(storageDir, UUID.randomUUID().toString() + ".mp4");
    }

    /**
     * Uses the external storage root when it is mounted, and otherwise the public Downloads
     * directory.
     */
    public static File getStorageDir() {
        File storageDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = new File(Environment.getExternalStorageDirectory(), "irib");
        } else {
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "irib");
        }
        if (!storageDir.exists())
            storageDir.mkdir();

        return storageDir;
    }

    /**
     * Builds the same path as getApkFile, but by joining strings with a slash.
     */
    public static File getApkPath(String version) {
        return new File(getStorageDir() + "/" + FileUtils.apkFileName(version));
    }
}
