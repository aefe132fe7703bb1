/*
 * Opens the settings screen from the drawer and checks that each preference shown writes the value
 * AppSettings later reads. Rows are found by their visible title, scrolling the preference
 * RecyclerView one position at a time. List preferences are answered by clicking an entry in the
 * dialog they open. Main-looper work is run after each tap, so the preference and its listeners
 * have acted before the assertions.
 */
package com.garmeria.irib.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.garmeria.irib.R;
import com.garmeria.irib.Stands;
import com.garmeria.irib.activities.MainActivity;
import com.garmeria.irib.activities.SplashActivity;
import com.garmeria.irib.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer → settings (res/xml/pref_main_page) and what the app reads back through AppSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private NewsServer server;
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        activity = MainHost.start();
        MainHost.openDrawerItem(activity, R.id.nav_settings);
        // Opening the drawer entry leaves SettingsFragment as the top fragment, which tapRow then
        // reads its list from.
        settings = (SettingsFragment) MainHost.top(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void changingTheLanguageOffersARestart() throws Exception {
        // Entry 1 of the language dialog is the one stored as LANGUAGE_EN.
        choose(R.string.pref_language, 1);
        assertEquals(AppSettings.LANGUAGE_EN, AppSettings.getLanguage(activity));
        View decor = activity.getWindow().getDecorView();
        // The restart offer is a snackbar in the decor view, found by its text.
        MainHost.await(() -> MainHost.texts(decor).contains(activity.getString(R.string.restart_message)));

        // Its action schedules an alarm whose pending intent starts SplashActivity, and finishes
        // the current activity.
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(SplashActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fontSizeChangesTheTheme() {
        choose(R.string.pref_font_size, 2);
        assertEquals(R.style.FontLarge, AppSettings.getAppTheme(activity).getStyleId());
        TypedValue size = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.textSize, size, true);
        // Only the stored number is compared, not its unit.
        assertEquals(20f, TypedValue.complexToFloat(size.data), 0f);
    }

    @Test
    public void eachSwitchIsTheSettingAppSettingsReads() {
        assertEquals("true true true true", switches());
        // switches() prints in a fixed order, so each tap turns off one more word. Vibration is
        // the second word even though it is tapped first.
        tapRow(R.string.pref_vibration);
        assertEquals("true false true true", switches());
        tapRow(R.string.pref_sound);
        assertEquals("true false false true", switches());
        tapRow(R.string.pref_service);
        assertEquals("true false false false", switches());
        tapRow(R.string.pref_notification);
        // Turning notification off last leaves all four false, so none of the earlier taps was
        // undone.
        assertEquals("false false false false", switches());
    }

    /** notification, vibration, sound, service as the rest of the app reads them. */
    private String switches() {
        return AppSettings.isNotificationEnabled(activity) + " " + AppSettings.isVibrationEnabled(activity) + " "
                + AppSettings.isSoundEnabled(activity) + " " + AppSettings.isServiceEnabled(activity);
    }

    private void tapRow(int title) {
        RecyclerView rows = settings.getListView();
        for (int p = 0; p < rows.getAdapter().getItemCount(); p++) {
            // findViewHolderForAdapterPosition only returns a holder for rows that are laid out.
            // Scrolling to each position and idling makes sure the row exists before it is read.
            rows.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rows.findViewHolderForAdapterPosition(p).itemView;
            if (MainHost.texts(row).contains(activity.getString(title))) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row on the whole list carries the title.
        throw new AssertionError("no row " + activity.getString(title));
    }

    /** Taps the list setting's row, then the entry at this index in its dialog. */
    private void choose(int title, int index) {
        tapRow(title);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt needs the entry to be laid out in the dialog's list. The index serves as both
        // the position and the id.
        entries.performItemClick(entries.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
