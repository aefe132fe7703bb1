/*
 * Settings screen that loads its preferences from R.xml.pref_main_page and reacts to changes while
 * it is resumed. A language change offers a restart through a Snackbar. A font size change
 * reapplies the app theme style to the hosting activity.
 */
package com.garmeria.irib.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.irib.R;
import com.garmeria.irib.activities.SplashActivity;
import com.garmeria.irib.util.AppSettings;

public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Root view returned by the support fragment, kept as the anchor for the restart Snackbar.
     */
    private View rootView;

    /**
     * Left empty because onCreate adds the preferences instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_main_page);
    }

    @Override
    public void onResume() {
        // The listener is registered only between onResume and onPause, so changes made while this
        // screen is not in the foreground are not handled here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                this);
        super.onResume();
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys come from string resources, so they must match the keys declared in the preference
        // XML.
        String keyLangSelect = getResources().getString(R.string.setting_language_select);
        String keyFontSize = getResources().getString(R.string.setting_font_size);

        if (key.equals(keyLangSelect)) {
            // Offer to restart the app so the new language takes effect
            Snackbar.make(rootView, R.string.restart_message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.do_it, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The restart schedules SplashActivity through AlarmManager about 100
                            // ms ahead and then finishes the current activity. FLAG_CANCEL_CURRENT
                            // discards any earlier pending intent with the same request code
                            // before this one is made.
                            Intent i = new Intent(getContext(), SplashActivity.class);
                            PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(),
                                    123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) getContext().getSystemService(
                                    Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                                    mPendingIntent);
                            getActivity().finish();
                        }
                    }).show();
        } else if (key.equals(keyFontSize)) {
            // Overlays the style from AppSettings.getAppTheme on the activity theme; passing true
            // lets its attributes replace values already set.
            getActivity().getTheme().applyStyle(AppSettings.getAppTheme(getContext()).getStyleId(),
                    true);
        }
    }
}
