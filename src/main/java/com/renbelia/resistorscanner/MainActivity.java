/*
 * Runs the scanner screen. onCreate builds the scanner and picks a Camera2 or Camera1 controller
 * by SDK level. resumeCamera applies the stored settings and starts that controller on every
 * resume or permission result. Pictures and frames arrive through the listener classes, which call
 * loadPicture, a scanner process method and then showPhotoResult or showLiveResult; those fill the
 * shared rectangle view and label layout. The package-visible fields are the state those listeners
 * share, and onPause releases the camera so the next resumeCamera starts it again.
 */
package com.renbelia.resistorscanner;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.Camera.AbstractCameraControl;
import com.renbelia.resistorscanner.Camera.AutoFitTextureView;
import com.renbelia.resistorscanner.Camera.Camera1Controller;
import com.renbelia.resistorscanner.Camera.CameraController;
import com.renbelia.resistorscanner.Camera.CameraPreview;
import com.renbelia.resistorscanner.Camera.DrawingView;
import com.renbelia.resistorscanner.Scanner.ResistorScannerSettings;
import com.renbelia.resistorscanner.Scanner.ResistorScannerWrapper;
import com.renbelia.resistorscanner.Scanner.eColTend;
import com.renbelia.resistorscanner.UI.DbSettingsFragment;
import com.renbelia.resistorscanner.UI.ResInfoView;
import com.renbelia.resistorscanner.UI.ResManual;
import com.renbelia.resistorscanner.UI.ResRectView;
import com.renbelia.resistorscanner.UI.SettingsActivity;
import com.renbelia.resistorscanner.UI.SettingsFragment;
import com.renbelia.resistorscanner.UI.VerticalSeekBar;

import org.opencv.core.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Camera screen with three modes: 0 photo (Scan takes a picture and reads every resistor in it),
 * 1 live (each preview frame is read in a fixed centre rectangle) and 2 manual (the bands are
 * picked by hand).
 */
public class MainActivity extends AppCompatActivity {
    static {
        // Both libraries load once, when the class is first used, so they are in place before
        // onCreate builds the scanner.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        System.loadLibrary("resistorscanner");
    }

    AbstractCameraControl cameraController;
    SharedPreferences preferences;
    VerticalSeekBar focusSeekBar;
    boolean busy = false;
    boolean previewReady = false;
    int mode = 0;
    ResistorScannerWrapper scanner;

    /**
     * Stays true from resumeCamera's start until onPause. It stops a second resumeCamera call
     * (onResume and a permission result can both make one) from starting the camera twice.
     */
    private boolean cameraRunning = false;
    /**
     * The band count from the ring_count preference, kept so that it can seed the manual panel
     * when mode 2 is picked.
     */
    private int ringCount = 4;
    private Camera1Controller camera1Controller;
    /**
     * Stays null when the learn popup was turned off before onCreate; resumeCamera then never
     * waits for it.
     */
    private AlertDialog learnPopup;
    /**
     * A single instance is registered on whichever preview reports readiness, so both camera paths
     * set previewReady the same way.
     */
    private final CameraReadyListener readyListener = new CameraReadyListener(this);

    private FrameLayout previewFrame;
    private DrawingView drawingView;
    private ImageView imageView;
    private ResRectView resRectView;
    private RelativeLayout labelLayout;
    private ResManual resManual;
    private View scanButton;
    private View flipButton;

    /**
     * Any mode change first drops the last result (picture, outlines, labels) and only then shows
     * the controls for the new mode.
     */
    void selectMode(int mode) {
        this.mode = mode;
        this.imageView.setVisibility(View.GONE);
        this.resRectView.clear();
        this.labelLayout.removeAllViews();
        this.scanButton.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        this.flipButton.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        this.resManual.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        // The manual panel starts from the bands the scanner read last, so picking mode 2 after a
        // scan lets the user correct that reading.
        if (mode == 2) {
            this.resManual.setBandCount(this.ringCount);
            this.resManual.setBands(this.scanner.getCurrentRings());
        }
    }

