/*
 * Turns each raw preview frame into a Bitmap and fans it out to the controller's frame listeners.
 * The preview size is read from the controller on every frame, and the NV21 bytes are compressed
 * to JPEG over the whole frame at quality 100. The JPEG is then decoded back, and the same Bitmap
 * goes to each listener in turn on the callback's thread.
 */
package com.renbelia.resistorscanner.Camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.renbelia.resistorscanner.BitmapListener;

import java.io.ByteArrayOutputStream;

/**
 * Turns each NV21 preview frame into a Bitmap, through JPEG as CameraController.imageToJpeg does,
 * and hands it to the frame listeners.
 */
final class PreviewFrameCallback implements android.hardware.Camera.PreviewCallback {
    private Camera1Controller controller;

    PreviewFrameCallback(Camera1Controller controller) {
        this.controller = controller;
    }

    @Override
    public final void onPreviewFrame(byte[] bytes, android.hardware.Camera camera) {
        // The width and height must match the frame the camera sends, so they are fetched per
        // frame rather than cached at construction.
        android.hardware.Camera.Size size = this.controller.getPreviewSize();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new YuvImage(bytes, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
        Bitmap bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
        // Every listener receives the same Bitmap instance, so a listener that draws into it
        // changes what the later ones see.
        for (BitmapListener listener : this.controller.frameListeners) {
            listener.onFrame(bitmap);
        }
    }
}
