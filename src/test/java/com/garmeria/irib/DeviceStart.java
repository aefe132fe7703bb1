/*
 * Runs the app under Robolectric from SplashActivity through the chain of activities it starts,
 * and saves each screen as a PNG plus a text file of its visible texts. The class setup starts the
 * news server and, if possible, the MQTT broker before the application exists. start then
 * alternates between idling the main looper until a start intent appears and building that
 * activity. shot lets each screen settle, then draws the decor view and walks its view tree for
 * texts.
 */
package com.garmeria.irib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.activities.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import stubs.newsserver.NewsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the application from the manifest, SplashActivity launched as a device would, the main
 * looper run until each activity it starts is up, against the stand-ins of stubs/. Each activity's screen is
 * written to target/screens/ as a PNG, with the texts it shows. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

    private static NewsServer server;
    private static Process broker;

    /** Runs before the application is created, so that it reads the stand-ins' addresses. */
    @BeforeClass
    public static void stands() throws Exception {
        server = Stands.newsServer();
        try {
            // A missing broker is not fatal: the run goes on with broker left null and
            // irib.mqtt.url unset.
            broker = Stands.broker();
        } catch (IOException e) {
            System.out.println("no MQTT broker: " + e.getMessage());
        }
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // setup takes the activity through create, start and resume to visible before the looper
        // is idled.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most five screens are captured; the loop ends sooner once an activity starts nothing.
        for (int shown = 0; activity != null && shown < 5; shown++) {
            Intent next = null;
            // Waits up to 300 rounds of 100 ms, about 30 seconds, for the next start. The sleep
            // leaves time for work on other threads to finish and post back to the looper.
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // The shadow application only records started activities and does not launch them,
                // so the loop builds the next one itself.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(100);
                }
            }
            shot(activity, dir);
            // The next activity is built from the class named in the intent and receives that
            // intent, so its extras arrive.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        if (broker != null) {
            broker.destroy();
        }
        server.stop();
    }

    private static void shot(Activity activity, File dir) throws Exception {
        // Twenty rounds of idling and a 100 ms sleep, two seconds in all, let pending posts run
        // before the screen is drawn.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        // A view that has not been laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Files are named after the activity's simple class name, so a second visit to the same
        // activity overwrites the first.
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            texts(root, out);
        }
        System.out.println("screen: " + name + " -> " + new File(dir, name + ".png"));
    }

    private static void texts(View view, PrintWriter out) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth-first order writes texts in view-tree order; buttons and edit fields count as
        // TextViews too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
