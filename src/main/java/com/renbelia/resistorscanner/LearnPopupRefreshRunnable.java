/*
 * Resumes the camera through the toggle listener's activity once the learn-popup preference has
 * been saved.
 */
package com.renbelia.resistorscanner;

final class LearnPopupRefreshRunnable implements Runnable {
    private LearnPopupToggleListener toggleListener;

    LearnPopupRefreshRunnable(LearnPopupToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public final void run() {
        this.toggleListener.activity.resumeCamera();
    }
}
