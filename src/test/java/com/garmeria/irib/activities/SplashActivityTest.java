/*
 * Tests SplashActivity's startup sync and what it reports. With stored services it opens
 * MainActivity at once; otherwise it downloads services, categories, sections and sources from the
 * test server (4, 9, 17 and 3 rows) and only then opens main. Server answers arrive from other
 * threads, so await and nextStarted poll while idling the main looper; MainActivityTest uses both
 * as well. UpdateCounter subscribes to DatabaseEvent on the default EventBus. It checks that a
 * sync posts exactly when a stored list changed, and only after the new rows are stored.
 */
package com.garmeria.irib.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.model.SourcesModel;
import com.garmeria.irib.util.AppSettings;
import com.garmeria.irib.util.DatabaseEvent;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends LaunchingTest {

    /** Idles the main looper (Retrofit and AsyncTask answers arrive from other threads) until the condition holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times with a 30 ms sleep, so it gives up after roughly three seconds
        // plus idle time. It returns false instead of failing, so callers either assert the result
        // or use the timeout as a fixed wait.
        for (int i = 0; i < 100; i++) {
            // The looper is idled before each check, so even a condition that is already true
            // costs one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(30);
        }
        return false;
    }

    public static Intent nextStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the intent, since a lambda may only capture
        // effectively final locals. getNextStartedActivity removes the intent it returns, so the
        // first non-null read must be kept. The result is null on timeout.
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void withSeededDataSplashOpensMain() {
        Gson gson = new Gson();
        // One service with one category and one section is enough stored data for the splash to go
        // straight to main; a single idle suffices, with no polling.
        gson.fromJson("{\"record_id\":1,\"title\":\"اخبار\"}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":11,\"service_id\":1,\"title\":\"سیاسی\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":1,\"sec_name\":\"ویژه\",\"service_id\":\"1\"}", SectionModel.class).save();

        launch(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstStartOnlineDownloadsEverythingThenOpensMain() throws Exception {
        launch(SplashActivity.class, null);

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Sorted by the ORDER_NO column, the downloaded list starts with the server's first
        // service, and its fourth entry has orderNo 3.
        List<ServiceModel> services = BaseModel.newListAll(ServiceModel.class, "ORDER_NO");
        assertEquals(4, services.size());
        assertEquals("اخبار", services.get(0).getTitle());
        assertEquals(3, services.get(3).getOrderNo());
        assertEquals(9, BaseModel.newListAll(CategoryModel.class).size());
        assertEquals(17, BaseModel.newListAll(SectionModel.class).size());
        assertEquals(3, BaseModel.newListAll(SourcesModel.class).size());
    }

    @Test
    public void firstStartOfflineShowsRetryThatDownloadsOnceOnline() throws Exception {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // With no active network on a first start, the splash cannot download anything.
        connectivity.setActiveNetworkInfo(null);

        SplashActivity splash = launch(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = splash.findViewById(android.support.design.R.id.snackbar_text);
        TextView retry = splash.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("خطا در برقراری ارتباط با مرکز", message.getText().toString());
        assertEquals("تلاش مجدد", retry.getText().toString());
        // While offline, nothing is started: the splash waits on the snackbar's retry action.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        connectivity.setActiveNetworkInfo(online);
        // The network is restored before the tap, so the retry runs the full download that the
        // count of 4 services confirms.
        retry.performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(4, BaseModel.newListAll(ServiceModel.class).size());
    }

    @Test
    public void changedServicesOnServerReloadMainDrawerAndHome() throws Exception {
        launch(SplashActivity.class, null);
        Intent next = nextStarted();
        // After the first sync, a stale service with orderNo 4 is saved locally. It is absent on
        // the server, so the next sync has a change to report.
        new Gson().fromJson("{\"record_id\":9,\"title\":\"قدیمی\",\"orderNo\":4}", ServiceModel.class).save();
        MainActivity main = launch(MainActivity.class, next);
        assertTrue(MainActivityTest.drawerTitles(main).contains("قدیمی"));
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("Service");
        // Waits for the home pager to have pages, so the first home has finished loading before
        // the resync replaces it.
        assertTrue(await(() -> ((ViewPager) home.getView().findViewById(R.id.view_pager)).getChildCount() > 0));

        launch(SplashActivity.class, null);
        // The second splash launch syncs against the server, which lacks service 9, and the
        // already open main must drop it from its drawer.
        assertTrue(await(() -> !MainActivityTest.drawerTitles(main).contains("قدیمی")));
        // Index 5 is the first service row after the five fixed entries.
        assertEquals("اخبار", MainActivityTest.drawerTitles(main).get(5));
        Fragment newHome = main.getSupportFragmentManager().findFragmentByTag("Service");
        // A different fragment instance under the same "Service" tag shows that home was rebuilt
        // rather than kept.
        assertTrue(newHome != home && newHome.isVisible());
        assertTrue(await(() -> ((ViewPager) newHome.getView().findViewById(R.id.view_pager)).getChildCount() > 0));
    }

    /**
     * Counts DatabaseEvent posts and takes a snapshot of the stored row counts at each one; the
     * snapshot is overwritten, so it holds the last event's counts.
     */
    public static class UpdateCounter {
        /**
         * EventBus's default delivery runs the handler on the posting thread, which need not be
         * the test thread; the atomic counter keeps the increment visible to await's polling.
         */
        final AtomicInteger updates = new AtomicInteger();
        /** Services, categories and sections stored when the event arrived. */
        long[] stored;

        @Subscribe
        public void onEvent(DatabaseEvent event) {
            updates.incrementAndGet();
            stored = new long[]{ServiceModel.count(ServiceModel.class), CategoryModel.count(CategoryModel.class), SectionModel.count(SectionModel.class)};
        }
    }

    /** MainActivity reloads home and menu on the event, so what changed is stored by then. */
    @Test
    public void syncReportsChangedListsOnceStored() throws Exception {
        Gson gson = new Gson();
        // Stale rows for service 9 in all three tables, so each of the three lists differs from
        // the server's.
        gson.fromJson("{\"record_id\":9,\"title\":\"قدیمی\"}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":99,\"service_id\":9,\"title\":\"قدیمی\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":99,\"sec_name\":\"قدیمی\",\"service_id\":\"9\"}", SectionModel.class).save();
        UpdateCounter subscriber = new UpdateCounter();
        EventBus.getDefault().register(subscriber);
        try {
            launch(SplashActivity.class, null);
            assertTrue(await(() -> subscriber.updates.get() > 0));
            // The counts equal the server's 4 services, 9 categories and 17 sections. This shows
            // the stale rows were removed and the new ones stored before the event was posted.
            assertArrayEquals(new long[]{4, 9, 17}, subscriber.stored);
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * The next start's sync against a server whose lists equal the stored ones must not report a change, also
     * with both languages' lists stored (a start in English, then back to Persian).
     */
    @Test
    public void syncOfUnchangedDataPostsNoUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The preference key comes from a string resource, so it matches whatever key the settings
        // screen writes.
        String language = app.getString(R.string.setting_language_select);
        AppSettings.saveString(app, language, AppSettings.LANGUAGE_EN);
        launch(SplashActivity.class, null);
        nextStarted();
        // Waits until 9 categories tagged "en" are stored, so the English lists exist before the
        // switch back to Persian adds that language's lists too.
        assertTrue(await(() -> CategoryModel.count(CategoryModel.class, "LANG=?", new String[]{"en"}) == 9));
        AppSettings.saveString(app, language, AppSettings.LANGUAGE_FA);
        launch(SplashActivity.class, null);
        nextStarted();
        // The subscriber is registered only for the third start, so events from the first two
        // syncs, which did store new data, are not counted.
        UpdateCounter subscriber = new UpdateCounter();
        EventBus.getDefault().register(subscriber);
        try {
            launch(SplashActivity.class, null);
            // The await result is ignored: it serves as a three-second wait for an event that must
            // never arrive.
            await(() -> subscriber.updates.get() > 0);
            assertEquals(0, subscriber.updates.get());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
