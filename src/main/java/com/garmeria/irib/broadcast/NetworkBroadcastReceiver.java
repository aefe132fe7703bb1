/*
 * Keeps NotificationService in step with connectivity on wifi state changes and at boot. When a
 * connection exists, notifications are enabled and the service is not already running, it starts
 * the service with startForegroundService. When no connection exists, it stops the service if it
 * is running. Other broadcast actions are ignored.
 */
package com.garmeria.irib.broadcast;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.garmeria.irib.notification.NotificationService;
import com.garmeria.irib.util.AppSettings;
import com.garmeria.irib.util.ConnectivityHelper;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        switch (intent.getAction()) {
            // Both actions fall through to the same handling.
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
            case Intent.ACTION_BOOT_COMPLETED:
                if (ConnectivityHelper.getStatus(context) != ConnectivityHelper.TYPE_NONE) {
                    // The running check prevents a second start when the service is already up.
                    if (AppSettings.isNotificationEnabled(context) && !isServiceRunning(NotificationService.class, context)) {
                        ContextCompat.startForegroundService(context,
                                new Intent(context, NotificationService.class));
                    }
                } else {
                    if (isServiceRunning(NotificationService.class, context)) {
                        context.stopService(new Intent(context, NotificationService.class));
                    }
                }
                break;
        }
    }

    private boolean isServiceRunning(Class<? extends Service> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE imposes no practical cap, so every running service is compared by
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
