/*
 * Drives a Camera2 device for a live preview and for still captures. It picks the first camera not
 * facing front, sizes a JPEG reader from a chosen output size, fits a YUV preview reader and the
 * TextureView to that size's aspect ratio, and turns the view to match the display rotation.
 * startPreview starts a background HandlerThread, then calls openCamera either at once or through
 * TextureListener when the surface appears; openCamera sets up outputs and the transform, takes
 * cameraOpenCloseLock and opens the device with stateCallback. Capture settings live both in
 * fields and in the shared previewRequestBuilder: setters edit the builder and rebuild the
 * repeating previewRequest, while one-shot AF and precapture triggers edit it and then reset it to
 * idle. stopPreview closes the session, device and readers under the lock, then stops the thread.
 */
package com.renbelia.resistorscanner.Camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Build;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;

import com.renbelia.resistorscanner.BitmapListener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraController
        extends AbstractCameraControl {
    /**
     * Maps a display rotation constant to degrees. captureStillPicture adds this to
     * sensorOrientation to set the JPEG orientation.
     */
    static final SparseIntArray ORIENTATION_MAP = new SparseIntArray();
    private final String TAG = "Camera2Controller";
    /**
     * Step of the focus sequence: startFocus sets 1, runPrecaptureSequence sets 2 and unlockFocus
     * sets 0.
     */
    int captureState = 0;
    /**
     * Chosen in setUpCameraOutputs. It stays null until then, and configureTransform returns early
     * while it is null.
     */
    Size previewSize;
    /**
     * Degrees from SENSOR_ORIENTATION. setUpCameraOutputs uses it to decide whether the view
     * dimensions swap, and captureStillPicture uses it for the JPEG orientation.
     */
    int sensorOrientation;
    CameraDevice cameraDevice;
    ImageReader jpegImageReader;
    CameraCaptureSession captureSession;
    /**
     * Set by setZoom, and null whenever calculateZoomCrop rejects the zoom value. It is copied
     * into each still and precapture request.
     */
    Rect cropRegion;
    /**
     * Regions built by startFocusMetering; null until that runs. They are copied into each still
     * and precapture request.
     */
    MeteringRectangle[] afMeteringRegions;
    /**
     * Built in createPreviewSession and edited in place by every setter and trigger. A value set
     * here therefore stays in all later builds until it is overwritten.
     */
    CaptureRequest.Builder previewRequestBuilder;
    /**
     * The last build used for the repeating request. The setters rebuild it only once it is
     * non-null, and unlockFocus resumes it as it stands.
     */
    CaptureRequest previewRequest;
    /**
     * Focus and white balance modes are raw Camera2 values. Flash mode 2 maps to
     * CONTROL_AE_MODE_ON_AUTO_FLASH in applyFlashMode.
     */
    int flashMode = 2;
    /**
     * These values are kept even while no session exists, so the next still capture or precapture
     * request picks them up.
     */
    int focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    int exposureCompensation = 0;
    float focusDistance = 0;
    int whiteBalanceMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
    /**
     * One permit. openCamera takes it before opening the device; stopPreview takes it and gives it
     * back around closing, so closing waits for any open still holding the permit.
     */
    Semaphore cameraOpenCloseLock = new Semaphore(1);
    boolean previewFramesEnabled = true;
    /**
     * Starts true, so captureStillPicture does nothing until startFocus clears it. Each still
     * capture sets it back, so each startFocus allows one still.
     */
    boolean focusLocked = true;
    Activity activity;
    Handler backgroundHandler;
    private Size captureSize;
    private ImageReader previewImageReader;
    private boolean flashSupported = false;
    /**
     * pictureListeners receives addBitmapListener arguments. frameListeners receives
     * removeBitmapListener arguments.
     */
    List<BitmapListener> pictureListeners;
    List<BitmapListener> frameListeners;
    private HandlerThread backgroundThread;
    private CameraManager cameraManager;
    private String cameraId;
    AutoFitTextureView textureView;
    /**
     * Index into the JPEG sizes once they are sorted with AreaDescendingComparator. setSceneMode
     * sets it, and setUpCameraOutputs clamps it to the last index.
     */
    private int sizeIndex = 0;
    List<PreviewReadyListener> readyListeners;
    private final TextureView.SurfaceTextureListener textureListener = new TextureListener(this);
    private final CameraDevice.StateCallback stateCallback = new DeviceStateCallback(this);
    /**
     * Attached to the JPEG reader.
     */
    private final ImageReader.OnImageAvailableListener jpegListener = new FrameDispatchListener(this);
    /**
     * Attached to the YUV preview reader.
     */
    private final ImageReader.OnImageAvailableListener previewListener = new CaptureImageListener(this);
    /**
     * Passed with every preview capture, trigger capture and repeating request below.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new AutoFocusCaptureCallback(this);

    static {
        // Display rotation to degrees; for example, ROTATION_270 maps to 180.
        ORIENTATION_MAP.append(Surface.ROTATION_0, 90);
        ORIENTATION_MAP.append(Surface.ROTATION_90, 0);
        ORIENTATION_MAP.append(Surface.ROTATION_180, 270);
        ORIENTATION_MAP.append(Surface.ROTATION_270, 180);
    }

    /**
     * Only stores the view and activity and creates empty listener lists; no camera work starts
     * until startPreview.
     */
    public CameraController(Activity activity, AutoFitTextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        this.pictureListeners = new ArrayList<>();
        this.frameListeners = new ArrayList<>();
        this.readyListeners = new ArrayList<>();
    }

    /**
     * Keeps sizes within maxWidth and maxHeight whose height equals width * aspect height / aspect
     * width in integer arithmetic, splits them by whether both sides reach the texture size, then
     * returns the min of the large ones or the max of the small ones by AreaAscendingComparator.
     * Example with aspect 4000x3000 and max 1920x1080: 1440x1080 passes because 1440 * 3000 / 4000
     * = 1080, while 1920x1080 fails because that gives 1440 rather than 1080.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureWidth, int textureHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int i = aspectRatio.getWidth();
        int j = aspectRatio.getHeight();
        for (Size option : choices) {
            if ((option.getWidth() <= maxWidth)
                    && (option.getHeight() <= maxHeight)
                    && (option.getHeight() == option.getWidth() * j / i)) {
                if ((option.getWidth() >= textureWidth)
                        && (option.getHeight() >= textureHeight)) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            // Some sizes cover the texture, so this takes the comparator's minimum among them.
            return Collections.min(bigEnough, new AreaAscendingComparator());
        }
        if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaAscendingComparator());
        }
        // No size matched both the bounds and the ratio, so the first offered size is used
        // whatever its shape.
        return choices[0];
    }

    /**
     * Uses the first camera whose LENS_FACING is null or not front and which has a stream
     * configuration map, then breaks. It sets the JPEG reader, captureSize, sensorOrientation,
     * previewSize, the view's aspect ratio, the YUV reader, flashSupported and cameraId. If no
     * camera qualifies, cameraId keeps its earlier value. A CameraAccessException is printed, and
     * a NullPointerException is swallowed, leaving any fields already set in place.
     */
    private void setUpCameraOutputs(int width, int height) {
        this.cameraManager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = this.cameraManager.getCameraIdList();
            for (String candidateId : cameraIdList) {
                CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(candidateId);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // skip front-facing cameras
                if ((lensFacing == null) || (lensFacing != CameraCharacteristics.LENS_FACING_FRONT)) {
                    StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (streamConfigurationMap == null) {
                        // Without a configuration map no sizes can be read, so the next camera is
                        // tried.
                        continue;
                    }
                    List<Size> jpegSizes = Arrays.asList(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG));
                    Collections.sort(jpegSizes, new AreaDescendingComparator());
                    // Example: sizeIndex 10 with six JPEG sizes becomes 5, and that clamped value
                    // is kept for later calls.
                    if (this.sizeIndex >= jpegSizes.size()) {
                        this.sizeIndex = (jpegSizes.size() - 1);
                    }
                    Size size = jpegSizes.get(this.sizeIndex);
                    // Holds up to two JPEG images at once; its callbacks run on backgroundHandler.
                    this.jpegImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
                    this.jpegImageReader.setOnImageAvailableListener(this.jpegListener, this.backgroundHandler);
                    this.captureSize = size;
                    int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
                    // Unboxes the Integer, so a missing value throws the NullPointerException
                    // caught below.
                    this.sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    boolean swappedDimensions = false;
                    // The view dimensions swap when the sensor's axis crosses the display's.
                    // Example: a portrait display at ROTATION_0 with sensor 90 swaps, so a
                    // 1080x1920 view is matched against landscape sizes as 1920x1080.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            if ((this.sensorOrientation == 90) || (this.sensorOrientation == 270)) {
                                swappedDimensions = true;
                                break;
                            }
                            swappedDimensions = false;
                            break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            if ((this.sensorOrientation == 0) || (this.sensorOrientation == 180)) {
                                swappedDimensions = true;
                                break;
                            }
                            swappedDimensions = false;
                            break;
                        default:
                            break;
                    }
                    Point point = new Point();
                    this.activity.getWindowManager().getDefaultDisplay().getSize(point);
                    int displayWidth = point.x;
                    int displayHeight = point.y;
                    int rotatedPreviewWidth = width;
                    int rotatedPreviewHeight = height;
                    if (swappedDimensions) {
                        rotatedPreviewWidth = height;
                        rotatedPreviewHeight = width;
                        displayWidth = point.y;
                        displayHeight = point.x;
                    }
                    int maxPreviewWidth;
                    // Caps the preview bounds at 1920x1080. A smaller display, such as 1280x720
                    // after the swap, keeps its own size as the cap.
                    if (displayWidth > 1920) {
                        maxPreviewWidth = 1920;
                    } else {
                        maxPreviewWidth = displayWidth;
                    }
                    int maxPreviewHeight;
                    if (displayHeight > 1080) {
                        maxPreviewHeight = 1080;
                    } else {
                        maxPreviewHeight = displayHeight;
                    }
                    // The JPEG size sets the aspect ratio, so the preview frames show the same
                    // field as the stills.
                    this.previewSize = chooseOptimalSize(streamConfigurationMap.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, size);
                    this.textureView.setAspectRatio(this.previewSize.getWidth(), this.previewSize.getHeight());
                    // YUV frames for the preview listener, with at most one image held at a time.
                    this.previewImageReader = ImageReader.newInstance(this.previewSize.getWidth(), this.previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
                    this.previewImageReader.setOnImageAvailableListener(this.previewListener, this.backgroundHandler);
                    // A missing flag counts as no flash.
                    Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (flashAvailable == null) {
                        flashAvailable = false;
                    }
                    this.flashSupported = flashAvailable.booleanValue();
                    this.cameraId = candidateId;
                    break;
                }
            }
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        } catch (NullPointerException npe) {
        }
    }

    /**
     * 0 sets AE on with flash off. 1 sets AE on with torch. 2 sets AE auto-flash. 3 falls out of
     * the switch to always-flash. Any other value leaves the builder unchanged.
     */
    static void applyFlashMode(CaptureRequest.Builder builder, int mode) {
        switch (mode) {
            default:
                return;
            case 0:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                return;
            case 1:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                return;
            case 2:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                return;
            case 3:
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * JPEG images are copied out whole; YUV_420_888 images are packed as plane 0, then plane 2,
     * then plane 1 at their remaining sizes, and compressed through YuvImage as NV21. Any other
     * format returns null.
     */
    static byte[] imageToJpeg(Image image) {
        byte[] bytes;
        if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // Sized by capacity, so the whole plane buffer is copied, not just its remaining
            // bytes.
            bytes = new byte[buffer.capacity()];
            buffer.get(bytes);
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
            int ySize = yBuffer.remaining();
            int uSize = uBuffer.remaining();
            int vSize = vBuffer.remaining();
            byte[] nv21 = new byte[ySize + uSize + vSize];
            // copy Y, then V, then U to build an NV21 buffer
            yBuffer.get(nv21, 0, ySize);
            vBuffer.get(nv21, ySize, vSize);
            uBuffer.get(nv21, ySize + vSize, uSize);
            int width = image.getWidth();
            int height = image.getHeight();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compresses the full frame at quality 100.
            new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            bytes = stream.toByteArray();
        } else {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Returns the crop already set on the preview builder if there is one, so focus areas follow
     * the current zoom. Otherwise it takes the sensor's active array moved to the origin. Example:
     * an active array of (8,8,4008,3008) becomes (0,0,4000,3000).
     */
    private Rect getCropRegion() {
        Rect rect = null;
        if (this.previewRequestBuilder != null) {
            rect = this.previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        }
        if (rect != null) {
            return rect;
        }
        try {
            CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
            rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
        rect.right -= rect.left;
        rect.left = 0;
        rect.bottom -= rect.top;
        rect.top = 0;
        return rect;
    }

    /**
     * Does nothing without CAMERA permission. Outputs are set up first, so configureTransform has
     * a previewSize. The device callback posts to backgroundHandler, so startPreview must have
     * started the thread.
     */
    final void openCamera(int width, int height) {
        // Without the CAMERA grant it returns without any outputs or lock.
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        try {
            // Waits at most 2.5 seconds for the permit; on timeout it throws rather than opening a
            // second device.
            if (!this.cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // On success the permit stays held; this method does not release it.
            this.cameraManager.openCamera(this.cameraId, this.stateCallback, this.backgroundHandler);
            return;
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
            // no device callback will release it
            this.cameraOpenCloseLock.release();
            return;
        } catch (InterruptedException ie) {
            // Rethrows interruption as unchecked, and the permit has not been taken at this point.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", ie);
        }
    }

    /**
     * The texture buffer is sized to previewSize to match configureTransform. The preview surface,
     * the JPEG reader surface and the YUV reader surface must all be in the session: still captures
     * target the JPEG reader, and the preview request targets the YUV reader as well, so that its
     * frames reach the live listeners. A null handler runs the session callback on the calling
     * thread's looper.
     */
    final void createPreviewSession() {
        try {
            SurfaceTexture texture = this.textureView.getSurfaceTexture();
            assert texture != null;
            texture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
            Surface surface = new Surface(texture);
            // TEMPLATE_PREVIEW sets the base request; the setters later add their values on top of
            // it.
            this.previewRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.previewRequestBuilder.addTarget(surface);
            this.previewRequestBuilder.addTarget(this.previewImageReader.getSurface());
            this.cameraDevice.createCaptureSession(Arrays.asList(new Surface[]{surface, this.jpegImageReader.getSurface(), this.previewImageReader.getSurface()}), new SessionConfigCallback(this), null);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    /**
     * zoom uses the getZoom scale, maximum digital zoom x 10. Values in (1, max] give a centred
     * crop, and 0 gives the whole array. Other values, or any exception, give null. The value is
     * truncated to int. Example: active 4000x3000, max 4 (40), zoom 20: cropX = 3900/100*20 = 780
     * and cropY = 2925/100*20 = 580, giving Rect(780,580,3220,2420). The offsets stop at half the
     * difference (the smallest crop), which zoom passes above 50 on a device with a maximum of 5
     * or more.
     */
    private Rect calculateZoomCrop(float zoom) {
        try {
            CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
            final float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10.0f;
            Rect active = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (zoom <= maxZoom && zoom > 1.0f) {
                final int cropW = (int) (active.width() / maxZoom);
                final int cropH = (int) (active.height() / maxZoom);
                final int widthDiff = active.width() - cropW;
                final int heightDiff = active.height() - cropH;

                int cropX = Math.min(widthDiff / 100 * (int) zoom, widthDiff / 2);
                int cropY = Math.min(heightDiff / 100 * (int) zoom, heightDiff / 2);
                // align the offsets to a multiple of 4
                cropX -= cropX & 3;
                cropY -= cropY & 3;

                return new Rect(cropX, cropY, active.width() - cropX, active.height() - cropY);

            } else if (zoom == 0) {
                return new Rect(0, 0, active.width(), active.height());
            }
        } catch (final Exception e) {
        }

        return null;
    }

    /**
     * Fits the previewSize stream to a view of width x height. For ROTATION_90 and ROTATION_270,
     * it maps the view rect onto a centred rect of previewSize's height x width, scales so the
     * preview fills the view, and rotates by 90 * (rotation - 2): -90 for ROTATION_90 and 90 for
     * ROTATION_270. ROTATION_180 only rotates by 180, and ROTATION_0 leaves the identity matrix.
     */
    final void configureTransform(int width, int height) {
        if ((this.textureView == null) || (this.previewSize == null) || (this.activity == null)) {
            return;
        }
        int displayRotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF bufferRect = new RectF(0.0F, 0.0F, width, height);
        RectF viewRect = new RectF(0.0F, 0.0F, this.previewSize.getHeight(), this.previewSize.getWidth());
        float centerX = bufferRect.centerX();
        float centerY = bufferRect.centerY();
        if ((Surface.ROTATION_90 == displayRotation) || (Surface.ROTATION_270 == displayRotation)) {
            viewRect.offset(centerX - viewRect.centerX(), centerY - viewRect.centerY());
            matrix.setRectToRect(bufferRect, viewRect, Matrix.ScaleToFit.FILL);
            // Example: a 1920x1080 view with a 1440x1080 preview gives max(1080 / 1080, 1920 /
            // 1440) = 1.333, so the short side fills and the long side overflows.
            float scale = Math.max((float) height / this.previewSize.getHeight(), (float) width / this.previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == displayRotation) {
            matrix.postRotate(180.0F, centerX, centerY);
        }
        this.textureView.setTransform(matrix);
    }

    final void captureStillPicture() {
        // Setting focusLocked first makes further calls do nothing until startFocus clears it
        // again, even when the capture below is skipped or fails.
        if (!this.focusLocked) {
            this.focusLocked = true;
            try {
                if (this.activity != null && this.cameraDevice != null) {
                    CaptureRequest.Builder builder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    // Targets only the JPEG reader, so the still does not reach the preview
                    // surface or the YUV listener.
                    builder.addTarget(this.jpegImageReader.getSurface());
                    builder.set(CaptureRequest.CONTROL_AF_MODE, this.focusMode);
                    applyFlashMode(builder, this.flashMode);
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.exposureCompensation);
                    builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, this.focusDistance);
                    builder.set(CaptureRequest.SCALER_CROP_REGION, this.cropRegion);
                    builder.set(CaptureRequest.CONTROL_AWB_MODE, this.whiteBalanceMode);
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, this.afMeteringRegions);
                    // Example: ROTATION_0 maps to 90; with sensorOrientation 90 the JPEG
                    // orientation is (90 + 90 + 270) % 360 = 90.
                    int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
                    // combine display rotation and sensor orientation for the JPEG
                    builder.set(CaptureRequest.JPEG_ORIENTATION, (ORIENTATION_MAP.get(rotation) + this.sensorOrientation + 270) % 360);
                    CaptureCompletedCallback stillCaptureCallback = new CaptureCompletedCallback(this);
                    // The repeating preview stops before the still, and this method does not
                    // restart it.
                    this.captureSession.stopRepeating();
                    this.captureSession.capture(builder.build(), stillCaptureCallback, null);
                }
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
    }

    /**
     * Sends a single AE precapture START with the current settings. The trigger then goes back to
     * idle on previewRequestBuilder, so that later builds do not repeat it.
     */
    final void runPrecaptureSequence() {
        try {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            applyFlashMode(this.previewRequestBuilder, this.flashMode);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.exposureCompensation);
            this.previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, this.focusDistance);
            this.previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, this.cropRegion);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, this.whiteBalanceMode);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, this.afMeteringRegions);
            // The state is set before the capture is queued, so a result reported on the
            // background thread already reads 2.
            this.captureState = 2;
            this.captureSession.capture(this.previewRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    /**
     * The AF CANCEL goes out once, and the builder's trigger goes back to idle. Repeating then
     * resumes from the stored previewRequest, built before the cancel, so the trigger is not
     * repeated.
     */
    final void unlockFocus() {
        try {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            applyFlashMode(this.previewRequestBuilder, this.flashMode);
            this.captureSession.capture(this.previewRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // The state returns to 0 before repeating resumes, so the repeating results that
            // follow are read in the idle step.
            this.captureState = 0;
            this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    /**
     * Returns the stored Camera2 AF mode, which setFocusMode keeps even while no session exists.
     */
    public final int getFocusMode() {
        return this.focusMode;
    }

    @Override
    public final void setZoom(float zoom) {
        // The crop is stored before the checks, so a rejected zoom leaves cropRegion null for
        // later still and precapture requests. In that case the repeating preview keeps its old
        // crop.
        this.cropRegion = calculateZoomCrop(zoom);
        if ((this.previewRequest == null) || (this.previewRequestBuilder == null) || (this.captureSession == null) || (this.cropRegion == null)) {
            return;
        }

        this.previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, this.cropRegion);
        // The rebuilt request becomes the one unlockFocus resumes later.
        this.previewRequest = this.previewRequestBuilder.build();
        try {
            this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    @Override
    public final void setFlashMode(int mode) {
        if ((this.previewRequest != null) && (this.previewRequestBuilder != null) && (this.captureSession != null)) {
            applyFlashMode(this.previewRequestBuilder, mode);
            this.previewRequest = this.previewRequestBuilder.build();
            try {
                this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
        this.flashMode = mode;
    }

    @Override
    public final void addReadyListener(PreviewReadyListener listener) {
        this.readyListeners.add(listener);
    }

    @Override
    public final void addBitmapListener(BitmapListener listener) {
        this.pictureListeners.add(listener);
    }

    /**
     * Maps each area from [-1000, 1000] onto the current crop region and clamps it inside that
     * region; the area's weight passes through unchanged. Example with crop (0,0,4000,3000), left
     * -1000 and right 0: l2 = 0 and r2 = 0.5, so l = 0 and r = (int) (0.5 * 3999) = 1999. An empty
     * list gives empty region arrays. This method needs an open session and builder.
     */
    public final void startFocusMetering(List<FocusArea> focusAreas) {
        Rect cropRegion = getCropRegion();
        MeteringRectangle[] meteringRectangles = new MeteringRectangle[focusAreas.size()];
        int i = 0;

        for (FocusArea focusArea : focusAreas) {
            // map focus area coordinates from [-1000, 1000] to [0, 1]
            double l2 = (focusArea.area.left + 1000) / 2000.0;
            double t2 = (focusArea.area.top + 1000) / 2000.0;
            double r2 = (focusArea.area.right + 1000) / 2000.0;
            double b2 = (focusArea.area.bottom + 1000) / 2000.0;

            int l = (int) (cropRegion.left + l2 * (cropRegion.width() - 1));
            int r = (int) (cropRegion.left + r2 * (cropRegion.width() - 1));
            int t = (int) (cropRegion.top + t2 * (cropRegion.height() - 1));
            int b = (int) (cropRegion.top + b2 * (cropRegion.height() - 1));

            // Clamping keeps each corner inside the crop even when an area lies outside [-1000,
            // 1000].
            final int minW = Math.min(Math.max(l, cropRegion.left), cropRegion.right);
            final int minW2 = Math.min(Math.max(r, cropRegion.left), cropRegion.right);
            final int minH = Math.min(Math.max(t, cropRegion.top), cropRegion.bottom);
            final int minH2 = Math.min(Math.max(b, cropRegion.top), cropRegion.bottom);

            Rect localRect = new Rect(minW, minH, minW2, minH2);
            meteringRectangles[i] = new MeteringRectangle(localRect, focusArea.weight);
            i++;
        }

        // First cancels AF with AF off to reset any running scan. Then it starts an AUTO scan on
        // the new regions, tagged "FOCUS_TAG". The builder keeps these values and the tag for later
        // builds; its trigger goes back to idle, so that they do not restart the scan.
        ManualFocusCallback manualFocusCallback = new ManualFocusCallback(this);
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        try {
            this.captureSession.capture(this.previewRequestBuilder.build(), manualFocusCallback, this.backgroundHandler);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);
        // The same rectangles are set for AE as well as AF, but only the AF copy is kept in
        // afMeteringRegions for later requests.
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        this.previewRequestBuilder.setTag("FOCUS_TAG");
        try {
            this.captureSession.capture(this.previewRequestBuilder.build(), manualFocusCallback, this.backgroundHandler);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
        this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // Kept so that captureStillPicture and runPrecaptureSequence send the same AF regions.
        this.afMeteringRegions = meteringRectangles;
    }

    @Override
    public final void setAutoExposure(boolean autoExposure) {

    }

    @Override
    public final void setFocusDistance(float focusDistance) {
        if ((this.previewRequest != null) && (this.previewRequestBuilder != null) && (this.captureSession != null)) {
            this.previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
            this.previewRequest = this.previewRequestBuilder.build();
            try {
                this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
        this.focusDistance = focusDistance;
    }

    @Override
    public final void setExposureCompensation(int exposureCompensation) {
        if ((this.previewRequest != null) && (this.previewRequestBuilder != null) && (this.captureSession != null)) {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
            this.previewRequest = this.previewRequestBuilder.build();
            try {
                this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
        this.exposureCompensation = exposureCompensation;
    }

    /**
     * Adds to frameListeners; pictureListeners is left unchanged.
     */
    @Override
    public final void removeBitmapListener(BitmapListener listener) {
        this.frameListeners.add(listener);
    }

    @Override
    public final void startPreview() {
        this.backgroundThread = new HandlerThread("CameraBackground");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
        if (this.textureView.isAvailable()) {
            openCamera(this.textureView.getWidth(), this.textureView.getHeight());

        } else this.textureView.setSurfaceTextureListener(this.textureListener);
    }

    @Override
    public final void setWhiteBalanceMode(int whiteBalanceMode) {
        if ((this.previewRequest != null) && (this.previewRequestBuilder != null) && (this.captureSession != null)) {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceMode);
            this.previewRequest = this.previewRequestBuilder.build();
            try {
                this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
        this.whiteBalanceMode = whiteBalanceMode;
    }

    @Override
    public final void stopPreview() {
        try {
            this.cameraOpenCloseLock.acquire();

            if (this.captureSession != null) {
                this.captureSession.close();
                this.captureSession = null;
            }
            if (this.cameraDevice != null) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            if (this.jpegImageReader != null) {
                this.jpegImageReader.close();
                this.jpegImageReader = null;
            }
            if (this.previewImageReader != null) {
                this.previewImageReader.close();
                this.previewImageReader = null;
            }
        } catch (InterruptedException ie) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", ie);
        } finally {
            this.cameraOpenCloseLock.release();
        }

        // quitSafely lets messages already queued run before the looper ends, and join waits for
        // that. If join is interrupted, the thread and handler fields stay set.
        this.backgroundThread.quitSafely();
        try {
            this.backgroundThread.join();
            this.backgroundThread = null;
            this.backgroundHandler = null;
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public final void setSceneMode(int index) {
        this.sizeIndex = index;
    }

    @Override
    public final void release() {
    }

    @Override
    public final void setFocusMode(int mode) {
        if ((this.previewRequest != null) && (this.previewRequestBuilder != null) && (this.captureSession != null)) {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mode);
            this.previewRequest = this.previewRequestBuilder.build();
            try {
                this.captureSession.setRepeatingRequest(this.previewRequest, this.captureCallback, this.backgroundHandler);
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }
        this.focusMode = mode;
    }

    /**
     * Re-arms captureStillPicture by clearing focusLocked, then sends a single AF START with state
     * 1; the builder's trigger goes back to idle. Requires an open session.
     */
    @Override
    public final void startFocus() {
        this.focusLocked = false;
        try {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            this.captureState = 1;
            this.captureSession.capture(this.previewRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException cae) {
            cae.printStackTrace();
        }
    }

    @Override
    public final float getZoom() {
        try {
            CameraCharacteristics cameraCharacteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
            float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

            return maxZoom * 10.0f;
        } catch (Exception e) {
            return -1.0f;
        }

    }
}
