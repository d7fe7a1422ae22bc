/*
 * Callback fired by CameraPreview and OpenedNotifier once a preview is ready.
 */
package com.renbelia.resistorscanner.Camera;

public interface PreviewReadyListener {
    void onReady();
}
