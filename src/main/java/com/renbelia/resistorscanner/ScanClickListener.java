/*
 * Starts a scan in photo mode by setting busy and asking the controller to focus.
 */
package com.renbelia.resistorscanner;

import android.view.View;

/**
 * Takes a picture; PictureListener clears busy once it is read.
 */
final class ScanClickListener implements View.OnClickListener {
    private MainActivity activity;

    ScanClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Taps are ignored until the preview is ready, and again while an earlier scan is still in
        // progress.
        if (!activity.previewReady || activity.busy) {
            return;
        }
        activity.busy = true;
        activity.cameraController.startFocus();
    }
}
