/*
 * Runs the app under Robolectric as a device would start it, with DeviceShadows standing in for
 * the camera hardware and the JPEG encoder. start sets up the device, gets past the learn popup
 * and raises the preview surface. It then feeds each picture either as a taken photo or as preview
 * frames and reads the labels back once the main looper has run. screenshot layers the picture
 * under the drawn window.
 */
package com.renbelia.resistorscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.Camera.Camera1Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The app's start here (see README): MainActivity from the launcher entry, the host's part played
 * and no more. -Dpictures names the picture files, -Dmode is photo (Scan pressed, the picture
 * taken) or live (the picture as preview frames). Prints what each label shows and saves a
 * screenshot per picture under target/. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceShadows.PictureCamera.class, DeviceShadows.JpegYuvImage.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        String mode = System.getProperty("mode", "photo");
        // This must run before the activity is built, because onCreate chooses Camera1 from
        // SDK_INT.
        DeviceShadows.playOldPhone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs onCreate through onResume. With default preferences the learn popup is up, so
        // resumeCamera has not started the camera yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Backing out cancels the popup and reaches DialogCancelListener; idling the main looper
        // then runs what that listener posted.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The CameraPreview exists only once the camera has started, so the surface is raised
        // after the idle.
        DeviceShadows.showPreview(activity);
        if (mode.equals("live")) {
            activity.findViewById(R.id.liveButton).performClick();
        }

        for (String path : System.getProperty("pictures", "").split(",")) {
            File file = new File(path.trim());
            if (mode.equals("live")) {
                // Frames must have the preview size that PreviewFrameCallback reads, so the
                // picture is first scaled to that size.
                Camera camera = ((Camera1Controller) activity.cameraController).getCamera();
                Camera.Size size = camera.getParameters().getPreviewSize();
                BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
                frame.createGraphics().drawImage(ImageIO.read(file), 0, 0, size.width, size.height, null);
                // Three identical frames are sent so that the averaged live reading rests on more
                // than one frame.
                for (int i = 0; i < 3; i++) {
                    shadowOf(camera).invokePreviewCallback(DeviceShadows.nv21(frame));
                }
            } else {
                // PictureCamera hands these bytes to the app when takePicture is called.
                DeviceShadows.picture = Files.readAllBytes(file.toPath());
                activity.findViewById(R.id.scanButton).performClick();
            }
            // Runs anything the listeners posted before the labels are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(file.getName() + " (" + mode + "):");
            ViewGroup labels = activity.findViewById(R.id.labelLayout);
            for (int i = 0; i < labels.getChildCount(); i++) {
                System.out.println("  " + (shown(labels.getChildAt(i), R.id.ringsTextView) + " " + shown(labels.getChildAt(i), R.id.resValTextView)).trim());
            }
            // For example, cards/r1.jpg in photo mode is saved as target/r1-photo.png.
            screenshot(activity, file, new File("target", file.getName().replaceFirst("\\.[^.]*$", "") + "-" + mode + ".png"));
        }
    }

    // Hidden text counts as empty, so a label with ring names turned off prints only its value.
    private static String shown(View label, int id) {
        TextView text = label.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString().replace('\n', ' ') : "";
    }

    /**
     * Composes the screen as a device does: the camera's picture behind the window, seen where
     * the preview surface leaves the window clear.
     */
    private static void screenshot(MainActivity activity, File picture, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        org.robolectric.util.ReflectionHelpers.setField(((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0), "mDrawFinished", true);
        // The window is drawn into its own bitmap first. The picture is then drawn scaled into the
        // preview's rectangle, with the window on top, so the picture shows only through the
        // window's clear pixels.
        Bitmap window = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(window));
        Bitmap composed = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composed);
        View preview = ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        canvas.drawBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), null,
                new Rect(at[0], at[1], at[0] + preview.getWidth(), at[1] + preview.getHeight()), null);
        canvas.drawBitmap(window, 0, 0, null);
        FileOutputStream out = new FileOutputStream(file);
        composed.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  screenshot: " + file.getPath());
    }
}
