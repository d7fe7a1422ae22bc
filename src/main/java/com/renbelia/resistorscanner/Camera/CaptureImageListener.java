package com.renbelia.resistorscanner.Camera;

import android.media.Image;
import android.media.ImageReader;

// Listens for preview frames, turns them into JPEG bytes and passes them on to the UI thread
final class CaptureImageListener implements ImageReader.OnImageAvailableListener {
    final CameraController controller;

    CaptureImageListener(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireNextImage();
        // While previewFramesEnabled is off, frames are dropped. They are still closed so the
        // reader does not run out of images.
        if (this.controller.previewFramesEnabled) {
            if (image != null) {
                // The bytes are taken before close, since the image's planes cannot be read
                // afterwards.
                byte[] bytes = CameraController.imageToJpeg(image);
                image.close();
                this.controller.activity.runOnUiThread(new JpegDecodeRunnable(this, bytes));
            }
        }
        else {
            if (image != null)
                image.close();
        }
    }
}
