/*
 * Helps the news-screen tests. launch seeds one service, its category and section and one source,
 * then builds MainActivity and drains the activities it started. The other methods wait for what
 * that activity shows or reach into it: await advances the main looper's clock in 20 ms steps so
 * that delayed posts fire, shown builds on await to wait for a top fragment of a given type,
 * settle draws frames so that animations finish, and pull fakes a swipe. errorServer does not
 * touch the activity; it starts a local server that always fails and sets irib.api.url to it.
 */
package com.garmeria.irib.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.garmeria.irib.model.SourcesModel;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity as SplashActivity leaves it (a service, its category and section, and the sources stored), for the
 * news screens the tests open in it; MainHost has the drawer, the texts shown and the top fragment.
 */
final class MainScreen {

    private MainScreen() {
    }

    static MainActivity start() {
        return launch().get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive later lifecycle steps;
     * start only unwraps it.
     */
    static ActivityController<MainActivity> launch() {
        Gson gson = new Gson();
        gson.fromJson("{\"record_id\":1,\"title\":\"اخبار\"}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":11,\"service_id\":1,\"title\":\"سیاسی\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":1,\"sec_name\":\"ویژه\",\"service_id\":\"1\"}", SectionModel.class).save();
        gson.fromJson("{\"record_id\":1,\"title\":\"خبرگزاری نمونه\",\"url\":\"http://www.newsagency.example\"}", SourcesModel.class).save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the first run's guide is not what these screens are about
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /**
     * Runs the main looper, and the clock with it (Picasso retries after a delay on its own thread), until the
     * condition holds: answers arrive on background threads. A few seconds at most.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Unlike MainHost.await, each round advances the looper clock by 20 ms with idleFor, so
        // posts delayed on that clock also run; the condition is checked after each advance, for
        // at most 250 rounds, about five seconds of wall time.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives background threads time to post their results.
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The top fragment's view, once it is of this type and has a view that meets the condition. */
    static View shown(MainActivity activity, Class<?> type, Predicate<View> condition) throws InterruptedException {
        // top is called again in each clause because the top fragment can change between rounds;
        // the view must be non-null before the condition receives it.
        await(() -> type.isInstance(MainHost.top(activity)) && MainHost.top(activity).getView() != null
                && condition.test(MainHost.top(activity).getView()));
        // top is read once more after the wait, so the returned view belongs to whatever fragment
        // is on top at that moment.
        return MainHost.top(activity).getView();
    }

    /**
     * Draws frames a second apart, as the screen would, so that what moves while drawn (a pager's scroll, a view
     * animation) comes to its end. The frame time is set the way ViewRootImpl sets it before it draws.
     */
    static void settle(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        // createBitmap needs a width and height above zero, so the window must already be laid
        // out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            // The field is not public, so it is set through reflection; the attach info exists
            // only while the view is attached.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            // Three draws, each followed by one second of looper time, give a running scroll or
            // animation about three seconds to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Pulls the list inside a SwipeRefreshLayout down from its top, as a finger would. */
    static void pull(MainActivity activity, View swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The finger goes down 10 px from the top, moves to 200 and then to 900, and lifts at 900,
        // a drag of 890 px downward.
        int[] ys = {10, 200, 900, 900};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Events are stamped 50 ms apart from the same down time t and go straight to the
            // view's dispatchTouchEvent.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], x, ys[i], 0));
        }
        // settle then draws frames, so the movement the pull started can come to its end.
        settle(activity);
    }

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A Placeholder's message (its first child) and retry button (its second). */
    static String message(View placeholder) {
        // Relies on the placeholder's child order: the message at index 0 and the retry button at
        // index 1.
        return ((TextView) ((ViewGroup) placeholder).getChildAt(0)).getText().toString();
    }

    static View retry(View placeholder) {
        return ((ViewGroup) placeholder).getChildAt(1);
    }

    /** A server on loopback that answers every request with an error status; irib.api.url points at it. */
    static HttpServer errorServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Status 500 with a length of -1 sends no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // The property carries the port that was actually bound, which is known only after create.
        System.setProperty("irib.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
