/*
 * Builds resistor pictures for the tests as ARGB pixel arrays or bitmaps: grey leads are drawn
 * first, then the beige body over them, then the bands evenly spaced across the body in the
 * colours ResManual uses. Band colours are read through reflection from ResManual's private
 * colorToRgb, so pictures change with the app's own palette.
 */
package com.renbelia.resistorscanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.renbelia.resistorscanner.Scanner.eColors;
import com.renbelia.resistorscanner.UI.ResManual;

import java.lang.reflect.Method;

/**
 * Draws a resistor as the tests see it: a beige body on a white ground, with evenly spaced bands
 * in ResManual's own display colours, and grey leads a quarter of the body's height thick.
 */
final class ResistorPictures {
    static final int BEIGE = Color.rgb(225, 200, 150);
    static final int LEAD = Color.rgb(170, 170, 175);

    /**
     * colorToRgb is private and static, so it is made accessible and invoked with a null receiver;
     * any reflection failure becomes an AssertionError that fails the test.
     */
    static int colorOf(eColors band) {
        try {
            Method colorToRgb = ResManual.class.getDeclaredMethod("colorToRgb", eColors.class);
            colorToRgb.setAccessible(true);
            return (Integer) colorToRgb.invoke(null, band);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The ground is white before the resistor is painted on.
     */
    static int[] pixels(int width, int height, Rect body, eColors... bands) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, Color.WHITE);
        paint(pixels, width, body, bands);
        return pixels;
    }

    /**
     * The body and the leads must lie inside the picture vertically, and the body horizontally
     * too, since fill does no clipping; only the leads' ends are clamped to the picture's width.
     */
    static void paint(int[] pixels, int width, Rect body, eColors... bands) {
        // The leads reach half a body width past each end and are a quarter of the body's height
        // thick; for BODY they span x 40 to 280 and y 115 to 125.
        fill(pixels, width, new Rect(Math.max(0, body.left - body.width() / 2), body.centerY() - body.height() / 8,
                Math.min(width, body.right + body.width() / 2), body.centerY() + body.height() / 8), LEAD);
        fill(pixels, width, body, BEIGE);
        // For BODY the bands are 8 pixels wide and start 15 pixels in, and with four bands the
        // step is (220 - 15 - 8 - 115) / 3 = 27, so they start at 115, 142, 169 and 196.
        int bandWidth = body.width() / 14;
        int first = body.left + body.width() / 8;
        // One band gives a step of zero and sits at the first position, and no bands leaves a
        // plain body.
        int step = bands.length > 1 ? (body.right - body.width() / 8 - bandWidth - first) / (bands.length - 1) : 0;
        for (int i = 0; i < bands.length; i++) {
            int left = first + i * step;
            fill(pixels, width, new Rect(left, body.top, left + bandWidth, body.bottom), colorOf(bands[i]));
        }
    }

    static Bitmap draw(int width, int height, Rect body, eColors... bands) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels(width, height, body, bands), 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Rows from top up to but not including bottom, and columns from left up to but not including
     * right, as Rect itself counts them.
     */
    private static void fill(int[] pixels, int width, Rect rect, int color) {
        for (int y = rect.top; y < rect.bottom; y++) {
            java.util.Arrays.fill(pixels, y * width + rect.left, y * width + rect.right, color);
        }
    }
}