    /**
     * Starts the camera with the current settings, unless it runs already, the CAMERA permission
     * is missing or the learn popup is still up and wanted.
     */
    void resumeCamera() {
        // The popup test keeps the camera off while the learn text is on screen. Once
        // show_learn_popup reads false, the camera starts even with the popup still up.
        if (this.cameraRunning
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || this.learnPopup != null && this.learnPopup.isShowing() && this.preferences.getBoolean("show_learn_popup", true)) {
            return;
        }
        // Set before the camera work, so that onPause knows there is a camera to stop and release.
        this.cameraRunning = true;
        // Camera1 reopens its camera here because onPause released it; the Camera2 controller
        // takes no step at this point.
        if (this.camera1Controller != null) {
            this.camera1Controller.reopen();
        }
        // Settings go to the controller before startPreview, so the first frames already use them.
        // The scanner options are also reset from the preferences on every start.
        applySettings();
        if (this.camera1Controller != null) {
            // Camera1 needs a new preview on the reopened camera.
            CameraPreview preview = new CameraPreview(this, this.camera1Controller.getCamera());
            preview.setDrawingView(this.drawingView);
            preview.addReadyListener(this.readyListener);
            this.previewFrame.removeAllViews();
            this.previewFrame.addView(preview);
            this.camera1Controller.setAutoExposure(true);
        }
        this.cameraController.startPreview();
    }

