/*
 * Tests the comments screen against a stub news server started in setUp along with MainActivity.
 * detail walks a category's news list until the row with an item's title shows, then opens its
 * page in the pager. comments taps that page's FAB and waits for CommentFragment to show either
 * rows or its placeholder. form waits for CommentSendDialog's AlertDialog, and posted polls the
 * stub server's received comments. A test that swaps in MainScreen.errorServer keeps it in
 * failing, so tearDown stops it as well.
 */
package com.garmeria.irib.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.Stands;
import com.garmeria.irib.activities.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.newsserver.NewsServer;

import static com.garmeria.irib.fragments.MainScreen.await;
import static com.garmeria.irib.fragments.MainScreen.shown;
import static com.garmeria.irib.fragments.MainHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail's "comments" button opens CommentFragment; CommentSendDialog posts a comment or a reply. */
@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {

    private NewsServer server;
    private MainActivity activity;
    private HttpServer failing;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        activity = MainScreen.start();
    }

    @After
    public void tearDown() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /**
     * The item's page in the pager that a tap on its row in its category's list opens, once its body (and with it the
     * FAB menu) is there.
     */
    private View detail(long category, long id) throws Exception {
        // The title is fetched straight from the API, so the row is found by its text rather than
        // by a position in the list.
        String title = ApiClient.createApi().getNews("fa", "json", id).execute().body().getTitle();
        activity.showFragment(NewsListFragment.newInstance(category), "", true);
        // Waits until the list has laid out more than one row, so the scan below has rows to read.
        RecyclerView list = shown(activity, NewsListFragment.class, v -> ((RecyclerView) v.findViewById(R.id.news_list)).getChildCount() > 1)
                .findViewById(R.id.news_list);
        // There is no bound: the loop ends only by returning the page.
        for (int position = 0; ; position++) {
            list.scrollToPosition(position);
            // Idling 50 ms after each scroll lets layout place the row, so a view holder exists
            // for that position.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            // The count is read before any click, so the load-more wait below can compare against
            // it.
            int count = list.getAdapter().getItemCount();
            if (texts(row).contains(title)) {
                row.performClick();
                return NewsDetailFragmentTest.page(activity);
            }
            if (position == count - 1) {
                // the "load more" footer: the next page's first row takes its place
                row.performClick();
                // Example: with 11 items the footer sits at position 10. After the click, the
                // count grows, and position-- plus the loop's increment checks position 10 again,
                // now a news row.
                await(() -> list.getAdapter().getItemCount() > count);
                position--;
            }
        }
    }

    /** The comments of the page shown. */
    private View comments(View page) throws Exception {
        page.findViewById(R.id.detail_fab_comments).performClick();
        // Either outcome counts as loaded: at least one comment row, or the visible empty-state
        // placeholder.
        return shown(activity, CommentFragment.class, v -> ((RecyclerView) v.findViewById(R.id.comment_list)).getChildCount() > 0
                || v.findViewById(R.id.comment_placeholder).getVisibility() == View.VISIBLE);
    }

    private View comments(long category, long id) throws Exception {
        return comments(detail(category, id));
    }

    /** CommentSendDialog's form, once shown. */
    private static AlertDialog form() throws InterruptedException {
        // Checks both the type and isShowing, because an earlier form or dialog may still be the
        // latest one recorded.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View row(View comments, int position) {
        return ((RecyclerView) comments.findViewById(R.id.comment_list)).getChildAt(position);
    }

    /** The replies shown under a comment. */
    private static List<String> replies(View comments, int position) {
        // Reads every text in the reply container under the comment at that position.
        return texts(row(comments, position).findViewById(R.id.comment_list_replay_user));
    }

    private NewsServer.Comment posted(String message) throws InterruptedException {
        // The stub server fills its comments list from its own thread, so the test polls until the
        // message appears and then returns the first match.
        await(() -> server.comments.stream().anyMatch(c -> c.message.equals(message)));
        return server.comments.stream().filter(c -> c.message.equals(message)).findFirst().get();
    }

    @Test
    public void commentsWithRepliesAndAnswersThenANewOneIsPostedAndListed() throws Exception {
        // Item 1000 in category 11 has a plain first comment and a second one with an answer and a
        // reply.
        View comments = comments(11, 1000);
        assertTrue(texts(row(comments, 0)).contains("خبر کاملی بود."));
        assertTrue(texts(row(comments, 1)).containsAll(List.of("علی", "امیدوارم بودجه عمرانی بیشتر شود.", "نظر شما به کمیسیون منتقل شد.")));
        assertTrue(replies(comments, 1).containsAll(List.of("مریم", "موافقم، راه‌های روستایی هم مهم است.")));

        comments.findViewById(R.id.comment_new).performClick();
        AlertDialog form = form();
        // The neutral button sends. With an empty body the field shows the validation error and
        // the same form stays the latest dialog, so nothing was sent.
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditText message = form.findViewById(R.id.commentsend_body);
        assertEquals(activity.getString(R.string.form_edittext_validation), message.getError().toString());
        assertSame(form, ShadowDialog.getLatestDialog());

        ((EditText) form.findViewById(R.id.commentsend_name)).setText("رضا");
        message.setText("بودجه آموزش هم مهم است.");
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        NewsServer.Comment comment = posted("بودجه آموزش هم مهم است.");
        // A top-level comment is posted with the item's id as cid and parent 0.
        assertEquals(1000, comment.cid);
        assertEquals(0, comment.parent);
        assertEquals("رضا", comment.name);
        await(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && texts(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView()).contains(activity.getString(R.string.commentsend_success)));

        // The new comment only appears after a pull to refresh reloads the list.
        MainScreen.pull(activity, comments.findViewById(R.id.comment_swipe));
        await(() -> texts(comments.findViewById(R.id.comment_list)).containsAll(List.of("رضا", "بودجه آموزش هم مهم است.")));
    }

    /** Back from an item's comments shows its page again, and the next page's button opens that item's comments. */
    @Test
    public void backShowsTheSamePageAndTheNextPageOpensItsOwnComments() throws Exception {
        comments(11, 1000);
        activity.onBackPressed();
        // Back must land on the pager showing the same item. The left arrow then moves to the next
        // item, which has no comments, so its list shows the placeholder.
        View pager = shown(activity, NewsPagerFragment.class, v -> true);
        assertEquals("بودجه سال آینده به صحن علنی رسید", MainScreen.text(NewsDetailFragmentTest.page(activity), R.id.detail_title));
        pager.findViewById(R.id.left_arrow).performClick();
        MainScreen.settle(activity);
        View next = comments(NewsDetailFragmentTest.page(activity));
        assertEquals(View.VISIBLE, next.findViewById(R.id.comment_placeholder).getVisibility());
        activity.onBackPressed();
        // Back from the second item's comments returns to that item's page, not the first one's.
        assertEquals("وزیر امور خارجه با همتای خود دیدار کرد", MainScreen.text(NewsDetailFragmentTest.page(activity), R.id.detail_title));
    }

    @Test
    public void replyGoesUnderItsParent() throws Exception {
        View comments = comments(11, 1000);
        row(comments, 1).findViewById(R.id.comment_list_replay).performClick();
        AlertDialog form = form();
        // The reply form quotes the body of the comment being answered.
        assertEquals("امیدوارم بودجه عمرانی بیشتر شود.", MainScreen.text(form.getWindow().getDecorView(), R.id.commentsend_replay_body));
        ((EditText) form.findViewById(R.id.commentsend_body)).setText("راه‌های شهری هم همین‌طور.");
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A reply to the second comment is posted with parent 1.
        assertEquals(1, posted("راه‌های شهری هم همین‌طور.").parent);

        MainScreen.pull(activity, comments.findViewById(R.id.comment_swipe));
        await(() -> replies(comments, 1).contains("راه‌های شهری هم همین‌طور."));
    }

    @Test
    public void serverErrorOnSendShowsTheGeneralErrorAndClosingItClosesTheProgress() throws Exception {
        View comments = comments(11, 1000);
        comments.findViewById(R.id.comment_new).performClick();
        AlertDialog form = form();
        ((EditText) form.findViewById(R.id.commentsend_body)).setText("سلام");
        // The failing server is set up only after the list and the form have loaded, so only the
        // send meets it.
        failing = MainScreen.errorServer();
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE);
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_general), error.getContentText());
        // Cancelling the error dialog must also close the sending progress, so no SweetAlertDialog
        // may stay showing.
        error.getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SweetAlertDialog && d.isShowing()));
    }

    /** Answers that come after their screen was left: to a form closed while it sent, to an opened list. */
    @Test
    public void answersAfterLeavingAreQuiet() throws Exception {
        comments(11, 1000).findViewById(R.id.comment_new).performClick();
        AlertDialog form = form();
        ((EditText) form.findViewById(R.id.commentsend_body)).setText("سلام");
        form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The progress dialog is cancelled and the form dismissed while the send is still in
        // flight; posted then confirms the server still received it.
        ShadowDialog.getLatestDialog().cancel();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CommentSend")).dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        posted("سلام");

        // Item 1120's comments are opened and the back stack is popped at once, before the list's
        // answer can arrive.
        detail(12, 1120).findViewById(R.id.detail_fab_comments).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // About a second of idling lets the late answers be delivered; the test passes if handling
        // them throws nothing.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Item 1120 has no comments and its comment form is closed. */
    @Test
    public void withoutCommentsThePlaceholderShowsAndAClosedFormHasNoNewButton() throws Exception {
        View comments = comments(12, 1120);
        View placeholder = comments.findViewById(R.id.comment_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(activity.getString(R.string.comment_placeholder), MainScreen.message(placeholder));
        assertEquals(View.GONE, comments.findViewById(R.id.comment_list).getVisibility());
        // The button may be either GONE or INVISIBLE; it only must not be visible for an item
        // whose form is closed.
        assertTrue(comments.findViewById(R.id.comment_new).getVisibility() != View.VISIBLE);
    }

    @Test
    public void itemWithCommentsHiddenHasNoCommentsButton() throws Exception {
        // For item 1140 the whole comments FAB is hidden, not just the form.
        assertEquals(View.GONE, detail(12, 1140).findViewById(R.id.detail_fab_comments).getVisibility());
    }
}

