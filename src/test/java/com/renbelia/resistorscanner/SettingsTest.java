/*
 * Checks the keys each settings screen lists and that stored settings reach the camera parameters,
 * the scanner and the labels once the main activity pauses and resumes. Values are written
 * straight into the default shared preferences as strings, the way the preference screens store
 * them, and the activity re-reads them in onResume; the preview is shown again before any scan.
 * The Camera2 zoom crop and fields left empty or unparsable are checked as well.
 */
package com.renbelia.resistorscanner;

import static com.renbelia.resistorscanner.Scanner.eColors.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.Camera.Camera1Controller;
import com.renbelia.resistorscanner.Scanner.eColTend;
import com.renbelia.resistorscanner.Scanner.eColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both settings screens, and their values reaching the camera and scanner when the main screen
 * resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.PictureCamera.class, DeviceShadows.JpegYuvImage.class, DeviceShadows.LooperCameraDevice.class})
public class SettingsTest {
    private static final Rect BODY = new Rect(100, 100, 220, 140);

    // Opens the screen behind a menu item from the intent it started and returns the keys of its
    // top-level preferences in the order shown.
    private static List<String> keys(MainActivity activity, int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent started = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(PreferenceActivity.class), started).setup().get();
        PreferenceScreen preferences = screen.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < preferences.getPreferenceCount(); i++) {
            keys.add(preferences.getPreference(i).getKey());
        }
        return keys;
    }

    /**
     * Stores the values as the settings screens do, then lets the main screen resume.
     */
    private static MainActivity resumeWith(ActivityController<MainActivity> controller, String... keysAndValues) {
        // Every value is stored as a string, and commit writes synchronously so the resume below
        // reads it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
        // Pausing and resuming releases the camera and opens it again, so the preview has to be
        // shown once more before scanning.
        controller.pause().resume();
        DeviceShadows.showPreview(controller.get());
        return controller.get();
    }

    private static ViewGroup scan(MainActivity activity, eColors... bands) throws Exception {
        // The picture is set before the click because the scan button takes whatever
        // DeviceShadows.picture holds at that moment.
        DeviceShadows.picture = DeviceShadows.png(DeviceShadows.image(ResistorPictures.pixels(320, 240, BODY, bands), 320, 240));
        activity.findViewById(R.id.scanButton).performClick();
        return activity.findViewById(R.id.labelLayout);
    }

    private static String value(ViewGroup labels) {
        // Value text of the first label; fails if the scan made no label.
        return ((TextView) labels.getChildAt(0).findViewById(R.id.resValTextView)).getText().toString();
    }

    @Test
    public void eachScreenListsItsEntries() throws Exception {
        MainActivity activity = DeviceShadows.startApp().get();
        assertEquals(Arrays.asList("flash_mode", "focus_mode", "white_balance", "exposure_compensation", "resolution",
                "camera_zoom", "ring_count", "show_ring_names", "picture_zoom", "brightness", "contrast"),
                keys(activity, R.id.action_settings));
        List<String> detection = new ArrayList<>(Arrays.asList("new_size_width", "scale_factor", "cascade_size_w",
                "cascade_size_h", "cascade_min_neighbors", "crop_res_min_bg_pc", "crop_res_max_dist_to_bg", "find_res_margin",
                "find_res_sensitivity", "find_res_hor_crop_sensitivity", "live_rect_width", "live_rect_height"));
        // One colour-tendency key per eColTend entry before TOTAL, in enum order, after the fixed
        // keys.
        for (int i = 0; i < eColTend.TOTAL.getValue(); i++) {
            detection.add("col_tend_" + eColTend.values()[i].name());
        }
        assertEquals(detection, keys(activity, R.id.action_detection_settings));
    }

    @Test
    public void settingsReachTheCameraScannerAndLabels() throws Exception {
        DeviceShadows.playOldPhone();
        ActivityController<MainActivity> controller = DeviceShadows.startApp();
        // This flag is a boolean, so it is written on its own, as resumeWith stores only strings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_ring_names", false).commit();
        MainActivity activity = resumeWith(controller, "flash_mode", "1", "focus_mode", "2", "white_balance", "5",
                "exposure_compensation", "2", "camera_zoom", "3", "ring_count", "5", "brightness", "20");

        Camera.Parameters parameters = ((Camera1Controller) activity.cameraController).getCamera().getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, parameters.getFocusMode());
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, parameters.getWhiteBalance());
        assertEquals(2, parameters.getExposureCompensation());
        assertEquals(3, parameters.getZoom());
        // ring_count 5 also sets the manual picker's band count.
        assertEquals(5, (int) ReflectionHelpers.getField(activity.findViewById(R.id.resManual), "bandCount"));

        ViewGroup labels = scan(activity, BROWN, BLACK, BLACK, RED, BROWN);
        // Five rings read digits 1, 0 and 0 times 100, so 10.0 k, and with show_ring_names off the
        // ring text is hidden.
        assertEquals("10.0 k Ohm", value(labels));
        assertEquals(View.INVISIBLE, labels.getChildAt(0).findViewById(R.id.ringsTextView).getVisibility());
        Bitmap shown = activity.scanner.getProcessedBitmap();
        // Brightness 20 raises the body's BEIGE (225, 200, 150) to (245, 220, 170); OR-ing in
        // 0xFF000000 forces full alpha so only the colour is compared.
        assertEquals(Color.rgb(245, 220, 170), shown.getPixel(BODY.left + 5, BODY.top + 5) | 0xFF000000);
    }

    @Test
    public void cameraZoomNearTheMaximumCropsTheMiddleOfANewPhonesSensor() {
        DeviceShadows.playNewPhone();
        ActivityController<MainActivity> controller = DeviceShadows.startApp();
        DeviceShadows.showTexture(controller.get());
        // A zoom near the top of the range must still give a crop that is not empty.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("camera_zoom", "78").commit();
        controller.pause().resume();
        // The new phone's camera setup runs on a looper, which must be idled before the preview
        // request can be read.
        DeviceShadows.idleCamera(controller.get());

        CaptureRequest preview = ReflectionHelpers.getField(controller.get().cameraController, "previewRequest");
        Rect crop = preview.get(CaptureRequest.SCALER_CROP_REGION);
        // However far the crop shrinks, its centre must stay at the point checked here.
        assertTrue(crop.toString(), !crop.isEmpty() && crop.centerX() == 2000 && crop.centerY() == 1500);
    }

    @Test
    public void detectionSettingsReachTheScanner() throws Exception {
        DeviceShadows.playOldPhone();
        ActivityController<MainActivity> controller = DeviceShadows.startApp();
        // With the red and orange tendency raised, Brown Black Orange Gold reads 1.0 k, the third
        // band taken as red, that is 1 and 0 times 100.
        MainActivity activity = resumeWith(controller, "col_tend_RED_ORANGE", "20", "live_rect_width", "100", "live_rect_height", "30");
        assertEquals("1.0 k Ohm", value(scan(activity, BROWN, BLACK, ORANGE, GOLD)));

        activity.findViewById(R.id.liveButton).performClick();
        Camera camera = ((Camera1Controller) activity.cameraController).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A zero-filled pixel array makes a frame with no resistor in it, so the outline shown has
        // the live rectangle's size.
        shadowOf(camera).invokePreviewCallback(DeviceShadows.nv21(DeviceShadows.image(new int[size.width * size.height], size.width, size.height)));
        Object[] rects = ReflectionHelpers.getField(activity.findViewById(R.id.resRectView), "rects");
        View view = activity.findViewById(R.id.resRectView);
        // The live rectangle is 100 by 30 in preview pixels and is scaled to the view's size,
        // checked to within a pixel.
        assertEquals(100f * view.getWidth() / size.width, (int) ReflectionHelpers.getField(rects[0], "width"), 1);
        assertEquals(30f * view.getHeight() / size.height, (int) ReflectionHelpers.getField(rects[0], "height"), 1);

        // After pressing the photo button, a scan with a minimum neighbour count this high must
        // give no labels at all.
        activity = resumeWith(controller, "cascade_min_neighbors", "1000");
        activity.findViewById(R.id.photoButton).performClick();
        assertEquals(0, scan(activity, BROWN, BLACK, RED, GOLD).getChildCount());
    }

    @Test
    public void anEmptiedFieldTakesItsDefault() throws Exception {
        DeviceShadows.playOldPhone();
        // An empty field and a lone dot cannot be read as numbers; the scan must still give the
        // right value, so both fall back to their defaults.
        MainActivity activity = resumeWith(DeviceShadows.startApp(), "cascade_min_neighbors", "", "scale_factor", ".");
        assertEquals("4.7 k Ohm", value(scan(activity, YELLOW, PURPLE, RED, GOLD)));
    }
}
