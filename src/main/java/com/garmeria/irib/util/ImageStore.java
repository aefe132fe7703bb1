/*
 * Writes a bitmap into the shared MediaStore image collection as a JPEG and returns the new row's
 * content URI as text. Before Android 10 it first checks the storage permission. If that is
 * missing, it asks the activity for it and returns null. The answer reaches the activity's
 * permission-result callback under PERMISSION_REQUEST_CODE, and nothing here retries, so
 * insertImage has to be called again once the permission is granted. A write that fails after the
 * row exists deletes the row again.
 */
package com.garmeria.irib.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves images to the device gallery (the Pictures collection).
 */
public class ImageStore {

    /**
     * This is the request code passed to requestPermissions; the activity's permission-result
     * callback can match on it to tell that the request came from insertImage.
     */
    public static final int PERMISSION_REQUEST_CODE = 301;

    /**
     * Writes the bitmap as a JPEG into the gallery and returns its content URI as text. Before
     * Android 10 this needs the storage permission: without it the permission is requested from
     * the activity and null is returned. A null bitmap or a failed write also gives null.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description, Activity activity) {
        if (source == null) {
            return null;
        }
        // From Android 10 on, inserting into MediaStore needs no storage permission, so the check
        // runs only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            return null;
        }

        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so the same clock reading is
        // divided by 1000 here: 5000123 ms gives 5000.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from Android 10; there it files the image under Pictures,
            // and older versions choose the location themselves.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }

        Uri url = null;
        try {
            // insert may return null. Then nothing is written and the method returns null.
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (url != null) {
                OutputStream out = cr.openOutputStream(url);
                try {
                    source.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    // Closing in finally releases the stream even when compress throws; the catch
                    // below then removes the row.
                    out.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // drop the half-written row so the gallery shows no broken entry
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }
        return url != null ? url.toString() : null;
    }
}
