/*
 * Tests when NotificationService is started or stopped: by network and boot broadcasts depending
 * on connectivity, whether it already runs, and the "notification" preference; and by MainActivity
 * depending on the "service" preference. startedServices drains the shadow application's queue of
 * started services, so each call sees only the starts since the previous call. serviceRunning
 * makes ActivityManager list the service as running.
 */
package com.garmeria.irib.broadcast;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.notification.NotificationService;
import com.garmeria.irib.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification service follows the network, boot and the settings. */
@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastReceiverTest extends LaunchingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // stops at null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so it is idled after every broadcast before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, NotificationService.class);
        // This replaces the whole running-services list with the single notification service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void wifiChangeOrBootStartsTheServiceOnlineAndStopsItOffline() {
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Online, with no running service listed, a wifi change starts the service exactly once.
        assertEquals(Collections.singletonList(NotificationService.class.getName()), startedServices());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Boot does the same. The earlier start does not count as running, because only
        // ActivityManager's list is consulted.
        assertEquals(Collections.singletonList(NotificationService.class.getName()), startedServices());

        serviceRunning();
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Once the service is listed as running, the same broadcast starts nothing.
        assertTrue(startedServices().isEmpty());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // With no active network, the wifi broadcast stops the running service instead.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notAllowedMeansNotStarted() {
        // With "notification" set to false, even boot starts nothing.
        AppSettings.getPreferences(app).edit().putBoolean("notification", false).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void mainActivityStartsTheServiceWhenTheSettingIsOn() {
        AppSettings.getPreferences(app).edit().putBoolean("service", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With "service" off, setting up MainActivity starts no notification service.
        assertFalse(startedServices().contains(NotificationService.class.getName()));

        AppSettings.getPreferences(app).edit().putBoolean("service", true).commit();
        // Turning the setting on does nothing by itself; the explicit call is what starts the
        // service.
        main.get().startServiceIfNeeded(NotificationService.class);
        assertEquals(Collections.singletonList(NotificationService.class.getName()), startedServices());

        AppSettings.getPreferences(app).edit().putBoolean("service", false).commit();
        // Destroying the activity with the setting off stops the service.
        main.pause().stop().destroy();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The second read is null, so the stop happened exactly once.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
