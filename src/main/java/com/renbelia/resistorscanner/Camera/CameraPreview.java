/*
 * SurfaceView that shows a legacy Camera preview. Each time the surface is created or changes, it
 * attaches the camera, starts the preview and notifies the ready listeners. A touch-down sets one
 * focus and metering area around the touch point and starts autofocus. If a DrawingView is set, it
 * also draws a box there, which FocusAreaClearer removes a second later. The drawingView and
 * camera fields are package-visible so those helper classes can reach them.
 */
package com.renbelia.resistorscanner.Camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

// Provides a basic Camera preview class
public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    DrawingView drawingView;
    Camera camera;
    private SurfaceHolder holder;
    private List<PreviewReadyListener> readyListeners;
    /**
     * Set only by setDrawingView; it gates the focus box drawing in onTouchEvent, while
     * surfaceChanged checks drawingView for null instead.
     */
    private boolean hasDrawingView;

    private final String tag = "CameraPreview";
    private Camera.AutoFocusCallback autoFocusCallback = new AutoFocusResultHandler(this);

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.hasDrawingView = false;

        this.camera = camera;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        readyListeners = new ArrayList<>();
    }

    public final void setDrawingView(DrawingView dv) {
        this.drawingView = dv;
        this.hasDrawingView = true;
    }

    /**
     * Listeners run each time the preview starts in surfaceCreated or surfaceChanged, so they can
     * fire more than once.
     */
    public final void addReadyListener(PreviewReadyListener listener) {
        this.readyListeners.add(listener);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            float mx = e.getX();
            float my = e.getY();
            // Builds a 200 by 200 px box centred on the touch, in view pixels; it can reach past
            // the view's edges.
            float left = mx - 100;
            float top = my - 100;
            float right = mx + 100;
            float bottom = my + 100;
            Rect afRect = new Rect((int)left, (int)top, (int)right, (int)bottom);
            // View pixels are mapped to the camera's -1000..1000 area space in integer math, and
            // kept inside it near an edge. For example, on a 1000 px wide view, x=600 becomes
            // 600*2000/1000-1000 = 200.
            left = afRect.left * 2000 / getWidth() - 1000;
            top = afRect.top * 2000 / getHeight() - 1000;
            right = afRect.right * 2000 / getWidth() - 1000;
            bottom = afRect.bottom * 2000 / getHeight() - 1000;
            Rect targetFocusRect = new Rect(Math.max((int) left, -1000), Math.max((int) top, -1000),
                    Math.min((int) right, 1000), Math.min((int) bottom, 1000));

            try {
                List<Camera.Area> areas = new ArrayList<>();
                // A single area at weight 1000, the top of the 1 to 1000 range, is used for both
                // focus and metering.
                areas.add(new Camera.Area(targetFocusRect, 1000));

                Camera.Parameters params = camera.getParameters();
                params.setFocusAreas(areas);
                params.setMeteringAreas(areas);
                camera.setParameters(params);
                // AutoFocusResultHandler gets the outcome and cancels autofocus once it succeeds.
                camera.autoFocus(this.autoFocusCallback);
            }
            catch (Exception err) {
                // no focus box when the camera took no focus area
                err.printStackTrace();
                return false;
            }

            if (this.hasDrawingView) {
                // The box is drawn from afRect in view pixels, not from the mapped camera
                // rectangle.
                drawingView.setFocusRect(true, afRect);
                drawingView.invalidate();
                Handler handler = new Handler();
                // The Handler is bound to the calling thread's looper; each touch posts its own
                // clearer for 1000 ms later.
                handler.postDelayed(new FocusAreaClearer(this), 1000);
            }
        }
        // Returning false for ACTION_DOWN means the rest of the gesture's events are not delivered
        // to this view.
        return false;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w , int h) {
        if (this.drawingView != null) {
            // The overlay is resized to the new surface size, which requires its layout params to
            // be RelativeLayout params.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)drawingView.getLayoutParams();
            params.width = w;
            params.height = h;
            drawingView.setLayoutParams(params);
        }

        if (this.holder.getSurface() == null)
            return;
        // The running preview is stopped before the display is reset; the error from stopping a
        // preview that never started is ignored.
        try { this.camera.stopPreview(); }
        catch (Exception e) { }

        try {
            this.camera.setPreviewDisplay(this.holder);
            this.camera.startPreview();
            // Listeners are notified again on every surface change, not just the first.
            for (PreviewReadyListener listener : this.readyListeners) {
                listener.onReady();
            }
        } catch (Exception e){
            Log.e(this.tag, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            for (PreviewReadyListener listener : this.readyListeners) {
                listener.onReady();
            }
        } catch (Exception e) {
            // also a camera that failed to open (null)
            Log.e(this.tag, "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Nothing is stopped or released when the surface is destroyed.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) { }
}
