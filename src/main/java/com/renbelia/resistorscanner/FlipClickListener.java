/*
 * Handles the Flip tap in photo mode by turning the loaded picture, processing it again and
 * redrawing the photo result.
 */
package com.renbelia.resistorscanner;

import android.view.View;

/**
 * Reads the last picture again, turned 180 degrees.
 */
final class FlipClickListener implements View.OnClickListener {
    private MainActivity activity;

    FlipClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Before the first picture is taken there is nothing to flip, so the tap does nothing.
        if (activity.scanner.getCurrentImage() == null) {
            return;
        }
        activity.scanner.flipCurrent();
        activity.scanner.processCurrent();
        activity.showPhotoResult();
    }
}
