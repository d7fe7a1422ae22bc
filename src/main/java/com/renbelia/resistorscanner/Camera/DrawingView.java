/*
 * A transparent overlay View that draws the outline of a tapped focus area. setFocusRect stores
 * whether to draw and the rectangle, and onDraw strokes it on the next redraw; callers such as
 * AutoFitTextureView and FocusClearRunnable call invalidate themselves.
 */
package com.renbelia.resistorscanner.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DrawingView extends View{
    private boolean drawFocus = false;

    /**
     * Stroke-only paint, so just the rectangle's outline is drawn, 2 pixels wide.
     */
    private Paint p = new Paint();
    private Rect focusRect;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p.setColor(0xEED7D7D7);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        drawFocus = false;
    }

    /**
     * Does not redraw; the caller must invalidate afterwards.
     */
    public final void setFocusRect(boolean draw, Rect rect) {
        drawFocus = draw;
        focusRect = rect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(drawFocus)
        {
            // focusRect must be non-null whenever drawFocus is true.
            canvas.drawRect(this.focusRect.left, this.focusRect.top, this.focusRect.right, this.focusRect.bottom, p);
        }
    }
}
