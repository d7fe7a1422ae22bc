/*
 * Static helpers set up a played device before or after MainActivity is built, and the nested
 * shadows replace framework behaviour for the tests that list them in @Config. The Camera1 path
 * uses playOldPhone before building, showPreview after it, and picture set before a scan. The
 * Camera2 path uses playNewPhone before building, then showTexture and idleCamera to run the
 * controller's posted work. nv21 and JpegYuvImage are inverse conversions, so a picture fed in as
 * frames comes back to the app close to its own colours.
 */
package com.renbelia.resistorscanner;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.ViewGroup;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.Camera.CameraPreview;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's part that Robolectric does not play: a camera whose pictures are given, cameras
 * that another app holds, the texture of a Camera2 preview, and the native NV21 to JPEG encoder
 * behind YuvImage.
 */
public final class DeviceShadows {
    /**
     * The bytes (PNG or JPEG) that the next takePicture hands to the app.
     */
    static byte[] picture;

    /**
     * Starts the app as a returning user would: CAMERA granted, learn popup turned off.
     */
    static ActivityController<MainActivity> startApp() {
        // The preference is written with commit rather than apply, so it is written synchronously
        // before onCreate reads it and skips the popup. With the permission granted, setup then
        // starts the camera in onResume.
        Application application = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("show_learn_popup", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * An old phone with one rear camera, so that the app takes its Camera1 path.
     */
    static void playOldPhone() {
        // 19 is below Lollipop's 21, the level that onCreate tests for the Camera2 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered as camera id 0: a rear camera with a 90 degree sensor orientation.
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The surface of the app's camera preview comes up, as on a device.
     */
    static CameraPreview showPreview(MainActivity activity) {
        // Child 0 is the CameraPreview that resumeCamera put into previewFrame.
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
        // Each callback gets created and then changed, at the view's own size, in the order a
        // device sends them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        }
        // Runs whatever the surface callbacks posted to the UI thread.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /**
     * A new phone (the Camera2 path) with one rear camera: 4000x3000 pictures, digital zoom up to 8.
     */
    static void playNewPhone() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadows.shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // 0x21 is the HAL's BLOB format, which the map reports as JPEG
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registered as camera id "0", the one id the played CameraManager then reports.
        Shadows.shadowOf(manager).addCamera("0", characteristics);
    }

    /**
     * The texture of the app's Camera2 preview comes up, as on a device, and the camera opens on it.
     */
    static void showTexture(MainActivity activity) {
        TextureView textureView = (TextureView) ((ViewGroup) activity.findViewById(R.id.previewFrame)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(texture);
        // The listener is called directly, at 640x480, one of the sizes that playNewPhone
        // registers.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        idleCamera(activity);
    }

    /**
     * Runs what the Camera2 controller posted to its background thread, then to the UI thread.
     */
    static void idleCamera(MainActivity activity) {
        // backgroundHandler is read from the controller by reflection. Its looper is idled first,
        // because what it finishes may post to the main looper, which is idled second.
        Handler background = ReflectionHelpers.getField(activity.cameraController, "backgroundHandler");
        Shadows.shadowOf(background.getLooper()).idle();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Session callbacks without a handler run on the calling thread's looper, as on a device;
     * Robolectric's camera needs a handler.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class LooperCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // A null handler is replaced by one on the current thread's looper, so the callbacks
            // run when that looper is idled.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * A new phone's camera that another app holds.
     */
    @Implements(CameraManager.class)
    public static class BusyCameraManager extends ShadowCameraManager {
        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
            // Every openCamera call throws CAMERA_IN_USE, whatever camera id is asked for.
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    /**
     * An old phone's camera that another app holds.
     */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every open call throws, so the Camera1 path finds its camera unreachable.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Takes pictures without a sensor. takePicture hands the static picture bytes straight to the
     * jpeg callback, on the calling thread, before it returns; shutter and raw are never called.
     * Tests set picture before the Scan tap.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /**
     * Replaces the native YuvImage encoder with a Java NV21 decoder, whose output is written as
     * JPEG through ImageIO.
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage yuvImage;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            int width = yuvImage.getWidth();
            byte[] nv21 = yuvImage.getYuvData();
            // chroma is the offset where the interleaved V,U pairs start, right after the
            // width*height luma bytes.
            int chroma = width * yuvImage.getHeight();
            BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < rectangle.height(); y++) {
                for (int x = 0; x < rectangle.width(); x++) {
                    int sx = x + rectangle.left;
                    int sy = y + rectangle.top;
                    int luma = nv21[sy * width + sx] & 0xFF;
                    // Each 2x2 pixel block shares one V,U pair. For a 4x2 frame, pixel (3, 1)
                    // reads luma at 7 and its pair at 8 + 0*4 + 1*2 = 10 and 11.
                    int uv = chroma + sy / 2 * width + sx / 2 * 2;
                    int v = (nv21[uv] & 0xFF) - 128;
                    int u = (nv21[uv + 1] & 0xFF) - 128;
                    // V shifts red and U shifts blue. With both chroma bytes at 128, u and v are 0
                    // and every channel equals luma, so luma 100 gives grey 100,100,100.
                    image.setRGB(x, y, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
                }
            }
            try {
                // ImageIO.write returns false when no writer handles jpg, and an IOException also
                // gives false, the same as a failed compress.
                return ImageIO.write(image, "jpg", stream);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * An NV21 frame of the image, as a camera's preview callback gets it.
     */
    static byte[] nv21(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The frame holds luma bytes for every pixel, then half as many again for the V,U pairs: a
        // 4x2 frame is 8 + 4 = 12 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xFF;
                int g = rgb >> 8 & 0xFF;
                int b = rgb & 0xFF;
                frame[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                // Chroma is sampled from the top-left pixel of each 2x2 block, not averaged over
                // the block.
                if (y % 2 == 0 && x % 2 == 0) {
                    // This offset matches compressToJpeg's, because for even x, y/2*width + x
                    // equals sy/2*width + sx/2*2.
                    int uv = width * height + y / 2 * width + x;
                    // V comes first, then U, as NV21 orders them. Grey input (r = g = b) gives 128
                    // for both, since 0.5 - 0.419 - 0.081 sums to 0.
                    frame[uv] = (byte) clamp(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    frame[uv + 1] = (byte) clamp(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                }
            }
        }
        return frame;
    }

    static BufferedImage image(int[] pixels, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // pixels are packed 0xRRGGBB ints laid out row after row, width values per row.
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Rounds first, then limits the result to 0..255: 300.4 gives 255, -3.2 gives 0 and 127.5
     * gives 128.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
