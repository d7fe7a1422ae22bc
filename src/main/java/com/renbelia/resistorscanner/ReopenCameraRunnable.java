/*
 * Resumes the camera through the host listener's activity.
 */
package com.renbelia.resistorscanner;

final class ReopenCameraRunnable implements Runnable {
    private DialogCancelListener host;

    ReopenCameraRunnable(DialogCancelListener host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.activity.resumeCamera();
    }
}
