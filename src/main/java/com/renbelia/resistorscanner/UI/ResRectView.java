/*
 * Overlay that outlines a set of rectangles in red. setRects unpacks a flat int array into
 * RectEntry objects and requests a redraw, clear drops them and requests a redraw, and onDraw
 * strokes each stored rectangle with a 5-pixel line.
 */
package com.renbelia.resistorscanner.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ResRectView extends View
{
    private Paint paint;
    private RectEntry[] rects;
    private int color;

    private void initPaint()
    {
        paint = new Paint();
        color = Color.RED;
        paint.setStrokeWidth(5);
    }

    public ResRectView(Context context)
    {
        super(context);
        initPaint();
    }

    public ResRectView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    public ResRectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void clear()
    {
        rects = null;
        invalidate();
    }

    /**
     * Reads groups of four ints as left, top, width and height; the count is length / 4, so a
     * 9-int array gives two rectangles and its last int is ignored. Any previous set is replaced.
     */
    public final void setRects(int[] rectsIn)
    {
        rects = new RectEntry[rectsIn.length / 4];

        for( int i=0;i<rects.length;i++)
        {
            rects[i] = new RectEntry(this);
            rects[i].left = rectsIn[i*4];
            rects[i].top = rectsIn[i*4+1];
            rects[i].width = rectsIn[i*4+2];
            rects[i].height = rectsIn[i*4+3];
        }
        invalidate();
    }

    /**
     * Colour and style are set on every draw; while rects is null, as before setRects or after
     * clear, nothing is drawn. Right and bottom are computed as left + width and top + height.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        if (rects != null)
        {
            for (int i=0;i<rects.length;i++)
            {
                canvas.drawRect(rects[i].left, rects[i].top, rects[i].left + rects[i].width, rects[i].top + rects[i].height, paint);
            }
        }
    }
}
