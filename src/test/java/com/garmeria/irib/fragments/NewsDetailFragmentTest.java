/*
 * Tests the news detail flow in MainActivity. A category list opened with NewsListFragment leads
 * to NewsPagerFragment, and page() finds its visible child NewsDetailFragment. The tests check
 * what a page shows, the share chooser, the later toggle against the LaterModel table, the arrow
 * icons and the page indicator, and that popping the pager removes its pages. They also check that
 * BodyModel.saveOrUpdate keeps a single row and that a body that failed while the server was
 * stopped loads on retry. Waiting relies on MainScreen.await and shown, and settle draws frames so
 * that pager scrolls finish before the indicator is read.
 */
package com.garmeria.irib.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.BodyModel;
import com.garmeria.irib.model.LaterModel;
import com.garmeria.irib.model.NewsModel;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.newsserver.NewsServer;

import static com.garmeria.irib.fragments.MainScreen.await;
import static com.garmeria.irib.fragments.MainScreen.message;
import static com.garmeria.irib.fragments.MainScreen.settle;
import static com.garmeria.irib.fragments.MainScreen.shown;
import static com.garmeria.irib.fragments.MainScreen.text;
import static com.garmeria.irib.fragments.MainHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tapped news row opens NewsPagerFragment at that item; each page is a NewsDetailFragment. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailFragmentTest extends LaunchingTest {

    /** The page the pager on top shows, once its body has arrived. */
    static View page(MainActivity activity) throws InterruptedException {
        // A one-element array lets the lambda hand back the found view, because the locals a
        // lambda captures must be effectively final.
        View[] page = new View[1];
        await(() -> {
            // Several pages can exist in the pager's child fragment manager at once; only the one
            // whose user-visible hint is set is taken, and the search runs again on every await
            // round.
            for (Fragment f : MainHost.top(activity).getChildFragmentManager().getFragments()) {
                if (f instanceof NewsDetailFragment && f.getUserVisibleHint() && f.getView() != null) page[0] = f.getView();
            }
            // A page counts only once detail_body holds text, so a page that is still loading
            // keeps the wait going.
            return page[0] != null && !text(page[0], R.id.detail_body).isEmpty();
        });
        return page[0];
    }

    @Test
    public void tappedRowOpensItsDetailWithArrowsShareAndLater() throws Exception {
        MainActivity activity = MainScreen.start();
        // Category 11 is the one that MainScreen.launch stores.
        activity.showFragment(NewsListFragment.newInstance(11), "سیاسی", true);
        RecyclerView list = shown(activity, NewsListFragment.class, v -> ((RecyclerView) v.findViewById(R.id.news_list)).getChildCount() > 2)
                .findViewById(R.id.news_list);
        // Child 1 is the second row, so the indicator below expects the pager to open at position
        // two of four.
        list.getChildAt(1).performClick();

        View pager = shown(activity, NewsPagerFragment.class, v -> true);
        View detail = page(activity);
        // The indicator reads position / count in Persian digits, here the second of four items.
        assertEquals("۲ / ۴", text(pager, R.id.indicator_title));
        assertEquals("وزیر امور خارجه با همتای خود دیدار کرد", text(detail, R.id.detail_title));
        assertTrue(text(detail, R.id.detail_body).contains("بر گسترش همکاری‌های اقتصادی و فرهنگی تأکید کرد."));
        // texts collects the tag views in layout order, so both the content and the order must
        // match.
        assertEquals(Arrays.asList("سیاست خارجی", "دیدار"), texts(detail.findViewById(R.id.detail_tags)));
        assertEquals(Arrays.asList("بودجه سال آینده به صحن علنی رسید", "نشست کمیسیون امنیت ملی برگزار شد",
                "انتخابات شوراها در موعد مقرر برگزار می‌شود"), texts(detail.findViewById(R.id.detail_related)));
        assertEquals("خبرگزاری نمونه", text(detail, R.id.detail_source));

        detail.findViewById(R.id.detail_fab_share).performClick();
        // getNextStartedActivity also takes the chooser off Robolectric's list of started
        // activities.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is a portal link that ends in 1040, the id of the item opened from row
        // 1.
        assertEquals("http://www.portal.example/fa/news/1040", share.getStringExtra(Intent.EXTRA_TEXT));

        FloatingActionButton later = detail.findViewById(R.id.detail_fab_later);
        // The first tap stores a LaterModel with id 1040 and changes the button's label; the
        // second tap removes it again, so the button toggles.
        later.performClick();
        assertNotNull(BaseModel.newFindById(LaterModel.class, 1040));
        assertEquals("حذف از لیست سرفرصت", later.getLabelText());
        later.performClick();
        assertNull(BaseModel.newFindById(LaterModel.class, 1040));

        // left_arrow moves to the next item, so the indicator goes from 2 to 3 of 4.
        pager.findViewById(R.id.left_arrow).performClick();
        // settle lets the pager's scroll finish before the indicator is read.
        settle(activity);
        assertEquals("۳ / ۴", text(pager, R.id.indicator_title));
        assertEquals("نشست کمیسیون امنیت ملی برگزار شد", text(page(activity), R.id.detail_title));
    }

    /** The pages go with their pager: back leaves none behind, and a second row opens its own item. */
    @Test
    public void backLeavesNoPagesAndASecondRowOpensItsItem() throws Exception {
        MainActivity activity = MainScreen.start();
        activity.showFragment(NewsListFragment.newInstance(11), "سیاسی", true);
        // The loop opens row 1, goes back and then opens row 2; the break keeps the second pager
        // open for the check after the loop.
        for (int row = 1; row <= 2; row++) {
            RecyclerView list = shown(activity, NewsListFragment.class, v -> ((RecyclerView) v.findViewById(R.id.news_list)).getChildCount() > 2)
                    .findViewById(R.id.news_list);
            list.getChildAt(row).performClick();
            shown(activity, NewsPagerFragment.class, v -> true);
            settle(activity);
            if (row == 2) break;
            activity.onBackPressed();
            settle(activity);
            // After back and settle, no NewsDetailFragment may remain in the activity's fragment
            // manager, so the pages did not outlive their pager.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) assertFalse(f instanceof NewsDetailFragment);
        }
        // Row 2's title shows that the second pager opened its own item and not the first one.
        assertEquals("نشست کمیسیون امنیت ملی برگزار شد", text(page(activity), R.id.detail_title));
    }

    private static int shownArrow(View pager, int id) {
        // Reads which drawable resource the arrow was created from through its Robolectric shadow,
        // so the on and off icons can be told apart.
        return shadowOf(((ImageView) pager.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** An arrow is off only where there is no page to go to, on a two-item list too. */
    @Test
    public void arrowsAreOffOnlyAtTheEnds() throws Exception {
        MainActivity activity = MainScreen.start();
        // Category 22's first page from the server supplies the items; only the first two are
        // passed on, copied into a new ArrayList.
        List<NewsModel> news = ApiClient.createApi().getCategoryAllNews("fa", "json", 22, 1).execute().body();
        activity.showFragment(NewsPagerFragment.newInstance(new ArrayList<>(news.subList(0, 2)), 0), "خبر", true);
        View pager = shown(activity, NewsPagerFragment.class, v -> true);
        settle(activity);
        assertEquals("۱ / ۲", text(pager, R.id.indicator_title));
        // On the first of two items the right arrow is off and the left one on.
        assertEquals(R.drawable.ic_right_arrow_off, shownArrow(pager, R.id.right_arrow));
        assertEquals(R.drawable.ic_left_arrow_on, shownArrow(pager, R.id.left_arrow));

        pager.findViewById(R.id.left_arrow).performClick();
        settle(activity);
        assertEquals("۲ / ۲", text(pager, R.id.indicator_title));
        assertEquals(R.drawable.ic_right_arrow_on, shownArrow(pager, R.id.right_arrow));
        // On the last item the arrows swap, and the left one is off.
        assertEquals(R.drawable.ic_left_arrow_off, shownArrow(pager, R.id.left_arrow));
    }

    /** A body saved again is stored once, also when it was built without its language. */
    @Test
    public void bodySavedTwiceIsStoredOnce() {
        for (int i = 0; i < 2; i++) {
            // Both saves use record id 1040; the count must stay at 1, so the second call has to
            // update the row rather than insert a new one.
            BodyModel.saveOrUpdate(new Gson().fromJson("{\"record_id\":1040,\"body\":\"<p>متن</p>\"}", BodyModel.class));
        }
        assertEquals(1, BodyModel.count(BodyModel.class));
    }

    @Test
    public void bodyThatFailedToLoadLoadsOnRetry() throws Exception {
        MainActivity activity = MainScreen.start();
        NewsModel news = ApiClient.createApi().getNews("fa", "json", 1060).execute().body();
        // The port is kept so the restarted server answers at the address the client already uses.
        int port = server.getPort();
        // The model was fetched while the server ran; the detail is opened only after the stop, so
        // its body load fails.
        server.stop();
        activity.showFragment(NewsDetailFragment.newInstance(news), "", true);
        View placeholder = shown(activity, NewsDetailFragment.class,
                v -> v.findViewById(R.id.detail_placeholder).getVisibility() == View.VISIBLE).findViewById(R.id.detail_placeholder);
        // The placeholder's first child must show the network error string.
        assertEquals(activity.getString(R.string.error_network), message(placeholder));

        server = NewsServer.start(port);
        // With the server back, tapping the retry child must replace the placeholder with the
        // body.
        MainScreen.retry(placeholder).performClick();
        View detail = shown(activity, NewsDetailFragment.class, v -> !text(v, R.id.detail_body).isEmpty());
        assertTrue(text(detail, R.id.detail_body).startsWith("معاون وزیر آموزش و پرورش"));
        // The same placeholder view is now gone, so the retry hid it instead of leaving it over
        // the body.
        assertEquals(View.GONE, placeholder.getVisibility());
    }
}
