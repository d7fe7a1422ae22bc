package com.renbelia.resistorscanner.Camera;

import android.util.Size;

import java.util.Comparator;

// Compares two areas and sorts them in descending order
final class AreaDescendingComparator implements Comparator {
    /**
     * Larger areas sort first, e.g. 1920x1080 (2073600) before 1280x720 (921600). Equal areas
     * compare equal.
     */
    @Override
    public final int compare(Object lhs, Object rhs) {
        // We cast here to ensure the multiplications won't overflow
        return Long.signum((long) ((Size) rhs).getWidth() * ((Size) rhs).getHeight() -
                (long)((Size) lhs).getWidth() * ((Size) lhs).getHeight());
    }
}
