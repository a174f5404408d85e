/*
 * Builds the preference screen from the XML resource. Two boolean intent extras, both false when
 * absent, pick the orange theme and decide whether the visualizer switch can be toggled.
 */
package com.raltetix.android.subwooferbassadfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences MainActivity reads. The visualizer is for premium users only.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate builds the window, or it would not take
        // effect.
        if (getIntent().getBooleanExtra("isOrangeEnabled", false))
            setTheme(R.style.AppThemeOrange);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("visualizer_switch").setEnabled(getIntent().getBooleanExtra("isPremium", false));
    }
}
