/*
 * Reacts to the learn popup being cancelled by posting a runnable to the UI thread.
 */
package com.renbelia.resistorscanner;

import android.content.DialogInterface;

/**
 * Resumes the camera once the learn popup is cancelled.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * Kept package-visible because ReopenCameraRunnable is built from this listener, not from the
     * activity.
     */
    final MainActivity activity;

    DialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.runOnUiThread(new ReopenCameraRunnable(this));
    }
}
