/*
 * Wraps the default shared preferences with typed getters for the language, the font size and the
 * notification, vibration, sound and service switches, plus a first-run flag and generic string
 * writes. Every call fetches the preferences again, so a value changed on the settings screen is
 * read fresh. The language and font-size keys come from string resources; the switch keys are
 * fixed here and must match the preference XML.
 */
package com.garmeria.irib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.garmeria.irib.R;

/**
 * Reads and writes the app's settings. The switches and the two lists are the ones in
 * res/xml/pref_main_page, so they share the default preferences file with the settings screen.
 */
public class AppSettings {

    /**
     * Kept as text because list preferences store their entry values as strings.
     */
    public static final String LANGUAGE_FA = "1";
    public static final String LANGUAGE_EN = "2";

    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_VIBRATION = "vibration";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_SERVICE = "service";
    private static final String KEY_FIRST_RUN = "first_run";

    /**
     * Font-size themes. The id is the value the font-size list stores: "1", "2" or "3".
     */
    public enum AppTheme {
        SMALL("1", R.style.FontSmall),
        MEDIUM("2", R.style.FontMedium),
        LARGE("3", R.style.FontLarge);

        private final String id;
        private final int styleId;

        AppTheme(String id, int styleId) {
            this.id = id;
            this.styleId = styleId;
        }

        public int getStyleId() {
            return styleId;
        }

        /**
         * An unknown or missing value gives the medium size.
         */
        static AppTheme fromId(String id) {
            for (AppTheme theme : values()) {
                // Compared as theme.id.equals(id), so a null id falls through to the default
                // without an exception.
                if (theme.id.equals(id)) return theme;
            }
            return MEDIUM;
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Opens a named file rather than the default one, so values written there are invisible to the
     * other getters.
     */
    public static SharedPreferences getPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    /**
     * "1" is Persian and "2" is English; Persian when nothing is stored yet.
     */
    public static String getLanguage(Context context) {
        return getPreferences(context).getString(context.getString(R.string.setting_language_select), LANGUAGE_FA);
    }

    public static AppTheme getAppTheme(Context context) {
        // The default passed in is MEDIUM's own id, so with nothing stored the lookup returns
        // MEDIUM. E.g. "3" gives LARGE and "7" gives MEDIUM.
        return AppTheme.fromId(getPreferences(context).getString(context.getString(R.string.setting_font_size), AppTheme.MEDIUM.id));
    }

    public static boolean isNotificationEnabled(Context context) {
        // Every switch defaults to on: a fresh install has notifications, vibration, sound and the
        // service enabled until the user turns them off.
        return getPreferences(context).getBoolean(KEY_NOTIFICATION, true);
    }

    public static boolean isVibrationEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_VIBRATION, true);
    }

    public static boolean isSoundEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_SOUND, true);
    }

    public static boolean isServiceEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_SERVICE, true);
    }

    public static boolean isFirstRun(Context context) {
        // Stays true until setFirstRun(context, false) is stored, so callers must write it
        // themselves after their first-run work.
        return getPreferences(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setFirstRun(Context context, boolean firstRun) {
        // apply writes to disk in the background; reads in this process see the new value at once.
        getPreferences(context).edit().putBoolean(KEY_FIRST_RUN, firstRun).apply();
    }

    public static boolean contains(Context context, String key) {
        // Tells whether anything was ever written under the key, regardless of its value.
        return getPreferences(context).contains(key);
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Same as saveString.
     */
    public static void put(Context context, String key, String value) {
        saveString(context, key, value);
    }
}
