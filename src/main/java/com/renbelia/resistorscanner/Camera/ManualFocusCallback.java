/*
 * Watches capture results for requests tagged FOCUS_TAG. When such a request completes, it clears
 * the AF trigger on the controller's preview builder and restarts the repeating preview from that
 * builder. Other completions, and all failures, only run the base class behaviour.
 */
package com.renbelia.resistorscanner.Camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

// After the AF completes, remove the AF trigger and resume preview
final class ManualFocusCallback extends CameraCaptureSession.CaptureCallback {
    private CameraController controller;

    ManualFocusCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest request, TotalCaptureResult totalCaptureResult) {
        super.onCaptureCompleted(cameraCaptureSession, request, totalCaptureResult);

        if (request.getTag() == "FOCUS_TAG") {
            //the focus trigger is complete -
            //resume repeating (preview surface will get frames), clear AF trigger
            this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
            try {
                // Unlike the session's first repeating request, this one is set with a null
                // callback and handler, so its results reach no listener.
                this.controller.captureSession.setRepeatingRequest(
                        this.controller.previewRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                // An access failure is only printed, and the repeating request is left as it was.
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // Failures go only to the base class, so the AF trigger stays set on the builder.
        super.onCaptureFailed(session, request, failure);
    }
}
