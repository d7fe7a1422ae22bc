/*
 * A TextureView that keeps a chosen aspect ratio when measured and turns a tap into a focus
 * request. setAspectRatio stores the ratio and forces a relayout, and onMeasure then shrinks one
 * side to fit it. On a touch-down, onTouchEvent maps the tap into a square in the -1000..1000
 * focus-area space and passes it to the CameraController set through setFocusListener. When a
 * DrawingView has been attached, it also outlines the tapped area there and posts a
 * FocusClearRunnable that hides the outline a second later.
 */
package com.renbelia.resistorscanner.Camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoFitTextureView extends TextureView {

    private final String TAG = "AutoFitTextureView";

    /**
     * Zero in either field turns ratio fitting off in onMeasure; both stay zero until
     * setAspectRatio is called.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    /**
     * Only setDrawingView turns this on, so the outline code in onTouchEvent never runs while
     * drawingView is still null.
     */
    private boolean focusEnabled = false;

    private CameraController focusListener;
    /**
     * Package-visible so FocusClearRunnable can clear the outline on this view's DrawingView.
     */
    DrawingView drawingView;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.

     @param width  Relative horizontal size
     @param height Relative vertical size
     */
    public final void setAspectRatio(int width, int height) {
        // Zero passes this check and disables fitting instead of being rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        // requestLayout makes onMeasure run again so the new ratio takes effect.
        requestLayout();
    }

    public final void setDrawingView(DrawingView view) {
        drawingView = view;
        focusEnabled = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example with ratio 4:3 and a 1080 x 1920 spec: 1920 * 4 / 3 = 2560 is more than 1080, so
        // height becomes 1080 * 3 / 4 = 810 and the view measures 1080 x 810. Integer division
        // truncates any fraction.
        if (0 != ratioWidth && 0 != ratioHeight) {
            if (width < height * ratioWidth / ratioHeight) {
                height = width * ratioHeight / ratioWidth;
            } else {
                width = height * ratioWidth / ratioHeight;
            }
            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    public final void setFocusListener(CameraController focusListener) {
        this.focusListener = focusListener;
    }

    private final Matrix focusMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press starts focusing; other actions go straight to the superclass.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Without a listener, or with autofocus off, the tap is not consumed, and nothing is
            // drawn.
            if(this.focusListener == null) {
                return false;
            }

            if(this.focusListener.getFocusMode() == CaptureRequest.CONTROL_AF_MODE_OFF) {
                return false;
            }

            float x = event.getX();
            float y = event.getY();

            // A 200 x 200 square in view pixels around the tap, used only for the on-screen
            // outline, not for metering.
            Rect touchRect = new Rect(
                    (int)(x - 100),
                    (int)(y - 100),
                    (int)(x + 100),
                    (int)(y + 100));

            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            float[] coords = {event.getX(), event.getY()};
            focusMatrix.reset();

            // maps focus-area coordinates (-1000..1000) to view coordinates
            focusMatrix.setScale(1, 1);
            // Scaling by size/2000 and shifting by half the size sends focus-space -1000 to the
            // view's left or top edge, 0 to its centre and 1000 to its right or bottom edge.
            focusMatrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
            focusMatrix.postTranslate(viewWidth / 2f, viewHeight / 2f);

            // calculate the inverse
            focusMatrix.invert(inverseMatrix);
            // Example for a 1000 x 2000 view tapped at (750, 500): forward x is fx / 2 + 500 and y
            // is fy + 1000, so the inverse gives (500, -500) in focus space.
            inverseMatrix.mapPoints(coords);

            Rect focusRect = new Rect();
            // The metering square is 100 focus units wide whatever the view size; for the example
            // above it spans 450..550 in x and -550..-450 in y.
            int halfSize = 50;
            focusRect.left = (int)coords[0] - halfSize;
            focusRect.right = (int)coords[0] + halfSize;
            focusRect.top = (int)coords[1] - halfSize;
            focusRect.bottom = (int)coords[1] + halfSize;
            // Clamping shifts the square rather than shrinking it: a centre at x = -980 gives left
            // -1030, so left becomes -1000 and right -900, keeping the width at 100.
            if( focusRect.left < -1000 ) {
                focusRect.left = -1000;
                focusRect.right = focusRect.left + 2*halfSize;
            }
            else if( focusRect.right > 1000 ) {
                focusRect.right = 1000;
                focusRect.left = focusRect.right - 2*halfSize;
            }
            if( focusRect.top < -1000 ) {
                focusRect.top = -1000;
                focusRect.bottom = focusRect.top + 2*halfSize;
            }
            else if( focusRect.bottom > 1000 ) {
                focusRect.bottom = 1000;
                focusRect.top = focusRect.bottom - 2*halfSize;
            }

            // set focus
            ArrayList<FocusArea> focusAreas = new ArrayList<>();
            // The single area gets weight 1000.
            focusAreas.add(new FocusArea(focusRect, 1000));
            // Metering failures are only logged, and then no outline is shown.
            try {
                // If metering throws, the tap returns false and no outline is drawn.
                this.focusListener.startFocusMetering(focusAreas);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // show the touched focus area for a second
            if (focusEnabled) {
                // setFocusRect does not redraw by itself, so invalidate is needed for the outline
                // to appear.
                this.drawingView.setFocusRect(true, touchRect);
                this.drawingView.invalidate();
                // new Handler() binds to the current thread's Looper, which is the UI thread for
                // touch events, so the clear also runs on the UI thread.
                new Handler().postDelayed(new FocusClearRunnable(this), 1000);
            }
        }

        // Handled presses still go through TextureView's own touch handling, and its result is
        // returned.
        return super.onTouchEvent(event);
    }
}
