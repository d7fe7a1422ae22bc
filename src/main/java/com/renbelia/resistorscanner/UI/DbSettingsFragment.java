/*
 * Activity whose screen is built entirely from the preference entries declared in
 * R.xml.db_pref_screen, with no other behaviour of its own.
 */
package com.renbelia.resistorscanner.UI;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.mhdev.resistorscanner.R;

public class DbSettingsFragment extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.db_pref_screen);
    }
}
