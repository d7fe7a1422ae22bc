/*
 * Receives legacy Camera autofocus results for a CameraPreview and, only on success, cancels
 * autofocus on that preview's camera.
 */
package com.renbelia.resistorscanner.Camera;

import android.hardware.Camera;

// Handler for AF results
final class AutoFocusResultHandler implements Camera.AutoFocusCallback {
    private CameraPreview preview;
    AutoFocusResultHandler(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        if (success) { preview.camera.cancelAutoFocus(); }
    }
}
