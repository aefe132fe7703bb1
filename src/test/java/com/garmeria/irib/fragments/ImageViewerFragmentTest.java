/*
 * Drives the full-size image viewer in a Robolectric MainActivity. One test reaches it by tapping
 * the detail image, then checks the loaded drawable, the share chooser and the single saved
 * gallery entry. The other opens the viewer directly while the inherited server is stopped, and
 * checks that the placeholder's retry button loads the image once the server is back on the same
 * port. Both tests wait on the top fragment's view through MainScreen.shown and await, because the
 * picture arrives from background threads.
 */
package com.garmeria.irib.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.garmeria.irib.LaunchingTest;
import com.garmeria.irib.API.ApiClient;
import com.garmeria.irib.R;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.model.NewsModel;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import stubs.newsserver.NewsServer;

import static com.garmeria.irib.fragments.MainScreen.await;
import static com.garmeria.irib.fragments.MainScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail image opens ImageViewerFragment, which loads it from the server through Picasso. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerFragmentTest extends LaunchingTest {

    @Test
    public void detailImageOpensFullSizeToShareAndSave() throws Exception {
        MainActivity activity = MainScreen.start();
        // Fetches item 1000 synchronously from the server, so the detail fragment gets a real
        // model without going through a list screen.
        NewsModel news = ApiClient.createApi().getNews("fa", "json", 1000).execute().body();
        activity.showFragment(NewsDetailFragment.newInstance(news), "", true);
        ImageView image = shown(activity, NewsDetailFragment.class, v -> true).findViewById(R.id.detail_image);
        image.performClick();

        // Waits until the viewer's container is visible, which the checks below take as the sign
        // that the image has loaded; the drawable is read only after that.
        View viewer = shown(activity, ImageViewerFragment.class, v -> v.findViewById(R.id.imagefrag_container).getVisibility() == View.VISIBLE);
        Drawable picture = ((ImageView) viewer.findViewById(R.id.imagefrag_image)).getDrawable();
        // A drawable of any size other than 400 by 250 fails here, so a placeholder or an error
        // image cannot pass for the served picture.
        assertEquals(400, picture.getIntrinsicWidth());
        assertEquals(250, picture.getIntrinsicHeight());

        viewer.findViewById(R.id.imagefrag_share).performClick();
        // The share button starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // What is shared is the image URL on the running server, not the image bytes.
        assertEquals(server.getBaseUrl() + "/images/news/1000.png", share.getStringExtra(Intent.EXTRA_TEXT));

        viewer.findViewById(R.id.imagefrag_download).performClick();
        assertEquals("عکس در گالری ذخیره گردید", ShadowToast.getTextOfLatestToast());
        // Exactly one row is expected in the whole external images store, so a missing save or a
        // second insert fails.
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            // The display name must be irib- followed by digits and .jpg, for example irib-42.jpg;
            // the digits themselves are not checked.
            assertTrue(saved.getString(1).matches("irib-\\d+\\.jpg"));
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getString(0));
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                byte[] jpeg = IOUtils.toByteArray(in);
                // The stored bytes must begin with FF D8, the JPEG start-of-image marker, so the
                // saved file is JPEG data and not only named .jpg.
                assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
            }
        }
    }

    @Test
    public void retryLoadsTheImageAfterAFailedLoad() throws Exception {
        MainActivity activity = MainScreen.start();
        // an image no other test shows, so Picasso's memory cache (one per test run) cannot answer for the server
        String url = server.getBaseUrl() + "/images/news/1180.png";
        // The port is kept so the server can come back on the same address that the URL already
        // points at.
        int port = server.getPort();
        server.stop();
        // The server is already down, so the viewer's first load of this URL must fail.
        activity.showFragment(ImageViewerFragment.newInstance(url), "", true);
        View viewer = shown(activity, ImageViewerFragment.class, v -> v.findViewById(R.id.imagefrag_placeholder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, viewer.findViewById(R.id.imagefrag_container).getVisibility());

        server = NewsServer.start(port);
        // The retry button is the placeholder's second child; the await after the tap advances the
        // looper clock while the load runs off the main thread.
        MainScreen.retry(viewer.findViewById(R.id.imagefrag_placeholder)).performClick();
        await(() -> viewer.findViewById(R.id.imagefrag_container).getVisibility() == View.VISIBLE);
        // After the retry, the placeholder is hidden and the drawable has the served width, so
        // both views switched.
        assertEquals(View.GONE, viewer.findViewById(R.id.imagefrag_placeholder).getVisibility());
        assertEquals(400, ((ImageView) viewer.findViewById(R.id.imagefrag_image)).getDrawable().getIntrinsicWidth());
    }
}
