package com.fenbetra.promoters;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings the app reads from the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
