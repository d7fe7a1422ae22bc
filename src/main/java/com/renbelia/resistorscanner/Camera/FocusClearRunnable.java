/*
 * Hides the tap outline on the view's DrawingView; AutoFitTextureView posts this one second after
 * a tap.
 */
package com.renbelia.resistorscanner.Camera;

import android.graphics.Rect;

final class FocusClearRunnable implements Runnable {
    private AutoFitTextureView textureView;

    FocusClearRunnable(AutoFitTextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    public final void run() {
        // Drawing is turned off and an empty rectangle stored, then invalidate clears the old
        // outline.
        this.textureView.drawingView.setFocusRect(false, new Rect(0, 0, 0, 0));
        this.textureView.drawingView.invalidate();
    }
}
