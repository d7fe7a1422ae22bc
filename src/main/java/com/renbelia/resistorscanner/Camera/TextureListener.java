/*
 * Forwards TextureView surface events to CameraController. An available surface opens the camera
 * at its size, and a size change recomputes the preview transform. A destroyed surface returns
 * true so the view releases it, and frame updates are ignored.
 */
package com.renbelia.resistorscanner.Camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

final class TextureListener
        implements TextureView.SurfaceTextureListener {

    private CameraController owner;

    TextureListener(CameraController controller) {
        this.owner = controller;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.owner.openCamera(width, height);
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        this.owner.configureTransform(width, height);
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
