/*
 * Seeds the database, launches MainActivity and offers the steps the drawer-based tests repeat:
 * tapping a drawer entry, waiting while the main looper runs, collecting the visible texts,
 * finding the top fragment, and answering held HTTP requests from a raw socket. Every step that
 * changes the UI runs the main Robolectric looper afterwards, so posted work is done before the
 * caller asserts.
 */
package com.garmeria.irib.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.google.gson.Gson;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity with two services and their categories stored (as SplashActivity leaves them), and its drawer. */
final class MainHost {

    private MainHost() {
    }

    static MainActivity start() {
        Gson gson = new Gson();
        // The rows are saved before setup, so they are already in the database when the activity
        // is created.
        gson.fromJson("{\"record_id\":1,\"title\":\"اخبار\",\"orderNo\":1}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":2,\"title\":\"ورزش\",\"orderNo\":2}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":11,\"service_id\":1,\"title\":\"سیاسی\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":12,\"service_id\":1,\"title\":\"اجتماعی\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":21,\"service_id\":2,\"title\":\"فوتبال\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":1,\"sec_name\":\"ویژه\",\"service_id\":\"1\"}", SectionModel.class).save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the first run's guide is not what these screens are about
        while (shadowOf(activity).getNextStartedActivity() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Taps the drawer entry with this menu id, as a user does. */
    static void openDrawerItem(MainActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // The entry is looked up inside navigationList by its menu id, so it must already be laid
        // out; the idle above gives that a chance.
        View item = activity.navigationList.findViewById(id);
        assertNotNull("no drawer entry", item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads), a few seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep and an idle, about five seconds; the condition is
        // checked before each round, so the loop ends at once if it already holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last check after the loop turns a timeout into a failed assertion instead of a silent
        // return.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Every text shown under this view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // isShown also looks at the view's ancestors, so a hidden TextView or any text inside a
        // hidden subtree adds nothing to the list.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The fragment on top of the main container. */
    static Fragment top(MainActivity activity) {
        // Returns null when main_container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Answers every request waiting at this socket (a server's answers given late), then lets the answers arrive. */
    static void answer(ServerSocket socket, String status, String body) throws Exception {
        // With a one-second timeout, accept ends the loop once no request has come for a second;
        // the SocketTimeoutException is the normal way out.
        socket.setSoTimeout(1000);
        try {
            while (true) {
                // Each connection gets exactly one answer and is then closed.
                try (Socket c = socket.accept()) {
                    // Request lines are read up to the blank line that ends the headers; any
                    // request body is left unread.
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    while (!in.readLine().isEmpty()) ;
                    // The answer is a bare status line, a Content-Length header and the body, with
                    // no other headers.
                    c.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                }
            }
        } catch (SocketTimeoutException none) {
        }
        // Twenty rounds of a 25 ms sleep and an idle, about half a second, let client threads hand
        // their answers to the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
