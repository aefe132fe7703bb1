/*
 * Keeps the process-wide language in the static Language.code and builds contexts and resources
 * configured for it. setLocale reads the saved choice and then calls wrap, whose returned context
 * is the one that carries the language. applyLanguage patches an existing activity's Resources in
 * place. All three paths also change the JVM default Locale, which other Locale-dependent
 * formatting in the process then follows.
 */
package com.garmeria.irib.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.garmeria.irib.config.Language;

import java.util.Locale;

/**
 * Applies the app language to contexts. Language.code is the one language the whole process uses:
 * setLocale takes it from the settings, SplashActivity may override it, and every screen's context
 * is then built for it.
 */
public class LocaleHelper {

    /**
     * Takes the language from the settings ("1" = fa, anything else = en) and returns the context
     * wrapped for it.
     */
    public static Context setLocale(Context context) {
        // Any stored value other than LANGUAGE_FA, null included, falls back to English, because
        // equals is called on the constant.
        Language.code = AppSettings.LANGUAGE_FA.equals(AppSettings.getLanguage(context)) ? "fa" : "en";
        return wrap(context);
    }

    /**
     * Returns a context whose resources use Language.code, with the matching layout direction.
     */
    public static Context wrap(Context context) {
        Locale locale = new Locale(Language.code);
        Locale.setDefault(locale);
        // The configuration is copied so that the original context's configuration object is not
        // changed on newer versions.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            // From API 17, a new context carries the configuration, and setLayoutDirection lays
            // screens out right to left for fa.
            return context.createConfigurationContext(config);
        }
        config.locale = locale;
        // Older versions have no createConfigurationContext, so the existing resources are updated
        // in place and the same context is returned.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context;
    }

    /**
     * Brings the activity's own resources to Language.code, for what reads them through the
     * activity rather than its base context.
     */
    public static void applyLanguage(Activity activity) {
        Locale locale = new Locale(Language.code);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);
        } else {
            config.locale = locale;
        }
        // This changes the activity's Resources object in place, so strings looked up through it
        // from now on use the new language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
