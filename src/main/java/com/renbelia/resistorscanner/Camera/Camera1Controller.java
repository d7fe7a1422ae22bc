/*
 * Drives a camera through the older android.hardware.Camera API behind AbstractCameraControl. The
 * constructor creates the picture and preview callbacks, opens the default camera and attaches the
 * preview callback; reopen releases and repeats the open. Each setter reads the current
 * Parameters, changes one value and writes them back through applyParameters, which swallows
 * settings the camera rejects. setSceneMode picks a picture size and then a preview size of
 * matching shape, and startFocus takes a picture whose decoded bitmap reaches the picture
 * listeners through PictureTakenCallback. Methods that touch the camera return early, or return
 * null or zero, when it failed to open.
 */
package com.renbelia.resistorscanner.Camera;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

import com.renbelia.resistorscanner.BitmapListener;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class Camera1Controller extends AbstractCameraControl {
    private final String TAG = "Camera1Controller";

    /**
     * Null when opening failed; package-visible so FlashModeRunnable can read it.
     */
    Camera camera;
    private Activity activity;

    /**
     * Filled for camera id 0 and read by setAutoExposure for the sensor orientation.
     */
    private Camera.CameraInfo cameraInfo;

    /**
     * Picture sizes wider than this are skipped in setSceneMode.
     */
    private final int maxPictureWidth = 3500;

    List<BitmapListener> frameListeners;
    /**
     * Read by PictureTakenCallback, which hands each taken picture to every entry in turn.
     */
    List<BitmapListener> pictureListeners;

    public Camera1Controller(Activity activity) {
        // The callbacks are created before the camera is opened so that setPreviewCallback never
        // receives null; reopen reuses them.
        this.pictureCallback = new PictureTakenCallback(this);
        this.previewCallback = new PreviewFrameCallback(this);

        this.activity = activity;
        this.camera = openCamera();
        if (this.camera != null) {
            this.camera.setPreviewCallback(this.previewCallback);
        }

        this.pictureListeners = new ArrayList<>();
        this.frameListeners = new ArrayList<>();

        this.cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, this.cameraInfo);
    }

    /**
     * Returns the preview size whose aspect ratio is within 0.05 of the current picture size and
     * whose height is closest to the display's shorter side. Example: picture 4000 x 3000 (ratio
     * 1.333) on a 1080 x 2340 display: 1440 x 1080 matches with height difference 0 and wins,
     * while 1920 x 1080 (ratio 1.78) is skipped. Returns null for no camera, a null list, or an
     * empty list.
     */
    private android.hardware.Camera.Size chooseOptimalSize(List<Camera.Size> sizes) {
        if (this.camera == null) {
            return null;
        }

        if (sizes == null) {
            return null;
        }

        android.hardware.Camera.Size optimalSize = null;
        double targetRatio;
        double minHeightDiff = Double.MAX_VALUE;
        Point displaySize = new Point();
        this.activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        // The target shape comes from the picture size already set, so setSceneMode must apply its
        // picture size before calling this.
        android.hardware.Camera.Size sizePicture = this.camera.getParameters().getPictureSize();
        targetRatio = (double) sizePicture.width / (double) sizePicture.height;

        int min_display_size = Math.min(displaySize.y, displaySize.x);

        final double max_ratio_diff = 0.05;
        int desired_preview_width = min_display_size;
        // The fallback applies only when the display reports a non-positive shorter side.
        if (desired_preview_width <= 0) {
            desired_preview_width = displaySize.y;
        }

        // among sizes matching the picture aspect ratio, take the height closest to the display
        for (android.hardware.Camera.Size size : sizes) {
            double this_ratio = (double) size.width / (double) size.height;
            if (!(Math.abs(this_ratio - targetRatio) > max_ratio_diff)
                    && Math.abs(size.height - desired_preview_width) < minHeightDiff) {
                optimalSize = size;
                minHeightDiff = Math.abs(size.height - desired_preview_width);
            }
        }

        // If no size is within 0.05 of the ratio, the closest ratio wins and height is ignored.
        if (optimalSize == null) {
            optimalSize = findClosestSize(sizes, targetRatio);
        }

        return optimalSize;
    }

    /**
     * Picks the size whose width/height ratio is nearest targetRatio; with the strict less-than,
     * the first of several equally near sizes wins. Returns null for an empty list.
     */
    private static android.hardware.Camera.Size findClosestSize(List<android.hardware.Camera.Size> sizes, double targetRatio) {
        android.hardware.Camera.Size result = null;
        double minRatioDiff;
        double minError = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            double ratioDiff = ratio - targetRatio;
            minRatioDiff = Math.abs(ratioDiff);
            if (minRatioDiff < minError) {
                minError = Math.abs(ratioDiff);
                result = size;
            }
        }

        return result;
    }

    /**
     * setParameters throws RuntimeException when the camera refuses a value; that is caught and
     * printed, and the previous settings stay in force. Package-visible for FlashModeRunnable.
     */
    void applyParameters(android.hardware.Camera.Parameters parameters) {
        try {
            this.camera.setParameters(parameters);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera.open() without an id opens the first back-facing camera; any failure, such as the
     * camera being in use, gives null instead of an exception.
     */
    private static Camera openCamera() {
        Camera camera;

        try {
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }

        return camera;
    }

    @Override
    public final void addBitmapListener(BitmapListener listener) { this.pictureListeners.add(listener); }

    @Override
    public final void removeBitmapListener(BitmapListener listener) { this.frameListeners.add(listener); }

    @Override
    public final void addReadyListener(PreviewReadyListener listener) {}

    @Override
    public final void release() {
        // The field keeps pointing at the released camera afterwards.
        if (this.camera != null) {
            this.camera.release();
        }
    }

    public final void reopen() {
        // The old camera is released first because only one client can hold the camera at a time,
        // so open would otherwise fail.
        if (this.camera != null) {
            this.camera.release();
        }

        this.camera = openCamera();
        if (this.camera != null) {
            // A new Camera instance has no preview callback, so it is attached again; cameraInfo
            // is refreshed only when opening succeeded.
            this.camera.setPreviewCallback(this.previewCallback);
            Camera.getCameraInfo(0, this.cameraInfo);
        }
    }

    @Override
    public final void setExposureCompensation(int value) {
        if (this.camera == null) {
            return;
        }

        android.hardware.Camera.Parameters parameters = this.camera.getParameters();

        int exposureCompensation = parameters.getExposureCompensation();
        // Parameters are written only when the value changes, sparing a setParameters call; an
        // out-of-range value is left to setParameters to reject.
        if (value != exposureCompensation) {
            parameters.setExposureCompensation(value);
            this.applyParameters(parameters);
        }
    }

    @Override
    public final void setFlashMode(int value) {
        if (this.camera == null) {
            return;
        }

        android.hardware.Camera.Parameters parameters = this.camera.getParameters();

        // A null flash mode means the camera reports no flash, so nothing is changed.
        if (parameters.getFlashMode() == null) {
            return;
        }

        String flashMode = "";
        // Codes: 0 off, 1 torch, 2 auto, 3 on; any other code leaves flashMode empty, and the
        // method returns without changes.
        switch (value) {
            case 0:
                flashMode = android.hardware.Camera.Parameters.FLASH_MODE_OFF;
                break;
            case 1:
                flashMode = android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
                break;
            case 2:
                flashMode = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
                break;
            case 3:
                flashMode = android.hardware.Camera.Parameters.FLASH_MODE_ON;
                break;
        }

        if (flashMode.length() <= 0 || flashMode.equals(parameters.getFlashMode())) {
            return;
        }
        // leaving torch mode goes through "off" first; the new mode is applied after a short delay
        if (parameters.getFlashMode().equals(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)
                && !flashMode.equals(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
            // Example: torch to auto applies off now and auto 100 ms later through
            // FlashModeRunnable; torch to off skips this and applies directly below.
            parameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
            this.applyParameters(parameters);
            // The Handler posts to the calling thread's Looper, so this must be called on a thread
            // that has one.
            new Handler().postDelayed(new FlashModeRunnable(this, flashMode), 100);
            return;
        }

        parameters.setFlashMode(flashMode);


        this.applyParameters(parameters);
    }

    @Override
    public final void setFocusMode(int value) {
        if (this.camera == null) {
            return;
        }

        android.hardware.Camera.Parameters parameters = this.camera.getParameters();

        // The codes 1 to 5 match the Camera2 CONTROL_AF_MODE values for auto, macro, continuous
        // video, continuous picture and EDOF; other codes leave the focus mode as it was, though
        // the parameters are still written back.
        switch (value) {
            case 1:
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
                break;
            case 2:
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO);
                break;
            case 3:
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                break;
            case 4:
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                break;
            case 5:
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF);
                break;
            default:
                break;
        }

        this.applyParameters(parameters);
    }

    /**
     * Accepted and ignored here.
     */
    @Override
    public final void setFocusDistance(float focusDistance) {
    }

    @Override
    public final void setWhiteBalanceMode(int whiteBalanceMode) {
        if (this.camera == null) {
            return;
        }

        android.hardware.Camera.Parameters parameters = this.camera.getParameters();

        // The codes match the Camera2 CONTROL_AWB_MODE values; 4 (warm fluorescent), 7 (twilight)
        // and any other code have no branch and leave white balance unchanged.
        switch (whiteBalanceMode) {
            case 1:
                parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO);
                break;
            case 2:
                parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                break;
            case 3:
                parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                break;
            case 5:
                parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                break;
            case 6:
                parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                break;
            case 8:
                parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_SHADE);
                break;
            default:
                break;
        }


        this.applyParameters(parameters);
    }

    @Override
    public final void setZoom(float zoom) {
        if (this.camera == null) {
            return;
        }

        try {
            android.hardware.Camera.Parameters parameters = this.camera.getParameters();

            if (parameters == null) {
                return;
            }

            // The cast truncates, so 2.7 becomes zoom index 2; an index past getMaxZoom is left to
            // setParameters to reject.
            parameters.setZoom((int) zoom);

            this.applyParameters(parameters);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setAutoExposure(boolean rearFacing) {
        if (this.camera == null) {
            return;
        }

        // Sets the display rotation from the sensor orientation; adding 360 before the modulo
        // keeps the result non-negative. Example for orientation 90: true gives (90 - 270 + 360) %
        // 360 = 180, false gives 0.
        if (rearFacing) {
            this.camera.setDisplayOrientation((this.cameraInfo.orientation - 270 + 360) % 360);
        }
        else {
            this.camera.setDisplayOrientation((this.cameraInfo.orientation - 90 + 360) % 360);
        }
    }

    /**
     * Selects picture size resolutionIndex, counted after the leading sizes wider than
     * maxPictureWidth, then sets a matching preview size.
     */
    @Override
    public final void setSceneMode(int resolutionIndex){
        if (this.camera == null) {
            return;
        }

        android.hardware.Camera.Parameters params = this.camera.getParameters();
        List<Camera.Size> all_sizes = params.getSupportedPictureSizes();

        // skip picture sizes wider than the maximum picture width
        int offset = 0;
        // The skipped sizes must come first in the supported list, since counting stops at the
        // first size not wider than the limit.
        while (all_sizes.get(offset).width > maxPictureWidth) {
            offset += 1;
        }

        // Example with widths 4000, 3264, 2592, 1920: offset is 1, so index 1 picks 2592; index 3
        // gives 4, out of range, so offset becomes 0 and 1920 is picked; index 5 is clamped to 3
        // with offset 0 and also picks 1920.
        if (resolutionIndex + offset >= all_sizes.size()) {
            if (resolutionIndex >= all_sizes.size()) {
                resolutionIndex = all_sizes.size() - 1;
                offset = 0;
            } else {
                offset = all_sizes.size() - resolutionIndex - 1;
            }
        }

        params.setPictureSize(all_sizes.get(resolutionIndex + offset).width, all_sizes.get(resolutionIndex + offset).height);

        this.applyParameters(params);

        try {
            // The preview is stopped before the preview size changes, because the Camera API does
            // not allow that while the preview runs.
            camera.stopPreview();
            // Called after the picture size is applied, so the preview shape follows the new
            // picture shape.
            android.hardware.Camera.Size previewSize = this.chooseOptimalSize(params.getSupportedPreviewSizes());

            if (this.camera != null) {
                android.hardware.Camera.Parameters previewParameters = camera.getParameters();
                previewParameters.setPreviewSize(previewSize.width, previewSize.height);

                this.applyParameters(previewParameters);
            }

            camera.startPreview();
        }
        catch(Exception e) {
            // preview could not be restarted with the new size
        }
    }

    @Override
    public final void startFocus() {
        if (this.camera == null) {
            return;
        }

        // Takes a JPEG picture; only the JPEG callback is given, and PictureTakenCallback delivers
        // it to the picture listeners.
        this.camera.takePicture(null,null, this.pictureCallback);
    }

    /**
     * Accepted and ignored here, as is stopPreview.
     */
    @Override
    public final void startPreview() { }

    @Override
    public final void stopPreview() { }

    @Override
    public final float getZoom() {
        if (this.camera == null) {
            return 0.0F;
        }

        int zoom = 0;
        try {
            android.hardware.Camera.Parameters parameters = this.camera.getParameters();

            if (parameters == null) {
                return 0.0F;
            }

            zoom = parameters.getMaxZoom();
            this.applyParameters(parameters);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return zoom;
    }

    public final Camera getCamera() {
        return this.camera;
    }

    /**
     * Current preview size, or null when no camera is open.
     */
    public final android.hardware.Camera.Size getPreviewSize() {
        if (this.camera == null) {
            return null;
        }

        return this.camera.getParameters().getPreviewSize();
    }

    private android.hardware.Camera.PictureCallback pictureCallback;
    private android.hardware.Camera.PreviewCallback previewCallback;
}
