/*
 * Robolectric tests of the feedback screen opened from the drawer, run against a stub NewsServer
 * that setUp creates for each test and tearDown stops. Some tests replace that server in the
 * middle of the test or add a failing HttpServer, so tearDown stops whichever ones are current.
 * open starts MainActivity and waits until the department spinner becomes visible, which the tests
 * treat as the departments having loaded. fill types the three fields and taps send. alert returns
 * the latest dialog only when it is a showing SweetAlertDialog of the given type, which lets
 * MainHost.await poll until a success or error alert appears.
 */
package com.garmeria.irib.fragments;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.Stands;
import com.garmeria.irib.activities.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer → feedback: departments from the server, the form validated, sent, and the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    /**
     * Reassigned when a test restarts the server, so tearDown always stops the current one.
     */
    private NewsServer server;
    private MainActivity activity;
    /**
     * Set only by the general-error test; it stays null otherwise, hence the check in tearDown.
     */
    private HttpServer failing;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
    }

    @After
    public void tearDown() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    @Test
    public void formIsSentToTheChosenDepartmentAndTheServersMessageShown() throws Exception {
        Spinner depts = open();
        assertEquals(List.of("روابط عمومی", "پشتیبانی فنی", "تحریریه"), titles(depts));
        // Picks the second department; the server then records department id 2 for it.
        depts.setSelection(1);
        fill("مریم احمدی", "maryam@example.com", "برنامه بسیار خوبی است");

        // Both conditions are needed: the server has stored exactly one message, and the success
        // alert is showing.
        MainHost.await(() -> server.feedback.size() == 1 && alert(SweetAlertDialog.SUCCESS_TYPE) != null);
        NewsServer.Feedback sent = server.feedback.get(0);
        // The four recorded fields are joined with "|" so that one assertion compares all of them.
        assertEquals("مریم احمدی|maryam@example.com|برنامه بسیار خوبی است|2",
                sent.name + "|" + sent.mail + "|" + sent.message + "|" + sent.departmentId);
        assertEquals("پیام شما با موفقیت ارسال شد", alert(SweetAlertDialog.SUCCESS_TYPE).getContentText());
    }

    @Test
    public void emptyFieldsAndABadEmailAreRefused() throws Exception {
        open();
        // With every field blank, the name and body fields must carry errors.
        fill("", "", "");
        assertNotNull(input(R.id.feed_name).getError());
        assertNotNull(input(R.id.feed_body).getError());
        // The e-mail address has no dot after the "@" and is refused; the name is now filled, so
        // its error clears.
        fill("مریم", "maryam@example", "سلام");
        assertNull(input(R.id.feed_name).getError());
        assertNotNull(input(R.id.feed_email).getError());
        // Neither attempt reached the server, and no dialog, not even a progress dialog, was
        // shown.
        assertTrue(server.feedback.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverDownShowsAnErrorWhoseRetrySends() throws Exception {
        open();
        // The server stops only after the departments have loaded, so that only the send fails.
        server.stop();
        fill("مریم", "maryam@example.com", "سلام");
        MainHost.await(() -> alert(SweetAlertDialog.ERROR_TYPE) != null);
        SweetAlertDialog error = alert(SweetAlertDialog.ERROR_TYPE);
        assertEquals(activity.getString(R.string.error_network), error.getContentText());

        // A new server is started before retry is tapped, so the confirm button's resend succeeds.
        server = Stands.newsServer();
        error.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        MainHost.await(() -> server.feedback.size() == 1 && alert(SweetAlertDialog.SUCCESS_TYPE) != null);
    }

    @Test
    public void serverErrorOnSendShowsTheGeneralError() throws Exception {
        open();
        failing = MainScreen.errorServer();
        // With MainScreen.errorServer running, sending shows error_general instead of the
        // error_network text seen when the server is down.
        fill("مریم", "maryam@example.com", "سلام");
        MainHost.await(() -> alert(SweetAlertDialog.ERROR_TYPE) != null);
        assertEquals(activity.getString(R.string.error_general), alert(SweetAlertDialog.ERROR_TYPE).getContentText());
    }

    /** The progress is closed and the screen left before the answer comes. */
    @Test
    public void leavingWhileSendingIsQuiet() throws Exception {
        open();
        input(R.id.feed_name).setText("مریم");
        input(R.id.feed_email).setText("maryam@example.com");
        input(R.id.feed_body).setText("سلام");
        // Submit is tapped without idling, so the latest dialog is still the progress dialog that
        // the next line cancels.
        activity.findViewById(R.id.feed_submit).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // The screen is popped immediately, before the server's answer is handled.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The message still reaches the server even though the screen is gone.
        MainHost.await(() -> server.feedback.size() == 1);
        // About half a second of 50 ms sleeps with the main looper idled after each, so any late
        // callback runs here; the test passes as long as none of them throws.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void withNoDepartmentsOnTheServerOneDefaultIsOffered() throws Exception {
        // Reads the default seed and empties the "fa" departments array, then writes the result to
        // a temporary file.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(NewsServer.DEFAULT_SEED)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonObject("langs").getAsJsonObject("fa").add("departments", new JsonArray());
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The property is set only while the replacement server starts and is cleared right after,
        // so later servers use the default seed.
        System.setProperty("newsserver.seed", file.getPath());
        server = Stands.newsServer();
        System.clearProperty("newsserver.seed");

        Spinner depts = open();
        // Without departments, a single default entry is offered and the spinner is disabled.
        assertEquals(List.of("پیش فرض"), titles(depts));
        assertFalse(depts.isEnabled());
    }

    /** Opens the screen from the drawer and waits for the department spinner. */
    private Spinner open() throws Exception {
        activity = MainHost.start();
        MainHost.openDrawerItem(activity, R.id.nav_feedback);
        Spinner depts = activity.findViewById(R.id.feed_dept);
        MainHost.await(() -> depts.getVisibility() == View.VISIBLE);
        return depts;
    }

    private static List<String> titles(Spinner spinner) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each row comes from the adapter's drop-down view with no view to reuse, so titles
            // are read without opening the spinner; each row must contain android.R.id.text1.
            View row = spinner.getAdapter().getDropDownView(i, null, spinner);
            titles.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private AppCompatEditText input(int id) {
        return activity.findViewById(id);
    }

    /** Types the form and taps send. */
    private void fill(String name, String email, String body) {
        input(R.id.feed_name).setText(name);
        input(R.id.feed_email).setText(email);
        input(R.id.feed_body).setText(body);
        activity.findViewById(R.id.feed_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog, when it is a showing alert of this type. */
    private static SweetAlertDialog alert(int type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getAlerType is the library's spelling.
        return dialog instanceof SweetAlertDialog && dialog.isShowing()
                && ((SweetAlertDialog) dialog).getAlerType() == type ? (SweetAlertDialog) dialog : null;
    }
}
