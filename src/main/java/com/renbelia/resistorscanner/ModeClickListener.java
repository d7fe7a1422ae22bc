/*
 * Click handler bound to one fixed mode index that asks the activity to switch to that mode.
 */
package com.renbelia.resistorscanner;

import android.view.View;

final class ModeClickListener implements View.OnClickListener {
    private int index;
    private MainActivity activity;

    ModeClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // Clicks are dropped while the activity is busy, so no mode change starts during work in
        // progress.
        if(activity.busy) {
            return;
        }

        activity.selectMode(index);
    }
}
