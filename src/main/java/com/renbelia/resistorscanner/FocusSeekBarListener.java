/*
 * Handles each focus seek bar change, whether it comes from the user or from code, by saving the
 * value and then passing it on to the controller.
 */
package com.renbelia.resistorscanner;

import android.widget.SeekBar;

/**
 * Stores the focus distance and hands it to the camera, scaled by 1/10 as FocusSettingsRunnable
 * does.
 */
final class FocusSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private MainActivity activity;

    FocusSeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Saved as an int under focus_distance on every change, because fromUser is not checked.
        activity.preferences.edit().putInt("focus_distance", progress).apply();
        // For example, progress 25 becomes a focus distance of 2.5 for the controller.
        activity.cameraController.setFocusDistance(progress / 10.0F);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
