/*
 * Runs NotificationService against a local MQTT broker and the stub news server. A test publishes
 * news ids on news/all, and the service fetches, stores and notifies them. setUp waits for the
 * service to log its subscription, because a message that is not retained and is published earlier
 * would not reach it. tap() follows a notification through SplashActivity to MainActivity and
 * returns the fragment MainActivity ends on. The last two tests check that a silent broker does
 * not block the start call, and that the stored settings decide whether a notification is shown
 * and with which defaults.
 */
package com.garmeria.irib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.garmeria.irib.R;
import com.garmeria.irib.Stands;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.activities.SplashActivity;
import com.garmeria.irib.fragments.NewsDetailFragment;
import com.garmeria.irib.fragments.NotifyFragment;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.NotifyModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.util.AppSettings;
import com.garmeria.irib.util.DatabaseEvent;
import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;


import stubs.newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message on news/all ends in a stored item, a notification (as the settings say) and, tapped, the item. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private NewsServer server;
    private Process broker;
    private ServiceController<NotificationService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        broker = Stands.broker();
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // the service connects off the main thread: publish once it has subscribed
        for (int i = 0; i < 100 && !logged("subscribe called"); i++) Thread.sleep(50);
    }

    private static boolean logged(String message) {
        // Matches by prefix among the lines logged under the mqtt tag, which ShadowLog keeps for
        // the running test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mqtt")) if (item.msg.startsWith(message)) return true;
        return false;
    }

    @After
    public void tearDown() {
        // main is only set once a test has tapped a notification.
        if (main != null) main.pause().stop().destroy();
        service.destroy();
        // The broker is a separate process, so destroy is what ends it.
        broker.destroy();
        server.stop();
    }

    /**
     * Registered on the default EventBus only while tap() waits. The flag is volatile because the
     * thread delivering the event sets it while the test thread polls it.
     */
    public static class SyncListener {
        volatile boolean synced;

        @Subscribe
        public void onEvent(DatabaseEvent event) {
            synced = true;
        }
    }

    private void publish(String message) throws Exception {
        // Reads the same irib.mqtt.url property that the last test changes before starting the
        // service again.
        MqttClient client = new MqttClient(System.getProperty("irib.mqtt.url"), "test", new MemoryPersistence());
        client.connect();
        // QoS 1 and not retained, so only current subscribers get it, at least once.
        client.publish("news/all", message.getBytes("UTF-8"), 1, false);
        client.disconnect();
        client.close();
    }

    /** The notification with this id, once shown (a few seconds at most). */
    private Notification await(int id) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // About five seconds at most. It returns null instead of failing, so callers make the
        // assertion.
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(manager).getNotification(id);
    }

    /** Taps the notification: its last intent opens Splash, which opens MainActivity; returns what MainActivity shows. */
    private Fragment tap(Notification notification) throws InterruptedException {
        Gson gson = new Gson();
        // Seeds service 1, category 11 under it and a section linked to service 1 before Splash
        // starts.
        gson.fromJson("{\"record_id\":1,\"title\":\"اخبار\"}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":11,\"service_id\":1,\"title\":\"سیاسی\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":1,\"sec_name\":\"ویژه\",\"service_id\":\"1\"}", SectionModel.class).save();
        SyncListener listener = new SyncListener();
        EventBus.getDefault().register(listener);
        // The content intent holds a stack of intents, and the last one is the activity to launch,
        // here SplashActivity.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Robolectric.buildActivity(SplashActivity.class, intents[intents.length - 1]).setup();
        // Splash's background sync changes the stored services; MainActivity opens after its event
        for (int i = 0; i < 100 && !listener.synced; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Unregistered so the listener does not outlive this call.
        EventBus.getDefault().unregister(listener);
        // This intent is used unchanged to build MainActivity, so whatever Splash put in it
        // decides which item is opened.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Up to 60 rounds of 50 ms, about three seconds, for the detail or the list fragment to
        // take the container. Returns null if neither does.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment top = main.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
            if (top instanceof NewsDetailFragment || top instanceof NotifyFragment) return top;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void publishedMessageIsStoredNotifiedAndOpensTheItem() throws Exception {
        publish("[{\"news_id\":1000,\"lang\":\"fa\"}]");
        // The notification id is the news id.
        Notification notification = await(1000);
        assertNotNull(notification);
        NotifyModel stored = BaseModel.newFindById(NotifyModel.class, 1000);
        // The notification text is the stored item's snews.
        assertEquals(stored.getSnews(), shadowOf(notification).getContentText().toString());
        // Both defaults are on, because no setting has been changed yet.
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);

        Fragment shown = tap(notification);
        assertTrue(shown instanceof NewsDetailFragment);
        assertEquals(1000, ((NewsModel) shown.getArguments().getSerializable("news")).getRid());
        // Opening the item from the notification marks it seen.
        assertTrue(BaseModel.newFindById(NotifyModel.class, 1000).isSeen());
    }

    @Test
    public void storedItemIsNotFetchedAgainAndNewOnesAreGrouped() throws Exception {
        publish("[{\"news_id\":5000,\"lang\":\"en\"}]");
        assertNotNull(await(5000));
        // 5000 is already stored and is skipped. The two new ids, 1020 and 1040, are announced
        // together under id 10 with a count of 2.
        publish("[{\"news_id\":5000,\"lang\":\"en\"},{\"news_id\":1020,\"lang\":\"fa\"},{\"news_id\":1040,\"lang\":\"fa\"}]");
        Notification group = await(10);
        assertNotNull(group);
        assertEquals("2 خبر فوری جدید", shadowOf(group).getContentText().toString());
        // Still a single row for 5000, so it was not fetched again.
        assertEquals(1, BaseModel.find(NotifyModel.class, "RECORDID = ?", "5000").size());
        // 3 rows are 5000, 1020 and 1040.
        assertEquals(3, BaseModel.listAll(NotifyModel.class).size());

        // the list shows the Persian items the group announced, unseen
        Fragment shown = tap(group);
        assertTrue(shown instanceof NotifyFragment);
        RecyclerView list = shown.getView().findViewById(R.id.news_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(4, list.getAdapter().getItemViewType(0));
    }

    @Test
    public void startWhileTheBrokerDoesNotAnswerLeavesTheMainThreadFree() throws Exception {
        // takes the connection and answers nothing for three seconds
        final ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Backlog 1 holds the service's one connection. try-with-resources closes both sockets
            // once the three-second sleep ends.
            try (ServerSocket s = mute; Socket ignored = s.accept()) {
                Thread.sleep(3000);
            } catch (Exception ignored) {
            }
        }).start();
        // Points the service at the silent socket after setUp has already connected it to the
        // broker.
        System.setProperty("irib.mqtt.url", "tcp://127.0.0.1:" + mute.getLocalPort());
        long start = System.currentTimeMillis();
        service.startCommand(0, 2);
        // A second start with the new url. If the connect ran on the calling thread, the silent
        // peer would hold this call past 2000 ms.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // Waits up to five seconds for the service to log its failed connect.
        for (int i = 0; i < 100 && !logged("connect error"); i++) Thread.sleep(50);
    }

    @Test
    public void settingsDecideWhetherAndHowItIsShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Gson gson = new Gson();
        // commit writes synchronously, so the setting is in place before showPendingNotifications
        // reads it.
        AppSettings.getPreferences(app).edit().putBoolean("notification", false).commit();
        new NotifyModel(gson.fromJson("{\"record_id\":1000,\"title\":\"خبر یک\"}", NewsModel.class)).save();
        NotificationHelper.showPendingNotifications(service.get());
        // With notifications off, the pending item produces nothing in the manager.
        assertEquals(0, shadowOf(manager).size());

        AppSettings.getPreferences(app).edit().putBoolean("notification", true)
                .putBoolean("vibration", false).putBoolean("sound", false).commit();
        new NotifyModel(gson.fromJson("{\"record_id\":1020,\"title\":\"خبر دو\"}", NewsModel.class)).save();
        NotificationHelper.showPendingNotifications(service.get());
        Notification notification = shadowOf(manager).getNotification(1020);
        assertEquals("خبر دو", shadowOf(notification).getContentText().toString());
        assertEquals(0, notification.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));
    }
}
