/*
 * Runs on the UI thread after DeviceStateCallback.onOpened posts it, and calls onReady on each of
 * the controller's readyListeners in list order.
 */
package com.renbelia.resistorscanner.Camera;

// Notifies the listeners that the preview is ready
final class OpenedNotifier implements Runnable {
    private DeviceStateCallback deviceCallback;
    OpenedNotifier(DeviceStateCallback deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    @Override
    public final void run() {
        for (PreviewReadyListener listener : this.deviceCallback.controller.readyListeners) {
            listener.onReady();
        }
    }
}
