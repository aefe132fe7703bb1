/*
 * Tests the in-app update flow against a stub news server. The server is told which version to
 * announce, then MainActivity is built and the test polls for the SweetAlertDialog offering the
 * update. Confirming queues a DownloadManager request; the test then plays the download manager's
 * part itself, copying the file and broadcasting completion, and finally checks the install intent
 * MainActivity starts. The activity is built in offered and destroyed in tearDown, so every test
 * must call offered before tearDown runs.
 */
package com.garmeria.irib.activities;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.garmeria.irib.Stands;
import com.garmeria.irib.util.DownloadConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A newer version on the server is offered, downloaded through DownloadManager and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NewsServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        // Storage write permission is granted up front, so the download flow is not stopped at a
        // permission check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // main is set only by offered; tearDown destroys the last activity built and then stops
        // the stub server.
        main.pause().stop().destroy();
        server.stop();
    }

    /** The dialog MainActivity shows within tries * 50 ms, or null. */
    private Dialog offered(String serverVersion, int tries) throws InterruptedException {
        server.setUpdateVersion(serverVersion);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Stops early once a SweetAlertDialog is the latest dialog. With 20 tries the wait is
        // about one second at most, and with 100 tries about five seconds.
        for (int i = 0; i < tries && !(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Yields null both when no dialog was shown and when the latest dialog is of another type.
        return ShadowDialog.getLatestDialog() instanceof SweetAlertDialog ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        Dialog dialog = offered("9.9", 100);
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the download manager's part: fetch the file, store it where asked, report completion
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The test expects the enqueued request to carry DownloadConstants.DOWNLOAD_ID, and looks
        // it up by that id.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(DownloadConstants.DOWNLOAD_ID));
        // The file URL is the server base plus the announced version, here 9.9.
        assertEquals(server.getBaseUrl() + "/files/app-9.9.apk", request.getUri().toString());
        File apk = new File(request.getDestination().getPath());
        // The apk is fetched from the stub server and written to the destination the request
        // named, as the real download manager would.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set to successful before the broadcast, so the request is already complete
        // when the completion broadcast is handled.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadConstants.DOWNLOAD_ID));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("دریافت فایل به اتمام رسید", ShadowToast.getTextOfLatestToast());

        // The installer is started for a result from the activity, which is why the shadow of the
        // activity rather than the application is checked.
        Intent install = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data must be the FileProvider content URI for the same downloaded file, under the
        // "com.garmeria.irib.provider" authority.
        assertEquals(FileProvider.getUriForFile(app, "com.garmeria.irib.provider", apk), install.getData());
    }

    @Test
    public void sameOrOlderVersionOffersNothing() throws Exception {
        // "1.0" and "0.9.5" are the equal and older cases, and neither may produce a
        // SweetAlertDialog.
        assertNull(offered("1.0", 20));
        // The first activity is destroyed here because offered replaces main, and tearDown
        // destroys only the last one built.
        main.pause().stop().destroy();
        assertNull(offered("0.9.5", 20));
    }
}
