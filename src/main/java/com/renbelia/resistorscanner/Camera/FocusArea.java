/*
 * Holds a rectangle and its integer weight in final, package-visible fields.
 */
package com.renbelia.resistorscanner.Camera;

import android.graphics.Rect;

public class FocusArea {
    final Rect area;
    final int weight;
    public FocusArea(Rect area, int weight) {
        this.area = area;
        this.weight = weight;
    }
}
