package com.garmeria.irib;

import android.content.Context;
import android.content.res.Configuration;

import com.b.b_2;
import com.garmeria.irib.util.FontUtils;
import com.garmeria.irib.util.LocaleHelper;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        formUri = "http://203.0.113.10:5984/acra-newsapp/_design/acra-storage/_update/report",
        formUriBasicAuthLogin = "reporter",
        formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT)

public class MyApplication extends b_2 {

    @Override
    public void onCreate() {
        // The font is registered before the locale is applied and crash reporting starts, so later
        // UI already uses it.
        super.onCreate();
        FontUtils.setFont(getApplicationContext(), "SERIF", "fonts/bzar.ttf");
        LocaleHelper.setLocale(this);
        initAcra();
    }

    /**
     * An IllegalStateException from init is only printed, so startup continues without crash
     * reporting.
     */
    private void initAcra() {
        try {
            ACRA.init(this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A configuration change can reset the locale, so it is applied again here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.setLocale(this);
    }

    /**
     * The base context is wrapped with the chosen locale before anything reads resources from it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base));
    }
}
