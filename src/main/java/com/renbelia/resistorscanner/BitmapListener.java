/*
 * Callback that receives each Bitmap a camera controller hands out.
 */
package com.renbelia.resistorscanner;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onFrame(Bitmap bitmap);
}
