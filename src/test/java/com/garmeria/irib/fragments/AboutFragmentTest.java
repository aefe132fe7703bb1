/*
 * Opens the About entry from the drawer through MainHost helpers and checks the body text and the
 * version line. It also checks that tapping the brand sends a chooser wrapping an ACTION_VIEW
 * intent for the studio's site.
 */
package com.garmeria.irib.fragments;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drawer → about: the text, the version name, the brand link. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest extends LaunchingTest {

    @Test
    public void showsTextAndVersionAndTheBrandOpensItsSite() {
        MainActivity activity = MainHost.start();
        MainHost.openDrawerItem(activity, R.id.nav_about);

        assertEquals(activity.getString(R.string.about_body), text(activity, R.id.about_body));
        // The line is a label followed by the version name, which the test expects to be 1.0.
        assertEquals("نسخه: 1.0", text(activity, R.id.about_version));

        activity.findViewById(R.id.about_brand).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real view intent in EXTRA_INTENT, so the target is read from
        // there.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://studio.example"), view.getData());
    }

    /**
     * Assumes the id belongs to a TextView in the current layout; otherwise the cast or the null
     * lookup throws.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