    /**
     * Called by ResManual with the band slot and its new eColors value.
     */
    public void onManualBandChanged(int index, int value) {
        // Only resistor 0 is edited, because manual mode holds a single reading; its label is
        // placed at the top left corner (0, 0).
        this.scanner.overrideRing(0, index, value);
        // The value is recomputed from the edited rings alone; no picture is read again.
        this.scanner.processRings();
        this.labelLayout.removeAllViews();
        showLabel(this.scanner.getRingsStrings()[0], this.scanner.getResistancesString()[0], 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.focusSeekBar = findViewById(R.id.focusSeekBar);
        this.previewFrame = findViewById(R.id.previewFrame);
        this.drawingView = findViewById(R.id.drawingView);
        this.imageView = findViewById(R.id.imageView);
        this.resRectView = findViewById(R.id.resRectView);
        this.labelLayout = findViewById(R.id.labelLayout);
        this.resManual = findViewById(R.id.resManual);
        this.scanButton = findViewById(R.id.scanButton);
        this.flipButton = findViewById(R.id.flipButton);

        this.scanner = new ResistorScannerWrapper(5, 6);
        this.scanner.loadCascade(copyCascade());

        findViewById(R.id.photoButton).setOnClickListener(new ModeClickListener(this, 0));
        findViewById(R.id.liveButton).setOnClickListener(new ModeClickListener(this, 1));
        findViewById(R.id.manualButton).setOnClickListener(new ModeClickListener(this, 2));
        this.scanButton.setOnClickListener(new ScanClickListener(this));
        this.flipButton.setOnClickListener(new FlipClickListener(this));
        this.focusSeekBar.setOnSeekBarChangeListener(new FocusSeekBarListener(this));
        this.resManual.setMainActivity(this);

        // On Lollipop (API 21) and later, the Camera2 controller renders into a texture view that
        // is added here. Older devices get Camera1Controller, whose preview view is made in
        // resumeCamera once the camera is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AutoFitTextureView textureView = new AutoFitTextureView(this);
            this.previewFrame.addView(textureView);
            CameraController controller = new CameraController(this, textureView);
            textureView.setFocusListener(controller);
            textureView.setDrawingView(this.drawingView);
            controller.addReadyListener(this.readyListener);
            this.cameraController = controller;
        } else {
            this.camera1Controller = new Camera1Controller(this);
            this.cameraController = this.camera1Controller;
        }
        this.cameraController.addBitmapListener(new PictureListener(this));
        this.cameraController.removeBitmapListener(new LiveFrameListener(this));

        // The answer arrives in onRequestPermissionsResult, which calls resumeCamera again; until
        // then resumeCamera returns early.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
        // The popup is built only while show_learn_popup is true. Because resumeCamera refuses to
        // start while it shows, cancelling it through DialogCancelListener is what lets the camera
        // start.
        if (this.preferences.getBoolean("show_learn_popup", true)) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(R.string.dont_show_again);
            checkBox.setOnCheckedChangeListener(new LearnPopupToggleListener(this));
            this.learnPopup = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.learn_text)
                    .setView(checkBox)
                    .setOnCancelListener(new DialogCancelListener(this))
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a running camera is stopped, so a pause that comes before the camera ever started
        // (no permission, or the popup still up) leaves the controller alone.
        if (this.cameraRunning) {
            this.cameraRunning = false;
            // Cleared together with cameraRunning, so Scan taps are ignored until the preview
            // reports ready again.
            this.previewReady = false;
            // Each controller implements only its own one of these.
            this.cameraController.stopPreview();
            this.cameraController.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This is called whatever the user chose; resumeCamera checks the permission itself, so a
        // denial leaves the camera off.
        resumeCamera();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsFragment.class));
                return true;
            case R.id.action_detection_settings:
                startActivity(new Intent(this, DbSettingsFragment.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a picture or frame into the scanner, sized to it, with the picture adjustments.
     */
    void loadPicture(Bitmap bitmap) {
        // Buffers are rebuilt only when the size changes. Live frames of one preview size reuse
        // them, while a photo of another size taken after them makes initImgs run once.
        if (this.scanner.getImgWidth() != bitmap.getWidth() || this.scanner.getImgHeight() != bitmap.getHeight()) {
            // flipCurrent needs the buffers that initImgs makes
            this.scanner.initImgs(bitmap.getWidth(), bitmap.getHeight());
        }
        this.scanner.setCurrent(bitmap);
        this.scanner.adjustCurrent();
    }

    /**
     * Shows the processed picture, outlines every resistor found and labels each valid one.
     */
    void showPhotoResult() {
        // The processed picture is laid over the preview and stays there until selectMode hides
        // it.
        this.imageView.setImageBitmap(this.scanner.getProcessedBitmap());
        this.imageView.setVisibility(View.VISIBLE);
        int[] rects = showRects();
        this.labelLayout.removeAllViews();
        String[][] rings = this.scanner.getRingsStrings();
        String[] resistances = this.scanner.getResistancesString();
        // rects holds four ints per resistor found, so i counts resistors, and rings and
        // resistances use the same index. Invalid resistors keep their outline but get no label.
        for (int i = 0; i < rects.length / 4; i++) {
            if (this.scanner.validateResistor(i)) {
                showLabel(rings[i], resistances[i], rects[i * 4], rects[i * 4 + 1]);
            }
        }
    }

    /**
     * Outlines the centre rectangle and labels it with the reading of the last frames.
     */
    void showLiveResult() {
        int[] rects = showRects();
        this.labelLayout.removeAllViews();
        // The label text comes from the averaged strings, and the label sits at the top left of
        // the first rectangle.
        String[] rings = this.scanner.getFirstRingsAveragedStrings();
        showLabel(rings, this.scanner.getFirstAveragedResistancesString(), rects[0], rects[1]);
    }

    /**
     * Outlines the found positions, scaled from the picture to the view; returns them scaled.
     */
    private int[] showRects() {
        // positions holds x, y, width and height for each resistor; a negative x ends the list
        // before the array itself ends.
        int[] positions = this.scanner.getResPosData();
        float scaleX = (float) this.resRectView.getWidth() / this.scanner.getCurrentImage().cols();
        float scaleY = (float) this.resRectView.getHeight() / this.scanner.getCurrentImage().rows();
        // For example, with positions {10, 20, 30, 40, -1, ...} the count stops at 1. With a view
        // 1080 wide over a picture of 540 columns, scaleX is 2, so x 10 becomes 20.
        int count = 0;
        while (count * 4 < positions.length && positions[count * 4] >= 0) {
            count++;
        }
        int[] rects = new int[count * 4];
        for (int i = 0; i < rects.length; i++) {
            // x and width are at even places, y and height at odd ones
            rects[i] = (int) (positions[i] * (i % 2 == 0 ? scaleX : scaleY));
        }
        this.resRectView.setRects(rects);
        return rects;
    }

    /**
     * Each label is a new view in labelLayout, placed in view coordinates; callers clear the
     * layout first so that old labels do not pile up.
     */
    private void showLabel(String[] rings, String resistance, int x, int y) {
        ResInfoView label = new ResInfoView(this);
        this.labelLayout.addView(label, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setRingsText(rings);
        label.setResistanceText(resistance);
        label.setPosition(x, y);
    }

    /**
     * Settings and detection settings, read each time the camera starts.
     */
    private void applySettings() {
        // Every value goes through readInt or readFloat, so a missing or non-numeric entry falls
        // back to the default written here.
        this.cameraController.setFlashMode(readInt("flash_mode", 0));
        this.cameraController.setFocusMode(readInt("focus_mode", 4));
        this.cameraController.setWhiteBalanceMode(readInt("white_balance", 1));
        this.cameraController.setExposureCompensation(readInt("exposure_compensation", 0));
        this.cameraController.setSceneMode(readInt("resolution", 0));
        this.cameraController.setZoom(readInt("camera_zoom", 0));
        // The same ring count goes to the scanner and to the manual panel, so the two always agree
        // on the number of bands.
        this.ringCount = readInt("ring_count", 4);
        this.scanner.setNumberOfRings(this.ringCount);
        this.resManual.setBandCount(this.ringCount);
        ResInfoView.setRingsVisible(this.preferences.getBoolean("show_ring_names", true));
        this.scanner.setZoom(readInt("picture_zoom", 0));
        this.scanner.setBrightness(readInt("brightness", 0));
        this.scanner.setContrast(readInt("contrast", 100));

        ResistorScannerSettings settings = new ResistorScannerSettings();
        settings.newSizeWidth = readInt("new_size_width", 320);
        settings.scaleFactor = readFloat("scale_factor", 1.1f);
        settings.cascadeSizeW = readInt("cascade_size_w", 24);
        settings.cascadeSizeH = readInt("cascade_size_h", 24);
        settings.cascadeMinNeighbors = readInt("cascade_min_neighbors", 2);
        settings.cropResMinBgPc = readFloat("crop_res_min_bg_pc", 80f);
        settings.cropResMaxDistToBg = readInt("crop_res_max_dist_to_bg", 40);
        this.scanner.setResScanSett(settings);
        this.scanner.setFindResMargin(readInt("find_res_margin", 50));
        this.scanner.setFindResSensitivity(readInt("find_res_sensitivity", 40));
        this.scanner.setFinResHorCropSensitivity(readInt("find_res_hor_crop_sensitivity", 40));
        this.scanner.setLiveRectWidth(readInt("live_rect_width", 20));
        this.scanner.setLiveRectHeight(readInt("live_rect_height", 10));
        // There is one preference per colour tendency, keyed as col_tend_ followed by the enum
        // name. Index i of the scanner's count is used as the enum's ordinal.
        for (int i = 0; i < this.scanner.getColorTendencyCnt(); i++) {
            eColTend colTend = eColTend.values()[i];
            this.scanner.setColTend(colTend, readInt("col_tend_" + colTend.name(), 0));
        }
    }

    /**
     * List and text preferences store their values as strings; one that is not a number (an
     * emptied field) counts as missing.
     */
    private int readInt(String key, int defaultValue) {
        // For example, a stored "12" gives 12. A missing key parses String.valueOf(defaultValue)
        // back to the default, and "abc" throws NumberFormatException, which also gives the
        // default.
        try {
            return Integer.parseInt(this.preferences.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Works the same way as readInt: "1.1" gives 1.1f, and anything that does not parse gives
     * defaultValue.
     */
    private float readFloat(String key, float defaultValue) {
        try {
            return Float.parseFloat(this.preferences.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The cascade ships as a raw resource; the scanner loads it from a file.
     */
    private String copyCascade() {
        // The copy is written again on every onCreate, so a changed resource replaces the old
        // file.
        File file = new File(getFilesDir(), "resistor_cascade.xml");
        try {
            InputStream in = getResources().openRawResource(R.raw.resistor_cascade);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop, and each pass writes
            // only the bytes just read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            // When the copy fails, the path is still returned, and loadCascade gets whatever file
            // is there.
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
