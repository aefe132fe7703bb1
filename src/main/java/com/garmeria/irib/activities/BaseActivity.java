/*
 * Base activity that subclasses such as SplashActivity extend: it passes each new base context
 * through LocaleHelper.wrap before attaching it, and calls LocaleHelper.applyLanguage after the
 * superclass onCreate.
 */
package com.garmeria.irib.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garmeria.irib.util.LocaleHelper;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLanguage(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
}
