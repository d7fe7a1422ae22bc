package com.renbelia.resistorscanner.Camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renbelia.resistorscanner.BitmapListener;

// Decodes the JPEG bytes and sends them back to the listeners
final class JpegDecodeRunnable implements Runnable {
    private byte[] jpegBytes;
    private CaptureImageListener captureListener;
    JpegDecodeRunnable(CaptureImageListener captureListener, byte[] jpegBytes) {
        this.captureListener = captureListener;
        this.jpegBytes = jpegBytes;
    }

    @Override
    public final void run() {
        // Decoding happens on the UI thread and returns null for bytes that are not a valid image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        // Preview frames go only to the frame listeners. Still captures use the picture listeners.
        for (BitmapListener listener : this.captureListener.controller.frameListeners) {
            listener.onFrame(bitmap);
        }
    }
}
