/*
 * Drives the still-capture sequence from camera2 capture results by reading and changing the
 * controller's shared captureState. Completed and partial results both go through one handler. In
 * state 1 it waits for the AF lock, then either captures at once or starts precapture. State 2
 * waits for AE to enter precapture, and state 3 waits for it to leave before capturing. Any other
 * state value ignores the result.
 */
package com.renbelia.resistorscanner.Camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.support.annotation.NonNull;

// This is used for capturing pictures; it handles processing of raw captures to take pictures
final class AutoFocusCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private CameraController controller;
    AutoFocusCaptureCallback(CameraController controller) {
        this.controller = controller;
    }

    private void handleCaptureResult(CaptureResult result) {
        Integer state;
        int afState;
        // The states are plain ints on the controller; values other than 1, 2 and 3 fall through
        // the switch and leave the result unhandled.
        switch (this.controller.captureState) {
            case 1:
                state = result.get(CaptureResult.CONTROL_AF_STATE);
                if (state != null) {
                    afState = state;
                } else {
                    // When the device reports no AF state, the picture is taken at once, with no
                    // wait for a focus lock.
                    this.controller.captureStillPicture();
                    return;
                }
                // Any AF state other than the two locked ones means focus is still moving, so this
                // result is dropped and the next one is checked.
                if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED != afState &&
                        CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED != afState)
                    break;
                state = result.get(CaptureResult.CONTROL_AE_STATE);
                // A missing AE state counts as converged. captureState becomes 4 before capturing,
                // and this switch has no case for 4, so later results here start no further
                // capture.
                if(state == null || state == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    this.controller.captureState = 4;
                    this.controller.captureStillPicture();
                }
                else {
                    // AE has not converged yet, so the controller's precapture sequence runs;
                    // cases 2 and 3 then follow AE through it.
                    this.controller.runPrecaptureSequence();
                }
                break;
            case 2:
                state = result.get(CaptureResult.CONTROL_AE_STATE);
                // A missing AE state is treated as already in precapture, which moves on to
                // waiting for precapture to end.
                if (state == null || state == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || state == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    this.controller.captureState = 3;
                }
                break;
            case 3:
                state = result.get(CaptureResult.CONTROL_AE_STATE);
                // Captures once AE has left precapture or reports no state, and sets 4 first so
                // the capture starts only once.
                if (state == null || state != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    this.controller.captureState = 4;
                    this.controller.captureStillPicture();
                    break;
                }
        }
    }

    @Override
    public final void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                   @NonNull CaptureRequest request,
                                   @NonNull TotalCaptureResult result) {
        handleCaptureResult(result);
    }

    /**
     * Partial results are handled too, so a lock or AE change can be acted on before the full
     * result arrives.
     */
    @Override
    public final void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                    @NonNull CaptureRequest request,
                                    @NonNull CaptureResult partialResult) {
        handleCaptureResult(partialResult);
    }
}
