package com.renbelia.resistorscanner.Camera;

import android.graphics.Rect;

// Callback that removes the focus area from the view
final class FocusAreaClearer implements Runnable {
    private CameraPreview preview;

    FocusAreaClearer(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public void run() {
        // This is posted only when a drawing view is set, so drawingView is non-null here.
        this.preview.drawingView.setFocusRect(false, new Rect(0, 0, 0, 0));
        this.preview.drawingView.invalidate();
    }
}
