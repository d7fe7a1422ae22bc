/*
 * Drives the main activity under Robolectric through shadowed camera classes, mostly as an old
 * phone on the Camera1 path, and checks what the user sees. Each test starts the app through
 * DeviceShadows, feeds it a drawn resistor picture or NV21 preview frames, presses buttons and
 * reads the results back from the label layout and from the outline view's private fields by
 * reflection. The camera behaviour chosen through DeviceShadows must be set before the activity
 * starts, and the preview must be shown before scanning. A few tests take the Camera2 path instead
 * and check its texture listener and capture request.
 */
package com.renbelia.resistorscanner;

import static com.renbelia.resistorscanner.Scanner.eColors.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.Camera.Camera1Controller;
import com.renbelia.resistorscanner.Camera.CameraPreview;
import com.renbelia.resistorscanner.Scanner.eColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen, mostly on an old phone (the Camera1 path), its camera played by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.PictureCamera.class, DeviceShadows.JpegYuvImage.class, DeviceShadows.LooperCameraDevice.class})
public class MainScreenTest {
    // One 120 by 40 pixel resistor body inside every 320 by 240 picture used here.
    private static final Rect BODY = new Rect(100, 100, 220, 140);

    // The phone type is played before the activity is built, so the controller chosen at start is
    // the Camera1 one; showing the preview afterwards is what the scan and live tests depend on.
    private static MainActivity startWithPreview() {
        DeviceShadows.playOldPhone();
        MainActivity activity = DeviceShadows.startApp().get();
        DeviceShadows.showPreview(activity);
        return activity;
    }

    // The picture is set before the click because the scan button takes whatever
    // DeviceShadows.picture holds at that moment.
    private static void scan(MainActivity activity, int[] pixels) throws Exception {
        DeviceShadows.picture = DeviceShadows.png(DeviceShadows.image(pixels, 320, 240));
        activity.findViewById(R.id.scanButton).performClick();
    }

    /**
     * The texts of each label on screen, rings then value.
     */
    private static List<String> labels(MainActivity activity) {
        // One entry per child of the label layout, in layout order, each as ring text and value
        // text joined by a bar, for example "Yellow\nPurple\nRed\nGold|4.7 k Ohm".
        List<String> texts = new ArrayList<>();
        ViewGroup labelLayout = activity.findViewById(R.id.labelLayout);
        for (int i = 0; i < labelLayout.getChildCount(); i++) {
            View label = labelLayout.getChildAt(i);
            texts.add(((TextView) label.findViewById(R.id.ringsTextView)).getText() + "|"
                    + ((TextView) label.findViewById(R.id.resValTextView)).getText());
        }
        return texts;
    }

    private static List<Rect> outlines(MainActivity activity) {
        // The outline view keeps its boxes in a private array whose elements hold left, top, width
        // and height; a null array gives an empty list rather than an exception.
        Object[] rects = ReflectionHelpers.getField(activity.findViewById(R.id.resRectView), "rects");
        List<Rect> outlines = new ArrayList<>();
        for (int i = 0; rects != null && i < rects.length; i++) {
            int left = ReflectionHelpers.getField(rects[i], "left");
            int top = ReflectionHelpers.getField(rects[i], "top");
            // Width and height are turned into right and bottom so that callers can use Rect's
            // centre and contains helpers.
            outlines.add(new Rect(left, top, left + (int) ReflectionHelpers.getField(rects[i], "width"),
                    top + (int) ReflectionHelpers.getField(rects[i], "height")));
        }
        return outlines;
    }

