/*
 * Reads the next image's first plane into a byte array and decodes it with BitmapFactory on the
 * reader's callback thread. It then closes the image and posts one BitmapDeliveryRunnable per
 * picture listener to the activity's UI thread. All listeners receive the same Bitmap instance.
 */
package com.renbelia.resistorscanner.Camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;

import com.renbelia.resistorscanner.BitmapListener;

import java.nio.ByteBuffer;

// Listener for the still captures' JPEG reader: decodes each picture for the picture listeners
final class FrameDispatchListener implements ImageReader.OnImageAvailableListener {
    private CameraController controller;

    FrameDispatchListener(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        final Image image = imageReader.acquireNextImage();
        if (image != null) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // The array is sized by the buffer's capacity, so the whole plane buffer is copied in
            // one get.
            byte[] bytes = new byte[buffer.capacity()];
            buffer.get(bytes, 0, bytes.length);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The image is closed only after its bytes are copied, which frees it for reuse by the
            // reader.
            image.close();

            // pictureListeners is iterated on this thread, and each posted runnable calls its own
            // listener later on the UI thread.
            for (BitmapListener listener : this.controller.pictureListeners) {
                this.controller.activity.runOnUiThread(new BitmapDeliveryRunnable(this, listener, bitmap));
            }
        }
    }
}
