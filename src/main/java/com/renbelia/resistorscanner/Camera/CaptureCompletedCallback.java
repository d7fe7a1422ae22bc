/*
 * Camera2 capture callback that calls the controller's unlockFocus each time a request submitted
 * with it completes.
 */
package com.renbelia.resistorscanner.Camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.support.annotation.NonNull;

// Used to unlock the focus after a capture
final class CaptureCompletedCallback extends CameraCaptureSession.CaptureCallback {
    private CameraController controller;

    CaptureCompletedCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                   @NonNull TotalCaptureResult result) {
        // This runs for every completed request, whatever the result holds; progress and failure
        // events use the base class behaviour.
        this.controller.unlockFocus();
    }
}
