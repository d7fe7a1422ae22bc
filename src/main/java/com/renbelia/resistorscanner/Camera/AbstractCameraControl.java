/*
 * Declares the camera controls the app drives: preview start, stop and release, registration of
 * preview-ready and bitmap listeners, and setters for flash, focus, exposure, scene, white balance
 * and zoom.
 */
package com.renbelia.resistorscanner.Camera;

import com.renbelia.resistorscanner.BitmapListener;

/**
 * Subclasses must implement every operation. The int flash, focus, scene and white balance values
 * are interpreted as each subclass defines them.
 */
public abstract class AbstractCameraControl {
    public abstract void setFlashMode(int flashMode);

    public abstract void addReadyListener(PreviewReadyListener listener);
    public abstract void addBitmapListener(BitmapListener listener);
    public abstract void removeBitmapListener(BitmapListener listener);
    public abstract void setFocusMode(int focusMode);
    public abstract void startFocus();
    public abstract void setAutoExposure(boolean autoExposure);
    public abstract void setExposureCompensation(int value);
    public abstract void setFocusDistance(float focusDistance);
    public abstract void startPreview();
    public abstract void stopPreview();
    public abstract void release();
    public abstract void setSceneMode(int sceneMode);
    public abstract void setWhiteBalanceMode(int whiteBalanceMode);
    public abstract void setZoom(float zoom);
    /**
     * This is the only query in the class; every other member registers a listener, runs an action
     * or pushes a setting.
     */
    public abstract float getZoom();
}
