/*
 * Second step of leaving torch mode: Camera1Controller applies off first and posts this to set the
 * requested flash mode shortly after.
 */
package com.renbelia.resistorscanner.Camera;

final class FlashModeRunnable implements Runnable {
    private Camera1Controller controller;
    private String flashMode;

    FlashModeRunnable(Camera1Controller controller, String flashMode) {
        this.controller = controller;
        this.flashMode = flashMode;
    }

    @Override
    public final void run() {
        // Skips the change when the controller has no camera; rejected modes are swallowed by
        // applyParameters.
        if (this.controller.camera != null) {
            android.hardware.Camera.Parameters parameters = this.controller.camera.getParameters();

            parameters.setFlashMode(this.flashMode);
            this.controller.applyParameters(parameters);
        }
    }
}
