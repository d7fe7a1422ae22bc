package com.renbelia.resistorscanner.Camera;

import android.util.Size;

import java.util.Comparator;

// Compares two areas and sorts them in descending order
final class AreaDescendingComparator implements Comparator<Size> {
    /**
     * Larger areas sort first, e.g. 1920x1080 (2073600) before 1280x720 (921600). Equal areas
     * compare equal.
     */
    @Override
    public final int compare(Size lhs, Size rhs) {
        // We cast here to ensure the multiplications won't overflow
        return Long.signum((long) rhs.getWidth() * rhs.getHeight() -
                (long)lhs.getWidth() * lhs.getHeight());
    }
}