    private static boolean previewShown(MainActivity activity) {
        // Only the Camera1 path puts a CameraPreview in the frame, so this is false on a new
        // phone.
        return ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0) instanceof CameraPreview;
    }

    /**
     * On a new phone (Camera2), a started camera waits for its texture.
     */
    private static boolean camera2Started(MainActivity activity) {
        // Throws ClassCastException if the frame's first child is not a TextureView, so only call
        // it on the Camera2 path.
        TextureView textureView = (TextureView) ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0);
        return textureView.getSurfaceTextureListener() != null;
    }

    @Test
    public void cameraStartsOnceGrantedAndThePopupIsCancelled() {
        // Permission is not granted at start, so setup both asks for CAMERA and shows the learn
        // popup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; the camera must still wait
        // while the popup is up.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertFalse(camera2Started(activity));
        popup.cancel();
        // The camera starts from work posted when the popup closes, so the main looper has to run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera2Started(activity));
    }

    @Test
    public void dontShowAgainIsStoredInvertedAndStartsTheCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The checkbox is the alert's custom view, reached through AlertDialog's private mAlert
        // field.
        Object alert = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mAlert");
        CheckBox dontShowAgain = ReflectionHelpers.getField(alert, "mView");
        dontShowAgain.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the check.
        assertFalse(activity.preferences.getBoolean("show_learn_popup", true));
        assertTrue(camera2Started(activity));
        // A second click turns the stored flag back to true, which shows the flag is written on
        // every change and not only once.
        dontShowAgain.performClick();
        assertTrue(activity.preferences.getBoolean("show_learn_popup", false));
    }

    @Test
    @Config(shadows = DeviceShadows.BusyCamera.class)
    public void anOldPhoneWhoseCameraIsHeldElsewhereShowsTheScreenWithoutAReading() {
        MainActivity activity = startWithPreview();
        // With the camera held elsewhere, scanning and focusing must not throw; the preview never
        // becomes ready and no label appears.
        activity.findViewById(R.id.scanButton).performClick();
        activity.cameraController.startFocus();
        assertFalse(activity.previewReady);
        assertTrue(labels(activity).isEmpty());
    }

    @Test
    @Config(shadows = DeviceShadows.BusyCameraManager.class)
    public void aNewPhoneWhoseCameraIsHeldElsewhereStillStopsIt() throws Exception {
        DeviceShadows.playNewPhone();
        MainActivity activity = DeviceShadows.startApp().get();
        DeviceShadows.showTexture(activity);
        // what onPause does, on a thread of its own, so that a stuck stop fails instead of hanging
        Thread stop = new Thread(activity.cameraController::stopPreview);
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void cameraStartsOnceHoweverOftenAskedAndStopsOnPause() {
        DeviceShadows.playOldPhone();
        ActivityController<MainActivity> controller = DeviceShadows.startApp();
        MainActivity activity = controller.get();
        assertTrue(previewShown(activity));
        Camera camera = ((Camera1Controller) activity.cameraController).getCamera();
        // Asking for the camera again while it runs keeps the same Camera object and does not add
        // a second preview view.
        activity.resumeCamera();
        assertSame(camera, ((Camera1Controller) activity.cameraController).getCamera());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildCount());

        // Pausing must release the camera, and resuming must open a new one that is not released.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertNotSame(camera, ((Camera1Controller) activity.cameraController).getCamera());
        assertFalse(shadowOf(((Camera1Controller) activity.cameraController).getCamera()).isReleased());
    }

    @Test
    public void scanOutlinesAndLabelsEachResistorInThePicture() throws Exception {
        MainActivity activity = startWithPreview();
        int[] pixels = ResistorPictures.pixels(320, 240, BODY, YELLOW, PURPLE, RED, GOLD);
        // A second resistor, below the first at rows 170 to 210, so the scan has to find both.
        ResistorPictures.paint(pixels, 320, new Rect(100, 170, 220, 210), BROWN, BLACK, ORANGE, GOLD);
        scan(activity, pixels);

        assertFalse(activity.busy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        List<String> labels = labels(activity);
        // The order of the labels is not fixed, so they are sorted before comparing; 4.7 k comes
        // from digits 4 and 7 times 100, and 10.0 k from 1 and 0 times 1000.
        labels.sort(null);
        assertEquals("[Brown\nBlack\nOrange\nGold|10.0 k Ohm, Yellow\nPurple\nRed\nGold|4.7 k Ohm]", labels.toString());
        View view = activity.findViewById(R.id.resRectView);
        // Outlines are in view pixels and the picture is 320 by 240, so picture coordinates are
        // scaled by these factors and the 2 pixel tolerance is scaled with them.
        float scaleX = view.getWidth() / 320f;
        float scaleY = view.getHeight() / 240f;
        List<Rect> outlines = outlines(activity);
        // Sorting by top puts the outline of BODY first, since it sits above the second resistor.
        outlines.sort((one, other) -> one.top - other.top);
        assertEquals(2, outlines.size());
        Rect outline = outlines.get(0);
        assertTrue(outline.toString(), Math.abs(outline.left - BODY.left * scaleX) <= 2 * scaleX
                && Math.abs(outline.bottom - BODY.bottom * scaleY) <= 2 * scaleY);
    }

    @Test
    public void flipReadsThePictureTurnedRound() throws Exception {
        MainActivity activity = startWithPreview();
        scan(activity, ResistorPictures.pixels(320, 240, BODY, BROWN, BLACK, RED, BROWN));
        assertEquals("Brown\nBlack\nRed\nBrown|1.0 k Ohm", labels(activity).get(0));
        // Flipping reads the bands in reverse, Brown Red Black Brown, which is digits 1 and 2
        // times 1, so 12.0 Ohm.
        activity.findViewById(R.id.flipButton).performClick();
        assertEquals("Brown\nRed\nBlack\nBrown|12.0 Ohm", labels(activity).get(0));
    }

    @Test
    public void liveModeLabelsTheCentreWithTheReadingOfMostFrames() {
        MainActivity activity = startWithPreview();
        Camera camera = ((Camera1Controller) activity.cameraController).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The body is centred on the preview size the camera reports, whatever that size is.
        Rect body = new Rect(size.width / 2 - 60, size.height / 2 - 20, size.width / 2 + 60, size.height / 2 + 20);
        eColors[][] frames = {{YELLOW, PURPLE, RED, GOLD}, {BROWN, BLACK, RED, GOLD}, {YELLOW, PURPLE, RED, GOLD}};

        // Before live mode is switched on, preview frames give no labels.
        shadowOf(camera).invokePreviewCallback(frame(size, body, frames[0]));
        assertTrue(labels(activity).isEmpty());
        activity.findViewById(R.id.liveButton).performClick();
        // Two of the three frames read 4.7 k, so the single label shows the majority and not the
        // last or middle frame.
        for (eColors[] bands : frames) {
            shadowOf(camera).invokePreviewCallback(frame(size, body, bands));
        }
        assertEquals("[Yellow\nPurple\nRed\nGold|4.7 k Ohm]", labels(activity).toString());
        View view = activity.findViewById(R.id.resRectView);
        Rect centre = outlines(activity).get(0);
        // The live outline must be centred in the view to within 2 pixels.
        assertEquals(view.getWidth() / 2, centre.centerX(), 2);
        assertEquals(view.getHeight() / 2, centre.centerY(), 2);
    }

    private static byte[] frame(Camera.Size size, Rect body, eColors... bands) {
        // Frames go to the preview callback as NV21 bytes, the default Camera1 preview format,
        // converted from the drawn pixels.
        return DeviceShadows.nv21(DeviceShadows.image(ResistorPictures.pixels(size.width, size.height, body, bands), size.width, size.height));
    }

    @Test
    public void manualBandPickChangesTheValue() throws Exception {
        MainActivity activity = startWithPreview();
        scan(activity, ResistorPictures.pixels(320, 240, BODY, YELLOW, PURPLE, RED, GOLD));
        activity.findViewById(R.id.manualButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resManual).getVisibility());

        // Picking ring 3 and then the fourth colour button makes the third band Orange, so the
        // value becomes 4 and 7 times 1000, 47.0 k Ohm.
        activity.findViewById(R.id.imageViewRing3).performClick();
        activity.findViewById(R.id.imageButtonCol4).performClick();
        assertEquals("[Yellow\nPurple\nOrange\nGold|47.0 k Ohm]", labels(activity).toString());
    }

    @Test
    public void touchOnThePreviewShowsTheFocusBoxForASecond() {
        MainActivity activity = startWithPreview();
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A touch at (150, 200) gives a focus box reaching 100 pixels each way, from (50, 100) to
        // (250, 300).
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 200, 0));
        View drawingView = activity.findViewById(R.id.drawingView);
        assertTrue(ReflectionHelpers.<Boolean>getField(drawingView, "drawFocus"));
        assertEquals(new Rect(50, 100, 250, 300), ReflectionHelpers.getField(drawingView, "focusRect"));
        // After one second on the main looper the box is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(ReflectionHelpers.<Boolean>getField(drawingView, "drawFocus"));

        // A touch near the corner must still give a focus area inside the camera's -1000 to 1000
        // range on both axes, so the area is clamped and not merely shifted.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Rect area = ((Camera1Controller) activity.cameraController).getCamera().getParameters().getFocusAreas().get(0).rect;
        assertTrue(area.toString(), new Rect(-1000, -1000, 1000, 1000).contains(area));
    }

    @Test
    public void touchOnANewPhonesPreviewTriggersFocusOnce() {
        DeviceShadows.playNewPhone();
        MainActivity activity = DeviceShadows.startApp().get();
        DeviceShadows.showTexture(activity);
        View textureView = ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        textureView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The same tap also shows the focus box on the Camera2 path.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity.findViewById(R.id.drawingView), "drawFocus"));

        // Moving the seek bar rebuilds the preview request, and it must then carry an idle AF
        // trigger, so the trigger from the tap is sent once and not repeated.
        activity.focusSeekBar.setProgress(30);
        CaptureRequest preview = ReflectionHelpers.getField(activity.cameraController, "previewRequest");
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void focusDistanceIsStoredAndComesBackOnTheNextStart() {
        MainActivity activity = startWithPreview();
        activity.focusSeekBar.setProgress(70);
        // The default passed to getInt differs from 70, so the check passes only if the value was
        // written.
        assertEquals(70, activity.preferences.getInt("focus_distance", 50));

        // A second activity in the same test reads the stored distance back into its seek bar.
        MainActivity next = startWithPreview();
        assertEquals(70, next.focusSeekBar.getProgress());
    }
}
