/*
 * Handles a taken picture in photo mode: it is loaded, fully processed and shown, and only then is
 * the Scan lock released.
 */
package com.renbelia.resistorscanner;

import android.graphics.Bitmap;

/**
 * Reads every resistor in a taken picture and shows the result.
 */
final class PictureListener implements BitmapListener {
    private MainActivity activity;

    PictureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFrame(Bitmap bitmap) {
        activity.loadPicture(bitmap);
        activity.scanner.processCurrent();
        activity.showPhotoResult();
        // busy is cleared only after the result is on screen, so a second Scan waits for the first
        // to finish.
        activity.busy = false;
    }
}
