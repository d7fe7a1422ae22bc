/*
 * Restores the saved focus distance: the stored value, 50 when unset, goes to the camera divided
 * by 10 (50 gives 5.0) and to the seek bar unchanged.
 */
package com.renbelia.resistorscanner;

final class FocusSettingsRunnable implements Runnable {
    private MainActivity activity;

    FocusSettingsRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.cameraController.setFocusDistance(activity.preferences.getInt("focus_distance", 50) / 10.0F);
        activity.focusSeekBar.setProgress(activity.preferences.getInt("focus_distance", 50));
    }
}
