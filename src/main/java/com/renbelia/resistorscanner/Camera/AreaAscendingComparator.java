package com.renbelia.resistorscanner.Camera;

import android.util.Size;

import java.util.Comparator;

// Compares two areas and sorts them in ascending order
final class AreaAscendingComparator implements Comparator<Size> {
    /**
     * This returns only -1, 0 or 1. Smaller areas sort first, e.g. 640x480 (307200) before
     * 1280x720 (921600).
     */
    @Override
    public final int compare(Size lhs, Size rhs) {
        // We cast here to ensure the multiplications won't overflow
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                (long)rhs.getWidth() * rhs.getHeight());
    }
}
