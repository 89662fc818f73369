package com.obvavio.cclib.adapter;

import android.view.View;

/**
 * Runnable for hiding download controls
 */
class PrescriptionOutHideRunnable implements Runnable {
    PrescriptionOutDownloadThread thread;

    PrescriptionOutHideRunnable(PrescriptionOutDownloadThread thread) {
        this.thread = thread;
    }

    /**
     * Runs on the UI thread. Only the progress circle is hidden.
     */
    @Override
    public void run() {
        // Hide the progress circle
        thread.progressCircle.setVisibility(View.GONE);
    }
}
