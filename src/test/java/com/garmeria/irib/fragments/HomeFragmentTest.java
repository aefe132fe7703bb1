/*
 * Robolectric tests of the home screen: its pager with one page per service plus favourites, each
 * service's section tabs, category tabs opened from the drawer, paging through a footer row,
 * pull-to-refresh, stored news shown offline, and the placeholders shown on failure. The tests run
 * against the inherited stub NewsServer, reached through the irib.api.url property. To simulate a
 * lost connection they stop it and restart it on the same port, and reseed restarts it with some
 * titles changed so that a pull has something new to fetch. startMain goes through the splash
 * screen and the MainActivity it starts; the other tests use MainScreen.start. shown and tapFooter
 * first run the main looper briefly, so views are laid out before they are read or tapped.
 */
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
import com.garmeria.irib.adapter.NewsListAdapter;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.NewsModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.newsserver.NewsServer;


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
        // The splash screen starts MainActivity, and nextStarted supplies that intent so the
        // launched main screen is the one the splash screen asked for.
        launch(SplashActivity.class, null);
        return launch(MainActivity.class, nextStarted());
    }

    /**
     * Returns the first fragment of the type in the manager's order, or null when there is none.
     */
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
        // Fifty milliseconds of looper time let posted layout and delayed work run before the
        // texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only visible TextViews are kept, collected depth-first in child order, so the list
        // follows the layout order that the index checks rely on.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps the list's last row, the "load more" footer. */
    private static View tapFooter(RecyclerView list) {
        // The last adapter position is the footer; once scrolled into view its holder exists, and
        // the click goes to its item view.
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
        // The home fragment is found by its tag "Service".
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("Service");
        ViewPager pager = home.getView().findViewById(R.id.view_pager);
        // Four service pages come before the favourites page.
        assertEquals(Arrays.asList("اخبار", "ورزش", "اقتصاد", "فرهنگ و هنر", "علاقه مندی ها"), titles(pager.getAdapter()));

        NewsListFragment2 first = page(main, NewsListFragment2.class);
        // The page's view sits directly in the pager, so it is one of the pager's pages.
        assertSame(pager, first.getView().getParent());
        TabLayout tabs = first.getView().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // Of the four tabs, the one at index 3 starts out selected.
        assertEquals(3, tabs.getSelectedTabPosition());
        RecyclerView list = first.getView().findViewById(R.id.news_list);
        assertTrue(await(() -> shown(list).contains("بودجه سال آینده به صحن علنی رسید")));
        assertTrue(shown(list).contains("سیاسی"));

        tabs.getTabAt(0).select();
        assertTrue(await(() -> list.getAdapter().getItemCount() == 11));
        tapFooter(list);
        // One footer tap adds two rows, taking the count from 11 to 13.
        assertTrue(await(() -> list.getAdapter().getItemCount() == 13));
        list.scrollToPosition(12);
        assertTrue(shown(list).contains(main.getString(R.string.load_more)));
        // the citizen tab ends only on an empty page, and its footer stays hidden after it
        View end = tapFooter(list);
        assertTrue(await(() -> end.getVisibility() == View.GONE));
        // MainScreen.settle runs before the footer text is checked again.
        MainScreen.settle(main);
        assertFalse(shown(list).contains(main.getString(R.string.load_more)));

        ServiceNewsFragment sport = page(main, ServiceNewsFragment.class);
        assertSame(pager, sport.getView().getParent());
        TabLayout sportTabs = sport.getView().findViewById(R.id.tabs);
        assertEquals(3, sportTabs.getTabCount());
        RecyclerView sportList = sport.getView().findViewById(R.id.news_list);
        // section 46's four items, section 48's header and three items, the footer
        assertTrue(await(() -> sportList.getAdapter() != null && sportList.getAdapter().getItemCount() == 9));
        // Position 4 is section 48's header, which follows section 46's four items at positions 0
        // to 3.
        sportList.scrollToPosition(4);
        assertTrue(shown(sportList).contains("آخرین اخبار ورزشی"));
        View footer = tapFooter(sportList);
        // The footer hides once sport's next page has been asked for.
        assertTrue(await(() -> footer.getVisibility() == View.GONE));
    }

    /** Taps the drawer's first service entry (row 5, after the five menu items). */
    private static HomeTabsFragment openFirstService(MainActivity main, String title) {
        // Only visible rows are children, so row 5 is child 5 minus the first visible position.
        View entry = main.navigationList.getChildAt(5 - main.navigationList.getFirstVisiblePosition());
        assertEquals(title, ((TextView) entry.findViewById(R.id.navigation_group_title)).getText().toString());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page(main, HomeTabsFragment.class);
    }

    private static NewsListFragment categoryPage(HomeTabsFragment tabs, long categoryId) {
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            // Pages are matched by the long "CategoryId" argument.
            if (f instanceof NewsListFragment && f.getArguments().getLong("CategoryId") == categoryId) return (NewsListFragment) f;
        }
        return null;
    }

    @Test
    public void drawerServiceOpensItsCategoryTabsPagedFromServer() throws Exception {
        // A category 12 of service 1, stored before launch with an English title and lang "en".
        new Gson().fromJson("{\"record_id\":12,\"service_id\":1,\"title\":\"Society\",\"lang\":\"en\"}", CategoryModel.class).save();
        MainActivity main = startMain();
        HomeTabsFragment tabs = openFirstService(main, "اخبار");
        ViewPager pager = tabs.getView().findViewById(R.id.view_pager);
        assertEquals(Arrays.asList("اصلی", "سیاسی", "اجتماعی", "بین‌الملل"), titles(pager.getAdapter()));
        boolean mainTab = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The flag accumulates over all fragments: true if any ServiceNewsFragment's view is a
            // page of this pager.
            mainTab |= f instanceof ServiceNewsFragment && f.getView() != null && f.getView().getParent() == pager;
        }
        assertTrue(mainTab);

        // Selecting index 2 makes the pager create that page, category 12's list.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        NewsListFragment social = categoryPage(tabs, 12);
        assertSame(pager, social.getView().getParent());
        RecyclerView list = social.getRecyclerView();
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11));
        tapFooter(list);
        // The footer adds eight rows, from 11 to 19.
        assertTrue(await(() -> list.getAdapter().getItemCount() == 19));
    }

    @Test
    public void refreshBringingNewerItemsOpensTheRowTapped() throws Exception {
        MainActivity main = startMain();
        HomeTabsFragment tabs = openFirstService(main, "اخبار");
        String base = System.getProperty("irib.api.url");
        // Only the page's first request goes to the silent socket; the property is restored once
        // the held answer with a single old item has been sent.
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
        // Two rows: the one old item and the footer.
        assertEquals(2, list.getAdapter().getItemCount());
        MainScreen.pull(main, social.getSwipeRefreshLayout());
        // The pull goes to the real server and brings twelve rows.
        assertTrue(await(() -> list.getAdapter().getItemCount() == 12));
        // The first row's text is captured before the tap, so the opened pager must show the row
        // now at position 0, not the older item.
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
        // The newest item is in English (lang "en") and must not be listed.
        gson.fromJson("{\"record_id\":9,\"cat_id\":21,\"title\":\"English news\",\"rutitr\":\"\",\"pdate\":\"14040922100000\",\"lang\":\"en\"}", NewsModel.class).save();
        // With no active network the app is offline, so the page must come from the stored rows.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity main = startMain();

        NewsListFragment football = categoryPage(openFirstService(main, "ورزش"), 21);
        List<String> shown = shown(football.getRecyclerView());
        // Both titles must be shown, with the newer one earlier in layout order.
        assertTrue(shown.indexOf("خبر تازه") >= 0 && shown.indexOf("خبر تازه") < shown.indexOf("خبر قدیمی"));
        assertFalse(shown.toString(), shown.contains("English news"));
        List<NewsModel> stored = NewsModel.ListByCategory(21);
        // The stored query returns ids 8 then 7, newest first, and leaves out the English item.
        assertEquals(Arrays.asList(8, 7), Arrays.asList(stored.get(0).getRid(), stored.get(1).getRid()));
        assertEquals(2, stored.size());
    }

    /** The server again on its port, from the seed with each first word changed to the next. */
    private void reseed(String... fromTo) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(NewsServer.DEFAULT_SEED)), StandardCharsets.UTF_8);
        // The arguments are read as from/to pairs, each replacing every occurrence in order, so a
        // later pair sees the earlier replacements. An odd count throws on its last element.
        for (int i = 0; i < fromTo.length; i += 2) seed = seed.replace(fromTo[i], fromTo[i + 1]);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.getBytes(StandardCharsets.UTF_8));
        // The server restarts on the same port, so the URL the app already uses still reaches it.
        int port = server.getPort();
        server.stop();
        server = NewsServer.start(port, file);
    }

    @Test
    public void firstServicePullBringsEachSectionsNewNews() throws Exception {
        MainActivity main = startMain();
        View root = page(main, NewsListFragment2.class).getView();
        RecyclerView list = root.findViewById(R.id.news_list);
        assertTrue(await(() -> shown(list).contains("وزیر امور خارجه با همتای خود دیدار کرد")));
        // Two title prefixes are rewritten; the pull must then show both changed full titles.
        reseed("بودجه سال آینده", "بودجه سال تازه", "وزیر امور خارجه با", "وزیر خارجه با");
        MainScreen.pull(main, root.findViewById(R.id.swipe));
        assertTrue(await(() -> shown(list).containsAll(
                Arrays.asList("بودجه سال تازه به صحن علنی رسید", "وزیر خارجه با همتای خود دیدار کرد"))));
    }

    /** Sport's tabs alone, with its two sections stored. */
    private static ServiceNewsFragment openSport() {
        Gson gson = new Gson();
        // Sections 46 and 48 of service 2 are stored before start.
        gson.fromJson("{\"record_id\":46,\"sec_name\":\"برگزیده ورزشی\",\"sec_subtype\":\"1\",\"service_id\":\"2\"}", SectionModel.class).save();
        gson.fromJson("{\"record_id\":48,\"sec_name\":\"آخرین اخبار ورزشی\",\"sec_subtype\":\"1\",\"service_id\":\"2\"}", SectionModel.class).save();
        MainActivity main = MainScreen.start();
        main.showFragment(ServiceNewsFragment.newInstance(2), "ورزش", true);
        // Running pending transactions puts the sport fragment on top before it is read back.
        main.getSupportFragmentManager().executePendingTransactions();
        return (ServiceNewsFragment) MainHost.top(main);
    }

    @Test
    public void sportSectionsStayOffOtherTabsAndAPullBringsNewOnes() throws Exception {
        ServiceNewsFragment sport = openSport();
        View root = sport.getView();
        RecyclerView list = root.findViewById(R.id.news_list);
        TabLayout tabs = root.findViewById(R.id.tabs);
        // most visited is chosen while the sections are still on their way
        tabs.getTabAt(0).select();
        // A second of real time lets background answers arrive; the looper's tasks then run one at
        // a time, and after each one the most-visited list must not have been given a
        // NewsListAdapter.
        Thread.sleep(1000);
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertFalse(list.getAdapter() instanceof NewsListAdapter);
        }
        // The most-visited tab ends with eight rows.
        assertTrue(await(() -> list.getAdapter().getItemCount() == 8));

        tabs.getTabAt(2).select();
        // Tab 2 shows section 46's four items, section 48's header and three items, and the
        // footer: 9 rows.
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 9));
        reseed("فهرست تیم ملی فوتبال", "ترکیب تیم ملی فوتبال");
        MainScreen.pull(sport.getMainActivity(), root.findViewById(R.id.swipe));
        assertTrue(await(() -> shown(list).contains("ترکیب تیم ملی فوتبال برای اردوی آماده‌سازی اعلام شد")));
    }

    /** An error status shows the placeholder; so does a lost connection after the sections came, and a footer comes back. */
    @Test
    public void sportFailuresShowThePlaceholderOrGiveTheFooterBack() throws Exception {
        // The error server runs before sport opens, so even the sections fail.
        HttpServer down = MainScreen.errorServer();
        View root = openSport().getView();
        View placeholder = root.findViewById(R.id.news_list_placeholder);
        RecyclerView list = root.findViewById(R.id.news_list);
        TabLayout tabs = root.findViewById(R.id.tabs);
        assertTrue(await(() -> placeholder.getVisibility() == View.VISIBLE));
        tabs.getTabAt(1).select();
        assertTrue(await(() -> placeholder.getVisibility() == View.VISIBLE));

        down.stop(0);
        // With the error server stopped, requests go back to the stub server.
        System.setProperty("irib.api.url", server.getBaseUrl());
        tabs.getTabAt(2).select();
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 9));
        int port = server.getPort();
        // Stopped only after tab 2 has loaded, so tab 0's request fails on a lost connection.
        server.stop();
        tabs.getTabAt(0).select();
        assertTrue(await(() -> placeholder.getVisibility() == View.VISIBLE));
        server = NewsServer.start(port);
        tabs.getTabAt(1).select();
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 8));
        server.stop();
        // With the server stopped, the footer's next page fails and the footer shows its reload
        // row.
        View footer = tapFooter(list);
        assertTrue(await(() -> footer.findViewById(R.id.news_list_reload_placeholder).getVisibility() == View.VISIBLE));
        // Restarted so that tearDown finds a running server.
        server = NewsServer.start(port);
    }

    @Test
    public void firstServiceTabsOnAnErrorStatusShowThePlaceholder() throws Exception {
        View root = page(MainScreen.start(), NewsListFragment2.class).getView();
        View placeholder = root.findViewById(R.id.news_list_placeholder);
        TabLayout tabs = root.findViewById(R.id.tabs);
        // The list becomes visible once the sections have come from the stub server, before the
        // error server starts.
        assertTrue(await(() -> root.findViewById(R.id.news_list).getVisibility() == View.VISIBLE));
        HttpServer down = MainScreen.errorServer();
        // Tabs 2, 1 and 0 each end on the placeholder.
        for (int tab = 2; tab >= 0; tab--) {
            tabs.getTabAt(tab).select();
            assertTrue(await(() -> placeholder.getVisibility() == View.VISIBLE));
        }
        down.stop(0);
    }

    /**
     * After the sections came, a lost connection shows the placeholder, or gives a next page's row back for that
     * page, which comes once on the tab shown again.
     */
    @Test
    public void firstServiceLostConnectionShowsThePlaceholderOrTheReloadRow() throws Exception {
        View root = page(MainScreen.start(), NewsListFragment2.class).getView();
        View placeholder = root.findViewById(R.id.news_list_placeholder);
        RecyclerView list = root.findViewById(R.id.news_list);
        TabLayout tabs = root.findViewById(R.id.tabs);
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE));
        int port = server.getPort();
        server.stop();
        for (int tab = 1; tab >= 0; tab--) {
            tabs.getTabAt(tab).select();
            assertTrue(await(() -> placeholder.getVisibility() == View.VISIBLE));
        }
        server = NewsServer.start(port);
        tabs.getTabAt(2).select();
        // Tab 2 loads from the restarted server: 41 rows.
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 41));
        server.stop();
        View footer = tapFooter(list);
        assertTrue(await(() -> footer.findViewById(R.id.news_list_reload_placeholder).getVisibility() == View.VISIBLE));
        server = NewsServer.start(port);
        // Leaving tab 2 and returning to it; the next footer tap then adds one page of five rows,
        // from 41 to 46.
        tabs.getTabAt(3).select();
        tabs.getTabAt(2).select();
        tapFooter(list);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 46));
    }
}
