/*
 * Produces a hashed identifier string from fixed marker text, a fresh random UUID, build
 * properties and the activity's display metrics. Because the UUID is new on each call, every call
 * yields a different id. The activity is needed only to read the window's display metrics.
 */
package com.garmeria.irib.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.UUID;

public class DeviceIdGenerator {
    private final Activity activity;

    public DeviceIdGenerator(Activity activity) {
        this.activity = activity;
    }


    public String computeDeviceId() {
        String result = "Initialize with Alpha";
        result += UUID.randomUUID().toString();
        result += "Finalize with Omega";
        result += Build.DEVICE;
        result += Build.MODEL;
        result += Build.PRODUCT;
        result += Build.DISPLAY;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        result += metrics.toString();
        return HashUtils.hash(result);
    }
}
