/*
 * Marks the preview as ready on the activity and then posts the focus setup to the UI thread.
 */
package com.renbelia.resistorscanner;

import com.renbelia.resistorscanner.Camera.PreviewReadyListener;

/**
 * Allows Scan once the preview runs, and applies the stored focus distance to it.
 */
final class CameraReadyListener implements PreviewReadyListener {
    private MainActivity activity;

    CameraReadyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReady() {
        // This is set before the post, so a Scan tap can be accepted even before the focus
        // runnable has run.
        activity.previewReady = true;
        activity.runOnUiThread(new FocusSettingsRunnable(activity));
    }
}
