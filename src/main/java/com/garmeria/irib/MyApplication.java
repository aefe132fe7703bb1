/*
 * Application class that sets up the process before any screen runs. onCreate replaces the serif
 * font with a bundled one, applies the locale from LocaleHelper and starts ACRA crash reporting.
 * The locale is also applied in attachBaseContext and again after each configuration change, so
 * resources resolve in the chosen language from the first lookup and stay that way.
 */
package com.garmeria.irib;

import android.content.Context;
import android.content.res.Configuration;

import com.orm.SugarApp;
import com.garmeria.irib.util.FontUtils;
import com.garmeria.irib.util.LocaleHelper;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

/**
 * ACRA's default settings: a toast on crash and JSON reports sent by HTTP PUT with basic
 * authentication. ACRA.init(this) uses these when no override property is set.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        formUri = "http://203.0.113.10:5984/acra-newsapp/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "reporter",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT)

public class MyApplication extends SugarApp {

    @Override
    public void onCreate() {
        // SugarApp's own startup must run before the font, locale and reporting setup.
        super.onCreate();
        FontUtils.setFont(getApplicationContext(), "SERIF", "fonts/bzar.ttf");
        LocaleHelper.setLocale(this);
        initAcra();
    }

    /**
     * The system property irib.acra.url, when set, replaces the formUri above. An exception from
     * init is only printed, so startup continues without crash reporting.
     */
    private void initAcra() {
        try {
            String formUri = System.getProperty("irib.acra.url");
            if (formUri != null) ACRA.init(this, new ConfigurationBuilder(this).setFormUri(formUri).build());
            else ACRA.init(this);
        } catch (IllegalStateException | ACRAConfigurationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.setLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the application uses it, so resources loaded later
        // already use the chosen locale.
        super.attachBaseContext(LocaleHelper.setLocale(base));
    }
}
