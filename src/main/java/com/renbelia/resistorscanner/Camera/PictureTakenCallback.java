/*
 * Receives the JPEG bytes of a taken picture, decodes them once and hands the same Bitmap to each
 * picture listener of the controller.
 */
package com.renbelia.resistorscanner.Camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renbelia.resistorscanner.BitmapListener;

final class PictureTakenCallback implements android.hardware.Camera.PictureCallback {
    private Camera1Controller controller;

    PictureTakenCallback(Camera1Controller controller) {
        this.controller = controller;
    }

    @Override
    public final void onPictureTaken(byte[] bytes, android.hardware.Camera camera) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        for (BitmapListener listener : this.controller.pictureListeners) {
            listener.onFrame(bitmap);
        }

        // The bitmap is recycled right after the last listener returns, so listeners must finish
        // with it inside onFrame or copy it.
        bitmap.recycle();
    }
}
