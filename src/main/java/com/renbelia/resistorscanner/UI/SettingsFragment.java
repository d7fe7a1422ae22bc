package com.renbelia.resistorscanner.UI;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.mhdev.resistorscanner.R;

/**
 * Runs as a PreferenceActivity, not a fragment. It shows the preferences in pref_screen.
 */
public class SettingsFragment extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_screen);
    }

}
