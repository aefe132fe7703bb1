/*
 * Checks the search screen against the stub news server using the MainScreen and MainHost helpers.
 * search() opens the drawer entry, types the query and clicks submit, and each test then waits for
 * either the result list or the placeholder. The placeholder shows both the nothing-found message
 * and the error messages, and its retry button is visible only for errors. One test stops the
 * server and restarts it on the same port, to show that retry recovers.
 */
package com.garmeria.irib.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garmeria.irib.R;
import com.garmeria.irib.Stands;
import com.garmeria.irib.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.newsserver.NewsServer;

import static com.garmeria.irib.fragments.MainScreen.await;
import static com.garmeria.irib.fragments.MainScreen.message;
import static com.garmeria.irib.fragments.MainScreen.retry;
import static com.garmeria.irib.fragments.MainScreen.shown;
import static com.garmeria.irib.fragments.MainScreen.text;
import static com.garmeria.irib.fragments.MainHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The drawer's search entry opens SearchFragment. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private NewsServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        controller = MainScreen.launch();
        activity = controller.get();
    }

    /** Closing the activity detaches the screen, which drops the results SearchFragment keeps in a static. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Opens search from the drawer and submits the query. */
    private View search(String query) throws InterruptedException {
        MainHost.openDrawerItem(activity, R.id.nav_search);
        // The predicate accepts any view, so this waits only for the fragment to be shown, not for
        // any content.
        View screen = shown(activity, SearchFragment.class, v -> true);
        ((EditText) screen.findViewById(R.id.search_query)).setText(query);
        screen.findViewById(R.id.search_submit).performClick();
        return screen;
    }

    @Test
    public void hitsAreListedAndATapOpensTheDetail() throws Exception {
        View screen = search("بودجه");
        RecyclerView results = screen.findViewById(R.id.search_result);
        // Rows exist only after the request returns and the list lays out, which is why this
        // waits.
        await(() -> results.getChildCount() > 0);
        // The stub server holds exactly one article for this query.
        assertEquals(1, results.getAdapter().getItemCount());
        assertTrue(texts(results.getChildAt(0)).contains("بودجه سال آینده به صحن علنی رسید"));

        results.getChildAt(0).performClick();
        // Waits until the detail body is filled in, not just until the fragment appears.
        View detail = shown(activity, NewsDetailFragment.class, v -> !text(v, R.id.detail_body).isEmpty());
        assertEquals("بودجه سال آینده به صحن علنی رسید", text(detail, R.id.detail_title));
        assertTrue(text(detail, R.id.detail_body).startsWith("نمایندگان مجلس امروز بررسی کلیات لایحه بودجه"));
    }

    @Test
    public void emptyQueryIsRefusedOnTheField() throws Exception {
        View screen = search("");
        EditText query = screen.findViewById(R.id.search_query);
        assertEquals(activity.getString(R.string.form_edittext_validation), query.getError().toString());
        // No adapter was ever set and the placeholder stays hidden, so nothing was searched.
        assertNull(((RecyclerView) screen.findViewById(R.id.search_result)).getAdapter());
        assertEquals(View.GONE, screen.findViewById(R.id.search_placeholder).getVisibility());
    }

    @Test
    public void noHitsSaysNothingWasFound() throws Exception {
        View placeholder = search("آتشفشان").findViewById(R.id.search_placeholder);
        await(() -> placeholder.getVisibility() == View.VISIBLE);
        assertEquals("موردی یافت نشد", message(placeholder));
        // An empty result offers no retry, unlike the two error cases.
        assertEquals(View.GONE, retry(placeholder).getVisibility());
    }

    @Test
    public void serverDownShowsTheNetworkMessageAndRetryFindsTheHits() throws Exception {
        // The port is kept so that the restarted server answers at the address the app already
        // uses.
        int port = server.getPort();
        server.stop();
        View screen = search("بودجه");
        View placeholder = screen.findViewById(R.id.search_placeholder);
        await(() -> placeholder.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_network), message(placeholder));

        server = NewsServer.start(port);
        retry(placeholder).performClick();
        RecyclerView results = screen.findViewById(R.id.search_result);
        // One row showing while the placeholder is hidden means retry repeated the same query, and
        // the list replaced the error.
        await(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 1);
        assertEquals(View.GONE, placeholder.getVisibility());
    }

    @Test
    public void serverErrorIsAnErrorNotNothingFound() throws Exception {
        com.sun.net.httpserver.HttpServer down = MainScreen.errorServer();
        View placeholder = search("بودجه").findViewById(R.id.search_placeholder);
        await(() -> placeholder.getVisibility() == View.VISIBLE);
        // Stopped with no delay once the placeholder shows. The message is the general error, not
        // the network error or nothing found, and retry is offered.
        down.stop(0);
        assertEquals(activity.getString(R.string.error_general), message(placeholder));
        assertEquals(View.VISIBLE, retry(placeholder).getVisibility());
    }
}
