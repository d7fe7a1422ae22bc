/*
 * Runnable that hands one decoded bitmap to one BitmapListener; FrameDispatchListener posts one
 * per picture listener to the UI thread.
 */
package com.renbelia.resistorscanner.Camera;

import android.graphics.Bitmap;

import com.renbelia.resistorscanner.BitmapListener;

// Delivers a bitmap back to a listener
final class BitmapDeliveryRunnable implements Runnable {
    private FrameDispatchListener dispatcher;
    private BitmapListener listener;
    private Bitmap bitmap;

    BitmapDeliveryRunnable(FrameDispatchListener dispatcher, BitmapListener listener,
                           Bitmap bitmap) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // The bitmap is passed on as given, including null when the JPEG could not be decoded.
        this.listener.onFrame(this.bitmap);
    }
}
