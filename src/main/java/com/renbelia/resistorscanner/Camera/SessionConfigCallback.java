/*
 * Completes preview setup once the camera2 session is configured. It stores the session on the
 * controller, then copies the controller's current AF mode, flash, exposure compensation, focus
 * distance, crop region, white balance and AF regions into previewRequestBuilder. Finally it
 * builds previewRequest and starts it repeating with captureCallback on backgroundHandler.
 */
package com.renbelia.resistorscanner.Camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.support.annotation.NonNull;

// Listener that configures the capture session for the previewRequest
final class SessionConfigCallback extends CameraCaptureSession.StateCallback {
    private CameraController controller;

    SessionConfigCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
        // If the device was closed before configuration finished, DeviceStateCallback has cleared
        // cameraDevice and the session is left unused.
        if (this.controller.cameraDevice == null)
            return;
        // The session is stored before the request is built, so it stays on the controller even
        // when setRepeatingRequest throws.
        this.controller.captureSession = cameraCaptureSession;
        try {
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    this.controller.focusMode);
            CameraController.applyFlashMode(this.controller.previewRequestBuilder,
                    this.controller.flashMode);
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    this.controller.exposureCompensation);
            this.controller.previewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                    this.controller.focusDistance);
            this.controller.previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
                    this.controller.cropRegion);
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                    this.controller.whiteBalanceMode);
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                    this.controller.afMeteringRegions);
            // The built request is also kept in previewRequest, besides being set repeating.
            this.controller.previewRequest = this.controller.previewRequestBuilder.build();
            // captureCallback receives each preview result on backgroundHandler's thread.
            this.controller.captureSession
                    .setRepeatingRequest(this.controller.previewRequest,
                                    this.controller.captureCallback,
                                    this.controller.backgroundHandler);
        } catch (CameraAccessException e) {
            // The failure is only printed, and no repeating preview request is set.
            e.printStackTrace();
        }
    }

    @Override
    public final void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {}
}
