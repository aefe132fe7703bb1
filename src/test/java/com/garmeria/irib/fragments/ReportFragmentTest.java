/*
 * Drives the report form under Robolectric against the stub news server. Each test opens the
 * report list, taps its add button and waits until the form has its limits and a captcha. It then
 * picks a file by feeding a chooser result back and presses submit. Submitting only queues a start
 * of UploadService, so upload() builds that service and runs it by hand. Outcomes are checked in
 * three places: the upload notification, the stored ReportModel rows and the requests the server
 * recorded. All picks share photo.png in the app's files directory, which later size, length and
 * delete checks reopen by that name.
 */
package com.garmeria.irib.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.Stands;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.model.ReportModel;
import com.garmeria.irib.notification.ProgressRequestBody;
import com.garmeria.irib.notification.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okio.Buffer;
import stubs.newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The citizen report form, its upload through UploadService and the list of sent reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    /**
     * The Robolectric application, used for granting permissions, reading started services and
     * files, and reaching the notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NewsServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        // Granted before the activity is built, so no test has to go through a permission request
        // while the form reads a picked file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops any service the launch itself started, so the first getNextStartedService in a
        // test is the form's upload and the assertNull checks see only what the form did.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Takes the activity through its ending callbacks while the server is still up, then stops
        // the server.
        main.pause().stop().destroy();
        server.stop();
    }

    /**
     * Polls at most 100 times, 50 ms apart, which is about five seconds. Before each sleep it runs
     * queued main-looper work, because results posted from background threads only land when
     * Robolectric idles the looper. The final assertTrue fails the test if the condition never
     * held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Looks the id up in the whole activity, so it finds the view in whichever fragment currently
     * shows it. The generic return type lets callers assign the result without a cast.
     */
    private <T extends View> T view(int id) {
        return main.get().findViewById(id);
    }

    /** The drawer's report entry, then the list's add button; waits for the limits and the captcha. */
    private ReportFragment openForm() throws InterruptedException {
        main.get().showFragment(new ReportListFragment(), R.string.nav_report, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The add button replaces the list with the form in main_container. The idle runs that
        // transaction, so that findFragmentById then returns the form.
        view(R.id.report_list_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ReportFragment form = (ReportFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Submitting needs all three: the limits feed the size check, the cookie is the session
        // sent with the report, and getLastCaptchaCode is the answer the tests type into the
        // captcha field.
        await(() -> form.limits != null && form.captchaCookie != null && server.getLastCaptchaCode() != null);
        return form;
    }

    /** A picture of about kb kilobytes, offered by the app's FileProvider as the picker would. */
    private Uri pick(int kb) throws Exception {
        // Each call overwrites this same file name, which is how later lines in a test find the
        // file again without the uri.
        File file = new File(app.getFilesDir(), "photo.png");
        // A real 16x16 PNG followed by kb * 1024 seeded random bytes. The image still decodes for
        // the preview, and its length is the PNG size plus the filler, for example 3072 extra
        // bytes for pick(3). Seed 1 gives the same bytes on every run.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        byte[] filler = new byte[kb * 1024];
        new Random(1).nextBytes(filler);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.write(filler);
        }
        // The authority has to match a FileProvider declared for the app, because getUriForFile
        // throws when no provider has that authority.
        return choose(FileProvider.getUriForFile(app, "com.garmeria.irib.provider", file));
    }

    /** Picks this file in the chooser the browse button opens. */
    private Uri choose(Uri uri) {
        // The browse click starts the picker for a result. Replying RESULT_OK to that same intent,
        // with the uri as data, is what a real pick would deliver to the form.
        view(R.id.report_browse_btn).performClick();
        Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // Lets the form show the preview and the size before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    private void submit(String title, String captcha) {
        ((EditText) view(R.id.report_title)).setText(title);
        ((EditText) view(R.id.report_captcha_input)).setText(captcha);
        // The idle runs the click's validation, plus any toast or service start that follows,
        // before the test goes on.
        view(R.id.report_submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the upload the form started, as the system would; its outcome arrives when the main looper runs. */
    private UploadService upload() {
        // Throws if the form started no service at all. The class-name check makes sure the
        // service it did start is the upload.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), intent.getComponent().getClassName());
        // create() followed by a direct onStartCommand with start id 1 stands in for the system
        // starting the service. Its result is posted to the main looper, so callers poll for it
        // with await.
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private String uploadMessage() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload notification uses tag upload and id 1. It is null until the service shows it,
        // and its content text holds the latest progress or the final message.
        Notification notification = shadowOf(manager).getNotification("upload", 1);
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    @Test
    public void reportWithImageReachesTheServerAndIsListed() throws Exception {
        // Saving an older report first means a successful upload leaves two rows. The later
        // removal can then be checked by which report remains.
        new ReportModel("گزارش قبلی", "", "", "", "", "", null, "1500000000000", null, null).save();
        ReportFragment form = openForm();
        // The limit line is built from the server's configuration. fileOverTheLimitIsRefused
        // changes civrep_image_size and sees the image part of this text change with it.
        assertEquals("حداکثر حجم فیلم: 20 مگابایت و حداکثر حجم عکس: 5 مگابایت",
                ((TextView) view(R.id.report_limit)).getText().toString());
        Uri uri = pick(3);
        File file = new File(app.getFilesDir(), "photo.png");
        assertNotNull(((ImageView) view(R.id.report_preview)).getDrawable());
        // Taken from the real file length, so the PNG bytes count too. Integer division drops the
        // remainder, so a length of 3172 shows as 3.
        assertEquals("حجم فایل انتخاب شده: " + file.length() / 1024 + " کیلوبایت", ((TextView) view(R.id.report_selected_size)).getText().toString());

        submit("گزارش مردمی", server.getLastCaptchaCode());
        upload();
        // Two rows means the upload finished and the form saved the new report beside the older
        // one.
        await(() -> ReportModel.listAll(ReportModel.class).size() == 2);
        NewsServer.Report sent = server.reports.get(0);
        assertEquals("گزارش مردمی", sent.fields.get("title"));
        // The request carried the same session cookie the form received with its captcha.
        assertEquals(form.captchaCookie, sent.session);
        // The server records the name image.png rather than photo.png, so the upload sends a name
        // of its own instead of the picked file's name.
        assertEquals("image.png", sent.fileName);
        assertEquals(file.length(), sent.file.length);

        // the alert's OK goes back to the list, which shows the report
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view(R.id.report_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // A RecyclerView creates no row views until it is measured and laid out. A fixed 1000x1000
        // box is enough to get the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Row 0 holds the report just sent, not the older one, so the list shows the newest report
        // first.
        View row = list.getChildAt(0);
        assertEquals("گزارش مردمی", ((TextView) row.findViewById(R.id.report_list_title)).getText().toString());
        row.findViewById(R.id.report_list_file).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose data is the uri picked earlier, so the stored report
        // keeps the content uri.
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        row.findViewById(R.id.report_list_remove).performClick();
        assertEquals("گزارش قبلی", ReportModel.listAll(ReportModel.class).get(0).getTitle());
        // Only the tapped report was deleted, and the older one remains as the single row.
        assertEquals(1, ReportModel.listAll(ReportModel.class).size());
    }

    @Test
    public void reportsWithoutBodyShowNoBodyWhenScrolledTo() throws Exception {
        // Sixteen rows make the list scroll. Reports 0 to 7 have an empty body and 8 to 15 carry
        // body text.
        for (int i = 0; i < 16; i++) {
            new ReportModel("گزارش " + i, i < 8 ? "" : "متن", "", "", "", "", null, "1500000000000", null, null).save();
        }
        main.get().showFragment(new ReportListFragment(), R.string.nav_report, true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view(R.id.report_list);
        while (list.canScrollVertically(1)) list.scrollBy(0, 50);
        assertTrue(MainHost.texts(list).contains("گزارش 0"));
        // At the end, report 0 is on screen and no view shows the body text, so a reused holder
        // does not keep text from a report it showed earlier.
        assertFalse(MainHost.texts(list).contains("متن"));
    }

    @Test
    public void emptyFieldsAndWrongCaptchaAreRefusedAndUploadCanBeCancelled() throws Exception {
        final ReportFragment form = openForm();
        // Kept to detect a change, because the reload button fetches a new captcha and with it a
        // new cookie.
        final String session = form.captchaCookie;
        view(R.id.report_captcha_reload).performClick();
        await(() -> !session.equals(form.captchaCookie));
        pick(3);
        submit("", server.getLastCaptchaCode());
        assertNotNull(((EditText) view(R.id.report_title)).getError());
        submit("گزارش", "");
        assertNotNull(((EditText) view(R.id.report_captcha_input)).getError());
        // Neither the empty title nor the empty captcha queued an upload.
        assertNull(shadowOf(app).getNextStartedService());

        // A wrong but non-empty code passes the form's own check and goes to the server. The
        // refusal comes back only as the notification message, and the server records nothing.
        submit("گزارش", "11111");
        upload();
        await(() -> "کد امنیتی اشتباه است".equals(uploadMessage()));
        assertTrue(server.reports.isEmpty());

        submit("گزارش", server.getLastCaptchaCode());
        UploadService service = upload();
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("upload", 1);
        // The progress notification's first action is cancel. Sending its pending intent queues
        // another start of UploadService, which the next line delivers by hand with start id 2.
        progress.actions[0].actionIntent.send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The static activeCall returns to null once the cancelled request has ended.
        await(() -> UploadService.activeCall == null);
        assertEquals("عملیات ارسال خبر لغو شد", uploadMessage());
        // A cancelled upload leaves no stored report.
        assertTrue(ReportModel.listAll(ReportModel.class).isEmpty());
    }

    /** A provider that names no type and whose stream tells no size ahead (available() is 0). */
    @Test
    public void fileOfUnknownTypeGetsItsRealSize() throws Exception {
        openForm();
        Uri uri = Uri.parse("content://com.example.files/clip");
        // The stream yields 3072 zero bytes one at a time and then -1. Its available() keeps the
        // InputStream default of 0, so the size can only be found by reading to the end.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
            private int left = 3 * 1024;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }
        });
        choose(uri);
        // 3072 / 1024 = 3.
        assertEquals("حجم فایل انتخاب شده: 3 کیلوبایت", ((TextView) view(R.id.report_selected_size)).getText().toString());
    }

    /** The form is left before its captcha, answered with no Set-Cookie header, comes. */
    @Test
    public void leavingBeforeACaptchaWithoutCookieComesIsQuiet() throws Exception {
        // Exceptions on background threads go to the default handler, not to the test. They are
        // collected here instead, and the original handler is put back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Sends the captcha request to a path of the stub server instead of the usual captcha
            // address.
            System.setProperty("irib.captcha.url", server.getBaseUrl() + "/nowhere");
            main.get().showFragment(new ReportListFragment(), R.string.nav_report, true);
            shadowOf(Looper.getMainLooper()).idle();
            view(R.id.report_list_add).performClick();
            // Attaches the form without running the other queued main-looper work, so the captcha
            // reply cannot be handled before the form is left.
            main.get().getSupportFragmentManager().executePendingTransactions();
            final ReportFragment form = (ReportFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
            // Pops the form straight away, so the reply arrives after the form is gone.
            main.get().getSupportFragmentManager().popBackStackImmediate();
            // The await fails unless the reply reached the form or something crashed, so the test
            // knows the reply was handled before it checks.
            await(() -> form.captchaCookie != null || !crashes.isEmpty());
            // About half a second more of looper runs gives any work the reply posted a chance to
            // run on the detached form before the check.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void fileOverTheLimitIsRefused() throws Exception {
        // Set before the form opens, so the limits the form loads already carry the smaller image
        // size and the 3 KB pick is over it.
        server.setConfig("civrep_image_size", 2);
        openForm();
        assertEquals("حداکثر حجم فیلم: 20 مگابایت و حداکثر حجم عکس: 2 کیلوبایت",
                ((TextView) view(R.id.report_limit)).getText().toString());
        pick(3);
        submit("گزارش", server.getLastCaptchaCode());
        assertEquals("حجم فایل از حد مجاز بیشتر است", ShadowToast.getTextOfLatestToast());
        // The refusal is a toast only, and no upload was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fileFromAStreamWithoutAvailableBytesIsSentWhole() throws Exception {
        openForm();
        Uri uri = pick(3);
        // a content stream that reports no bytes available, as many providers' streams do
        final byte[] bytes = Files.readAllBytes(new File(app.getFilesDir(), "photo.png").toPath());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes) {
            @Override
            public int available() {
                return 0;
            }
        });
        submit("گزارش", server.getLastCaptchaCode());
        upload();
        await(() -> ReportModel.listAll(ReportModel.class).size() == 1);
        // The full length reached the server, so the upload does not size the body from
        // available().
        assertEquals(bytes.length, server.reports.get(0).file.length);
    }

    @Test
    public void fileThatCanNoLongerBeOpenedIsNotSent() throws Exception {
        openForm();
        pick(3);
        submit("گزارش", server.getLastCaptchaCode());
        // Deleted after submit but before the service runs, so opening the file fails during the
        // upload and not on the form.
        assertTrue(new File(app.getFilesDir(), "photo.png").delete());
        upload();
        // The general error string becomes the notification text, and nothing is stored or sent.
        await(() -> app.getString(R.string.error_general).equals(uploadMessage()));
        assertTrue(server.reports.isEmpty());
        assertTrue(ReportModel.listAll(ReportModel.class).isEmpty());
    }

    @Test
    public void readErrorDuringTheUploadFailsTheRequest() {
        InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        try {
            // A length of -1 gives no known size. writeTo has to let the read's IOException out,
            // and fail() is reached only if that exception never comes.
            new ProgressRequestBody(unreadable, "image/png", -1, progress -> { }).writeTo(new Buffer());
            fail();
        } catch (IOException expected) {
        }
    }
}
