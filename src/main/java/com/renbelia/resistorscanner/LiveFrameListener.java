/*
 * Feeds preview frames to the live reading: each frame is loaded, processed in live mode and shown
 * with the averaged result.
 */
package com.renbelia.resistorscanner;

import android.graphics.Bitmap;

/**
 * Reads the centre of each preview frame while live mode is on.
 */
final class LiveFrameListener implements BitmapListener {
    private MainActivity activity;

    LiveFrameListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFrame(Bitmap bitmap) {
        // Frames arrive in every mode, and any frame that comes while mode is not 1 is dropped
        // here.
        if (activity.mode != 1) {
            return;
        }
        activity.loadPicture(bitmap);
        activity.scanner.processCurrentLive();
        activity.showLiveResult();
    }
}
