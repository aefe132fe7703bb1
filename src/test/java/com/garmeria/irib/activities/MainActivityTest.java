/*
 * Robolectric tests for MainActivity's drawer, back handling, first-run guide, offline indicator
 * and language. Each test launches activities through LaunchingTest.launch. Some tests seed
 * services straight into the local store as Gson-parsed models. After an action the main looper is
 * idled so queued fragment transactions, snackbars and receivers run before the assertions. Tests
 * that depend on network or language state go through SplashActivity first and open MainActivity
 * with the intent it started, taken from nextStarted. drawerTitles is also used by
 * SplashActivityTest to read the menu after a resync.
 */
package com.garmeria.irib.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.garmeria.irib.API.ApiConfig;
import com.garmeria.irib.R;
import com.garmeria.irib.LaunchingTest;
import com.google.gson.Gson;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static com.garmeria.irib.activities.SplashActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LaunchingTest {

    /** The drawer rows' titles, as the drawer's list builds them. */
    public static List<String> drawerTitles(MainActivity main) {
        // Each group view is built with a null convertView, so every row is inflated fresh from
        // the adapter rather than read from the on-screen list, which means off-screen rows are
        // included too.
        ExpandableListAdapter adapter = main.navigationList.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, main.navigationList);
            TextView title = row.findViewById(R.id.navigation_main_title);
            // Rows carry either navigation_main_title or navigation_group_title, so the second is
            // looked up only when the first is missing; a row with neither would throw here.
            titles.add((title != null ? title : (TextView) row.findViewById(R.id.navigation_group_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The three services are saved out of order (ids 3, 1, 2) with orderNo 1, 0, 2, so the
     * drawer's order can only come from orderNo. The category and section both hang off service 2.
     */
    private static void seedServices() {
        Gson gson = new Gson();
        gson.fromJson("{\"record_id\":3,\"title\":\"اقتصاد\",\"orderNo\":1}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":1,\"title\":\"اخبار\",\"orderNo\":0}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":2,\"title\":\"ورزش\",\"orderNo\":2}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":21,\"service_id\":2,\"title\":\"فوتبال\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":46,\"sec_name\":\"برگزیده ورزشی\",\"sec_subtype\":\"1\",\"service_id\":\"2\"}", SectionModel.class).save();
    }

    @Test
    public void mainScreenShowsMenuThenServicesInOrderAndExitsOnSecondBack() {
        seedServices();
        MainActivity main = launch(MainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(main.toolbar, main.findViewById(R.id.main_toolbar));
        assertTrue(main.getSupportActionBar() != null && main.toolbar.isShown());
        // Expected order is five fixed entries, then the services by orderNo (id 1 at 0, id 3 at
        // 1, id 2 at 2), then three trailing entries.
        assertEquals(Arrays.asList("اخبار فوری", "علاقه‌مندی‌ها", "جستجو", "شهروند خبرنگار", "سر فرصت",
                "اخبار", "اقتصاد", "ورزش", "تنظیمات", "ارتباط با ما", "درباره ما"), drawerTitles(main));
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
        // Robolectric's default connectivity reports an active network, so the offline bar stays
        // hidden.
        assertEquals(View.GONE, main.internetLayout.getVisibility());

        // The first back press only shows the exit snackbar and the activity keeps running; the
        // second press, without an idle in between, finishes it.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("برای خروج از برنامه دوباره دکمه بازگشت را بزنید", message.getText().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backFromADrawerScreenReturnsHome() {
        seedServices();
        MainActivity main = launch(MainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes visible children only, so adapter position 7 is shifted by the first
        // visible position. Position 7 is the third service row: five fixed rows (0 to 4), then
        // services at 5, 6 and 7.
        main.navigationList.getChildAt(7 - main.navigationList.getFirstVisiblePosition()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("Service").isVisible());

        // Back from a drawer screen brings the "Service" home fragment back and does not count as
        // the first of the two exit presses, so no snackbar appears.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Service").isVisible());
        assertNull(main.findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void guideOpensOnFirstRunOnlyAndATapClosesIt() throws Exception {
        // No data is seeded here. The first launch starts GuideActivity, and the second launch
        // starts nothing, so the first-run mark must persist between launches in the same test.
        launch(MainActivity.class, null);
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = launch(GuideActivity.class, guide);
        guideActivity.findViewById(R.id.guide_container).performClick();
        assertTrue(guideActivity.isFinishing());

        launch(MainActivity.class, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offlineIndicatorShownOfflineAndHiddenWhenNetworkReturns() throws Exception {
        seedServices();
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network info is kept so it can be restored later, then cleared so that both
        // splash and main start offline.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        launch(SplashActivity.class, null);
        MainActivity main = launch(MainActivity.class, nextStarted());
        assertEquals(View.VISIBLE, main.internetLayout.getVisibility());

        connectivity.setActiveNetworkInfo(online);
        // Restoring the network alone changes nothing until CONNECTIVITY_ACTION is broadcast to
        // the receiver MainActivity registered; the idle lets it run, after which the bar hides
        // and ApiConfig.networkState reads 1.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.internetLayout.getVisibility());
        assertEquals(1, ApiConfig.networkState);
    }

    @Test
    public void englishSettingGivesEnglishMenuStringsAndLeftToRight() throws Exception {
        // The test pairs the value "2" under "language" with English strings. It is committed
        // before the splash so the splash's sync and MainActivity both start in that language.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "2").commit();
        launch(SplashActivity.class, null);
        MainActivity main = launch(MainActivity.class, nextStarted());

        // Nothing is seeded, so the four service rows come from the server's English lists
        // downloaded by the splash: five fixed entries, four services, then three trailing
        // entries.
        assertEquals(Arrays.asList("Breaking news", "Favourites", "Search", "Citizen report", "Read later",
                "News", "Sport", "Economy", "Culture & Art", "Settings", "Contact us", "About"), drawerTitles(main));
        assertEquals("Breaking news", main.getString(R.string.nav_breaking));
        assertEquals(View.LAYOUT_DIRECTION_LTR, main.getWindow().getDecorView().getLayoutDirection());
    }
}
