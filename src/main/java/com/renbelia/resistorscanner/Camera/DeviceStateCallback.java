/*
 * Tracks the camera2 device lifecycle for a CameraController. Every callback first releases
 * cameraOpenCloseLock. Disconnect and error close the device and clear cameraDevice, while opening
 * stores the device, builds the preview session and posts OpenedNotifier to the UI thread.
 */
package com.renbelia.resistorscanner.Camera;

import android.hardware.camera2.CameraDevice;
import android.support.annotation.NonNull;

// Camera device callback, listens for camera opening and closing
final class DeviceStateCallback extends CameraDevice.StateCallback {
    final CameraController controller;

    DeviceStateCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onDisconnected(@NonNull CameraDevice camera) {
        controller.cameraOpenCloseLock.release();
        camera.close();
        controller.cameraDevice = null;
    }

    @Override
    public final void onError(@NonNull CameraDevice camera, int error) {
        controller.cameraOpenCloseLock.release();
        camera.close();
        controller.cameraDevice = null;
    }

    @Override
    public final void onOpened(@NonNull CameraDevice camera) {
        controller.cameraOpenCloseLock.release();
        // cameraDevice is set before the session is built, because SessionConfigCallback returns
        // early while it is null.
        controller.cameraDevice = camera;
        controller.createPreviewSession();
        controller.activity.runOnUiThread(new OpenedNotifier(this));
    }
}
