/*
 * Saves the learn-popup checkbox and then resumes the camera on the UI thread. The stored flag is
 * the inverse of the checkbox: checking it stores false for "show_learn_popup".
 */
package com.renbelia.resistorscanner;

import android.widget.CompoundButton;

final class LearnPopupToggleListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;
    LearnPopupToggleListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // apply() writes to disk in the background, but the in-memory preferences see the new
        // value at once.
        activity.preferences.edit().putBoolean("show_learn_popup", !isChecked).apply();
        activity.runOnUiThread(new LearnPopupRefreshRunnable(this));
    }
}
