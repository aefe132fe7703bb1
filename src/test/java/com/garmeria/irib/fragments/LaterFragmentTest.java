/*
 * Exercises the read-later list end to end. saveForLater opens a server item's detail, waits for
 * its floating menu and taps the later button, which stores a LaterModel row. The tests then open
 * the drawer's later screen through MainHost and check the row order, removal, reopening and the
 * stored body. When the server is not needed, the database is seeded directly with Gson-built
 * models. Each test waits on the RecyclerView's child count, because rows appear only after the
 * looper has run.
 */
package com.garmeria.irib.fragments;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.BodyModel;
import com.garmeria.irib.model.LaterModel;
import com.garmeria.irib.model.NewsModel;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items saved with the detail's "later" button, listed in the drawer's read-later screen. */
@RunWith(RobolectricTestRunner.class)
public class LaterFragmentTest extends LaunchingTest {

    private static final String BUDGET = "بودجه سال آینده به صحن علنی رسید";
    private static final String SQUAD = "فهرست تیم ملی فوتبال برای اردوی آماده\u200cسازی اعلام شد";

    @Test
    public void savedItemsAreListedNewestFirstOpenAndRemove() throws Exception {
        MainActivity activity = MainHost.start();
        // Item 1300 is saved after 1000, so with newest first, SQUAD is expected in row 0 and
        // BUDGET in row 1.
        saveForLater(activity, 1000);
        saveForLater(activity, 1300);

        MainHost.openDrawerItem(activity, R.id.nav_later);
        RecyclerView list = activity.findViewById(R.id.later_list);
        MainHost.await(() -> list.getChildCount() == 2);
        // texts returns a row's visible texts in layout order, and the title is taken to be the
        // first of them.
        assertEquals(SQUAD, MainHost.texts(list.getChildAt(0)).get(0));
        assertEquals(BUDGET, MainHost.texts(list.getChildAt(1)).get(0));

        // Removing row 0 must drop item 1300 from the list and from the database, leaving only
        // record 1000.
        list.getChildAt(0).findViewById(R.id.later_item_remove).performClick();
        MainHost.await(() -> list.getChildCount() == 1);
        List<LaterModel> stored = BaseModel.newListAll(LaterModel.class);
        assertEquals(1, stored.size());
        assertEquals(1000, stored.get(0).getRid());

        // the remaining row moved up to position 0: a tap opens that item, with the body saved with it
        list.getChildAt(0).performClick();
        // The idle runs the fragment transaction the tap posted, so top sees the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainHost.top(activity) instanceof NewsDetailFragment);
        View detail = MainHost.top(activity).getView();
        String shown = String.join("\n", MainHost.texts(detail));
        assertTrue(shown, shown.contains(BUDGET));
        // The detail must show BUDGET's body and nothing from the removed SQUAD item.
        assertTrue(shown, shown.contains("نمایندگان مجلس امروز بررسی کلیات لایحه بودجه سال آینده را در صحن علنی آغاز کردند.") && !shown.contains(SQUAD));
    }

    /** A saved item whose stored body is trimmed (as each start does past 800 news) keeps its own body and comment switches. */
    @Test
    public void itemWithTrimmedBodyIsSavedAgainAndOpensItsComments() throws Exception {
        MainActivity activity = MainHost.start();
        saveForLater(activity, 1000);
        // Deleting every BodyModel leaves the LaterModel row as the only place the body is kept.
        BaseModel.deleteAll(BodyModel.class);
        // The detail is opened from the stored LaterModel itself, not from a NewsModel fetched
        // from the server.
        LaterModel later = BaseModel.newFindById(LaterModel.class, 1000);
        activity.showFragment(NewsDetailFragment.newInstance(later), "", true);
        shadowOf(Looper.getMainLooper()).idle();
        NewsDetailFragment detail = (NewsDetailFragment) MainHost.top(activity);
        // The first tap unsaves the item and the second saves it again; the saved body must equal
        // the one the row held before, so a save that lost the body fails the check below.
        detail.getLaterButton().performClick();
        detail.getLaterButton().performClick();
        assertEquals(later.getBody(), BaseModel.newFindById(LaterModel.class, 1000).getBody());

        // The comments button must still work for an item opened from a LaterModel; the check
        // below expects comment_new to be visible in the fragment that ends up on top.
        detail.getView().findViewById(R.id.detail_fab_comments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, MainHost.top(activity).getView().findViewById(R.id.comment_new).getVisibility());
    }

    @Test
    public void secondRemoveTappedBeforeTheListIsLaidOutAgainRemovesItsOwnRow() throws Exception {
        // Three rows with record ids 1 to 3 and titles t1 to t3 are stored before the activity
        // starts, so the later screen lists them as soon as it opens.
        for (int id = 1; id <= 3; id++) {
            new Gson().fromJson("{\"record_id\":" + id + ",\"title\":\"t" + id + "\",\"rutitr\":\"\",\"pdate\":\"14040920100000\"}", LaterModel.class).save();
        }
        MainActivity activity = MainHost.start();
        MainHost.openDrawerItem(activity, R.id.nav_later);
        RecyclerView list = activity.findViewById(R.id.later_list);
        MainHost.await(() -> list.getChildCount() == 3);
        // The second row's view is held before the first removal, so its button is tapped while
        // the view still has its old position.
        View second = list.getChildAt(1);
        list.getChildAt(0).findViewById(R.id.later_item_remove).performClick();
        // Both removals happen with no layout in between; rows 0 and 1 hold the other two items,
        // so t1 alone must remain, both on screen and in the database.
        second.findViewById(R.id.later_item_remove).performClick();
        MainHost.await(() -> list.getChildCount() == 1);
        assertEquals("t1", MainHost.texts(list.getChildAt(0)).get(0));
        assertEquals(1, BaseModel.newListAll(LaterModel.class).get(0).getRid());
    }

    /** Opens the item's detail as a list row does, waits for its body and taps the "later" button. */
    private static void saveForLater(MainActivity activity, int id) throws Exception {
        // Fetches the item synchronously, so the detail gets a full NewsModel.
        NewsModel news = ApiClient.createApi().getNews("fa", "json", id).execute().body();
        activity.showFragment(NewsDetailFragment.newInstance(news), "", true);
        shadowOf(Looper.getMainLooper()).idle();
        NewsDetailFragment detail = (NewsDetailFragment) MainHost.top(activity);
        // The later button is tapped only once the floating menu is visible, which is the sign
        // this helper uses that the body has arrived.
        MainHost.await(() -> detail.getFabMenu().getVisibility() == View.VISIBLE);
        detail.getLaterButton().performClick();
        // Back pops the detail, so the next save or drawer tap starts from the screen underneath.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
