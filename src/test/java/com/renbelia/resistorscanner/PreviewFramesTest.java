/*
 * Sends a plain orange NV21 frame through a Camera1 controller's preview callback, before and
 * after a reopen, and checks that a bitmap of the preview size and about that colour reaches the
 * registered listener both times.
 */
package com.renbelia.resistorscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.renbelia.resistorscanner.Camera.Camera1Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadows.JpegYuvImage.class)
public class PreviewFramesTest {

    private static byte[] orangeFrame(Camera.Size size) {
        int[] pixels = new int[size.width * size.height];
        // One flat colour lets any pixel be checked after the YUV round trip.
        Arrays.fill(pixels, Color.rgb(255, 128, 0));
        return DeviceShadows.nv21(DeviceShadows.image(pixels, size.width, size.height));
    }

    @Test
    public void camera1PreviewFramesReachTheFrameListenersAfterOpenAndReopen() {
        DeviceShadows.playOldPhone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second controller, made directly over the activity, so the test holds its camera and
        // listener itself.
        Camera1Controller controller = new Camera1Controller(activity);
        List<Bitmap> frames = new ArrayList<>();
        // The listener passed here is the one that must collect both frames below.
        controller.removeBitmapListener(frames::add);

        shadowOf(controller.getCamera()).invokePreviewCallback(orangeFrame(controller.getPreviewSize()));
        // The listener has to survive the reopen, as the second frame is also expected to reach
        // it.
        controller.reopen();
        shadowOf(controller.getCamera()).invokePreviewCallback(orangeFrame(controller.getPreviewSize()));

        assertEquals(2, frames.size());
        for (Bitmap frame : frames) {
            assertEquals(controller.getPreviewSize().width, frame.getWidth());
            assertEquals(controller.getPreviewSize().height, frame.getHeight());
            int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
            // NV21 conversion loses some precision, so each channel may be up to 10 away from the
            // orange it started as.
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 255) < 10
                    && Math.abs(Color.green(pixel) - 128) < 10 && Color.blue(pixel) < 10);
        }
    }
}
