/*
 * Robolectric tests of two screens: the favourites manager opened from the drawer, and the
 * favourites tab on the home screen that lists the ticked categories with their latest news. Each
 * test starts its own MainActivity through MainHost and ticks categories in one of two ways: by
 * tapping rows in the manager, or by writing the "favorite" SharedPreferences directly before
 * launch. tap clicks a row and then idles the main looper, so the row's click work is done before
 * the next tap. openFavouritesTab selects the tab and returns the one visible list. The recycling
 * test points the irib.api.url property at a socket that never replies on its own, so that
 * MainHost.answer can reply to held requests one at a time while rows scroll.
 */
package com.garmeria.irib.fragments;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.view.Placeholder;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer → favourites manager; the home screen's favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerFragmentTest extends LaunchingTest {

    @Test
    public void tickedCategoriesShowTheirLatestNewsOnTheFavouritesTab() throws Exception {
        MainActivity activity = MainHost.start();
        MainHost.openDrawerItem(activity, R.id.nav_favorite);
        RecyclerView manager = activity.findViewById(R.id.favorite_list);
        // Four taps on three categories: the second category is tapped twice and so ends unticked,
        // which leaves two ticks (the 2 asserted below).
        tap(manager, "سیاسی");
        tap(manager, "اجتماعی");
        tap(manager, "فوتبال");
        tap(manager, "اجتماعی");
        // Robolectric's shadow reports the resource the indicator's drawable was built from, so
        // this checks that the unticked row shows the cross icon.
        assertEquals(R.drawable.ic_cross, shadowOf(((ImageView) row(manager, "اجتماعی")
                .findViewById(R.id.category_indicator)).getDrawable()).getCreatedFromResId());
        // Back leaves the manager and returns to the home screen, whose favourites tab must
        // reflect the ticks just made.
        activity.onBackPressed();

        RecyclerView favourites = openFavouritesTab(activity);
        assertEquals(2, favourites.getAdapter().getItemCount());
        Set<String> shown = new HashSet<>();
        // A holder exists only for a laid-out position, so each position is first scrolled to and
        // then waited on before its texts are read.
        for (int p = 0; p < 2; p++) {
            int at = p;
            favourites.scrollToPosition(at);
            // More than one text means the row shows something beyond its category title, i.e. its
            // news has arrived.
            MainHost.await(() -> favourites.findViewHolderForAdapterPosition(at) != null
                    && MainHost.texts(favourites.findViewHolderForAdapterPosition(at).itemView).size() > 1);
            shown.addAll(MainHost.texts(favourites.findViewHolderForAdapterPosition(at).itemView));
        }
        // The whole set is the failure message, so a failed check shows what the rows actually
        // held.
        assertTrue(shown.toString(), shown.containsAll(List.of("سیاسی", "بودجه سال آینده به صحن علنی رسید",
                "فوتبال", "فهرست تیم ملی فوتبال برای اردوی آماده\u200cسازی اعلام شد")));
        // The category tapped twice must be absent, which proves that a second tap removes a tick.
        assertFalse(shown.toString(), shown.contains("اجتماعی"));
    }

    @Test
    public void emptyFavouritesTabOpensTheManager() throws Exception {
        MainActivity activity = MainHost.start();
        RecyclerView favourites = openFavouritesTab(activity);
        // The placeholder is looked up two parents above the list, among the list's surroundings.
        Placeholder placeholder = ((View) favourites.getParent().getParent()).findViewById(R.id.favorite_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertTrue(MainHost.texts(placeholder).contains(activity.getString(R.string.favorite_empty)));

        // Child 1 of the placeholder is treated as its action; the idle lets the fragment
        // transaction it starts complete before the top fragment is checked.
        placeholder.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainHost.top(activity) instanceof FavoriteManagerFragment);
        tap(activity.findViewById(R.id.favorite_list), "فوتبال");
        activity.onBackPressed();
        // One tick gives exactly one row on the tab.
        assertEquals(1, openFavouritesTab(activity).getAdapter().getItemCount());
    }

    @Test
    public void rowsBoundAgainWhileScrollingShowOnlyTheirOwnCategorysAnswer() throws Exception {
        // Twelve categories, 101 to 112, make the list longer than the screen so that holders are
        // recycled. Each tick is stored under the key "rid-c<rid>" with the id as its value; for
        // example, 101 gives the key "101-c101" and the value 101.
        SharedPreferences.Editor ticked = RuntimeEnvironment.getApplication().getSharedPreferences("favorite", 0).edit();
        for (int rid = 101; rid <= 112; rid++) {
            new Gson().fromJson("{\"record_id\":" + rid + ",\"title\":\"c" + rid + "\"}", CategoryModel.class).save();
            ticked.putLong(rid + "-c" + rid, rid);
        }
        ticked.commit();
        MainActivity activity = MainHost.start();
        // The real base URL is kept so it can be restored around each redirect.
        String base = System.getProperty("irib.api.url");
        String none = activity.getString(R.string.no_news);
        // Port 0 binds any free port; the socket accepts connections but sends nothing until
        // MainHost.answer replies. Try-with-resources closes it at the end.
        try (ServerSocket slow = new ServerSocket(0)) {
            // The property points at the silent socket only while the tab opens, so only the first
            // rows' requests are held; requests from later binds go back to the base URL.
            System.setProperty("irib.api.url", "http://127.0.0.1:" + slow.getLocalPort());
            RecyclerView list = openFavouritesTab(activity);
            System.setProperty("irib.api.url", base);
            // the first rows scroll away before their answers come, and their holders show rows further down
            scroll(list, 1);
            // Once scrolled to the end, some row must show the no-news text before the held
            // request is answered.
            MainHost.await(() -> MainHost.texts(list).contains(none));
            // The held answer belongs to a row whose holder now shows another row, so its title
            // must not appear anywhere.
            MainHost.answer(slow, "200 OK", "[{\"record_id\":9,\"title\":\"late\",\"rutitr\":\"\",\"pdate\":\"14040920100000\"}]");
            assertFalse(MainHost.texts(list).contains("late"));

            // back up: holders that showed "no news" show rows whose answers have news
            System.setProperty("irib.api.url", "http://127.0.0.1:" + slow.getLocalPort());
            scroll(list, -1);
            // This answer goes to a rebound row; its news must replace the no-news text everywhere
            // on screen.
            MainHost.answer(slow, "200 OK", "[{\"record_id\":8,\"title\":\"news\",\"rutitr\":\"\",\"pdate\":\"14040920100000\"}]");
            assertTrue(MainHost.texts(list).contains("news"));
            assertFalse(MainHost.texts(list).contains(none));

            // an error answer shows "no news" again
            scroll(list, 1);
            // An error status with an empty body must bring the no-news text back.
            MainHost.answer(slow, "404 Not Found", "");
            assertTrue(MainHost.texts(list).contains(none));
        }
    }

    /**
     * Moves 20 pixels at a time until the list cannot move further: direction 1 reaches the bottom
     * and -1 the top.
     */
    private static void scroll(RecyclerView list, int direction) {
        while (list.canScrollVertically(direction)) list.scrollBy(0, 20 * direction);
    }

    /** Taps the home screen's last tab (favourites) and returns its category list. */
    private static RecyclerView openFavouritesTab(MainActivity activity) {
        // Idling first lets pending launch work finish before the tab strip is read.
        shadowOf(Looper.getMainLooper()).idle();
        SmartTabLayout tabs = activity.findViewById(R.id.tabs);
        // Index 2 is the last tab, favourites.
        tabs.getTabAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<RecyclerView> lists = new ArrayList<>();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a FavoriteViewFragment whose view is on screen counts; exactly one must match,
            // so stale instances elsewhere in the fragment manager are ignored.
            if (f instanceof FavoriteViewFragment && f.getView() != null && f.getView().isShown()) {
                lists.add(f.getView().findViewById(R.id.category_list));
            }
        }
        assertEquals(1, lists.size());
        return lists.get(0);
    }

    private static View row(RecyclerView list, String title) {
        // Only attached children are searched, so the row must be on screen; a missing title fails
        // the test with its name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MainHost.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void tap(RecyclerView list, String title) {
        row(list, title).performClick();
        // Idling runs the work the click posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
