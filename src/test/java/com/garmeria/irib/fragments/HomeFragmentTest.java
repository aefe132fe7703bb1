package com.garmeria.irib.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.activities.SplashActivity;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static com.garmeria.irib.activities.SplashActivityTest.await;
import static com.garmeria.irib.activities.SplashActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends LaunchingTest {

    /** Splash (a first start downloads the lists), then the Main it opens. */
    private MainActivity startMain() throws InterruptedException {
        launch(SplashActivity.class, null);
        return launch(MainActivity.class, nextStarted());
    }

    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    private static List<String> titles(PagerAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    /** The texts of the rows the list shows. */
    private static List<String> shown(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps the list's last row, the "load more" footer. */
    private static View tapFooter(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View footer = list.findViewHolderForAdapterPosition(last).itemView;
        footer.performClick();
        return footer;
    }

    @Test
    public void homeHasAPagePerServicePlusFavouritesFilledFromServer() throws Exception {
        MainActivity main = startMain();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("Service");
        ViewPager pager = home.getView().findViewById(R.id.view_pager);
        assertEquals(Arrays.asList("اخبار", "ورزش", "اقتصاد", "فرهنگ و هنر", "علاقه مندی ها"), titles(pager.getAdapter()));

        NewsListFragment2 first = page(main, NewsListFragment2.class);
        assertSame(pager, first.getView().getParent());
        TabLayout tabs = first.getView().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(3, tabs.getSelectedTabPosition());
        RecyclerView list = first.getView().findViewById(R.id.news_list);
        assertTrue(await(() -> shown(list).contains("بودجه سال آینده به صحن علنی رسید")));
        assertTrue(shown(list).contains("سیاسی"));

        tabs.getTabAt(0).select();
        assertTrue(await(() -> list.getAdapter().getItemCount() == 11));
        tapFooter(list);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 13));

        ServiceNewsFragment sport = page(main, ServiceNewsFragment.class);
        assertSame(pager, sport.getView().getParent());
        TabLayout sportTabs = sport.getView().findViewById(R.id.tabs);
        assertEquals(3, sportTabs.getTabCount());
        RecyclerView sportList = sport.getView().findViewById(R.id.news_list);
        // section 46's four items, section 48's header and three items, the footer
        assertTrue(await(() -> sportList.getAdapter() != null && sportList.getAdapter().getItemCount() == 9));
        sportList.scrollToPosition(4);
        assertTrue(shown(sportList).contains("آخرین اخبار ورزشی"));
        View footer = tapFooter(sportList);
        assertTrue(await(() -> footer.getVisibility() == View.GONE));
    }

    /** Taps the drawer's first service entry (row 5, after the five menu items). */
    private static HomeTabsFragment openFirstService(MainActivity main, String title) {
        View entry = main.navigationList.getChildAt(5 - main.navigationList.getFirstVisiblePosition());
        assertEquals(title, ((TextView) entry.findViewById(R.id.navigation_group_title)).getText().toString());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page(main, HomeTabsFragment.class);
    }

    private static NewsListFragment categoryPage(HomeTabsFragment tabs, long categoryId) {
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof NewsListFragment && f.getArguments().getLong("CategoryId") == categoryId) return (NewsListFragment) f;
        }
        return null;
    }

    @Test
    public void drawerServiceOpensItsCategoryTabsPagedFromServer() throws Exception {
        new Gson().fromJson("{\"record_id\":12,\"service_id\":1,\"title\":\"Society\",\"lang\":\"en\"}", CategoryModel.class).save();
        MainActivity main = startMain();
        HomeTabsFragment tabs = openFirstService(main, "اخبار");
        ViewPager pager = tabs.getView().findViewById(R.id.view_pager);
        assertEquals(Arrays.asList("اصلی", "سیاسی", "اجتماعی", "بین‌الملل"), titles(pager.getAdapter()));
        boolean mainTab = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            mainTab |= f instanceof ServiceNewsFragment && f.getView() != null && f.getView().getParent() == pager;
        }
        assertTrue(mainTab);

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        NewsListFragment social = categoryPage(tabs, 12);
        assertSame(pager, social.getView().getParent());
        RecyclerView list = social.getRecyclerView();
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11));
        tapFooter(list);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 19));
    }

    @Test
    public void refreshBringingNewerItemsOpensTheRowTapped() throws Exception {
        MainActivity main = startMain();
        HomeTabsFragment tabs = openFirstService(main, "اخبار");
        String base = System.getProperty("irib.api.url");
        try (ServerSocket earlier = new ServerSocket(0)) {
            System.setProperty("irib.api.url", "http://127.0.0.1:" + earlier.getLocalPort());
            ((ViewPager) tabs.getView().findViewById(R.id.view_pager)).setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            // the first page as it was before the newer items came
            MainHost.answer(earlier, "200 OK", "[{\"record_id\":9,\"cat_id\":12,\"title\":\"old\",\"rutitr\":\"\",\"pdate\":\"14040101100000\"}]");
        }
        System.setProperty("irib.api.url", base);
        NewsListFragment social = categoryPage(tabs, 12);
        RecyclerView list = social.getRecyclerView();
        assertEquals(2, list.getAdapter().getItemCount());
        MainScreen.pull(main, social.getSwipeRefreshLayout());
        assertTrue(await(() -> list.getAdapter().getItemCount() == 12));
        String top = shown(list).get(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        View pager = MainScreen.shown(main, NewsPagerFragment.class, v -> true);
        assertTrue(MainHost.texts(pager).contains(top));
    }

    @Test
    public void offlineCategoryPageListsStoredNewsNewestFirst() throws Exception {
        Gson gson = new Gson();
        gson.fromJson("{\"record_id\":2,\"title\":\"ورزش\"}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":21,\"service_id\":2,\"title\":\"فوتبال\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":46,\"sec_name\":\"برگزیده\",\"sec_subtype\":\"1\",\"service_id\":\"2\"}", SectionModel.class).save();
        gson.fromJson("{\"record_id\":7,\"cat_id\":21,\"title\":\"خبر قدیمی\",\"rutitr\":\"\",\"pdate\":\"14040920100000\"}", NewsModel.class).save();
        gson.fromJson("{\"record_id\":8,\"cat_id\":21,\"title\":\"خبر تازه\",\"rutitr\":\"\",\"pdate\":\"14040921100000\"}", NewsModel.class).save();
        gson.fromJson("{\"record_id\":9,\"cat_id\":21,\"title\":\"English news\",\"rutitr\":\"\",\"pdate\":\"14040922100000\",\"lang\":\"en\"}", NewsModel.class).save();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity main = startMain();

        NewsListFragment football = categoryPage(openFirstService(main, "ورزش"), 21);
        List<String> shown = shown(football.getRecyclerView());
        assertTrue(shown.indexOf("خبر تازه") >= 0 && shown.indexOf("خبر تازه") < shown.indexOf("خبر قدیمی"));
        assertFalse(shown.toString(), shown.contains("English news"));
        List<NewsModel> stored = NewsModel.ListByCategory(21);
        assertEquals(Arrays.asList(8, 7), Arrays.asList(stored.get(0).getRid(), stored.get(1).getRid()));
        assertEquals(2, stored.size());
    }
}
