package com.garmeria.irib;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A crash shows the crash toast and ACRA PUTs its JSON report to the report server. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NewsServer server;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        // ACRA initialises once per process and Robolectric keeps its statics from test to test, so its
        // once-only mark is cleared and the application's own start-up of ACRA runs against the stand-in
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.callInstanceMethod(app, "initAcra");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void crashShowsToastAndReportIsStored() throws Exception {
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash in test"));
        // The toast is shown asynchronously, so the test polls up to 100 times at 50 ms, five
        // seconds in all.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) Thread.sleep(50);
        assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());

        // ACRA hands the report to its sender service, which runs here as the system would run it
        Intent sender = shadowOf(app).getNextStartedService();
        assertEquals(SenderService.class.getName(), sender.getComponent().getClassName());
        // The service is created and started with no flags and start id 1, as the system would do.
        Robolectric.buildService(SenderService.class, sender).create().startCommand(0, 1);
        // Idling the main looper lets work the service posted run; the loop stops once the server
        // holds a report.
        for (int i = 0; i < 100 && server.crashReports.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If no report arrived in time, get(0) throws IndexOutOfBoundsException and the test
        // fails.
        NewsServer.CrashReport report = server.crashReports.get(0);
        assertEquals("PUT", report.method);
        JsonObject json = new JsonParser().parse(report.body).getAsJsonObject();
        assertTrue(json.get("STACK_TRACE").getAsString().contains("crash in test"));
        assertEquals("com.garmeria.irib", json.get("PACKAGE_NAME").getAsString());
        // The id the server recorded for the request must equal REPORT_ID in the body.
        assertEquals(json.get("REPORT_ID").getAsString(), report.id);
    }
}
