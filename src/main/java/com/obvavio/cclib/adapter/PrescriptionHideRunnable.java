package com.obvavio.cclib.adapter;

import android.view.View;

/**
 * Runnable for hiding download controls
 */
class PrescriptionHideRunnable implements Runnable {
    PrescriptionDownloadThread thread;

    PrescriptionHideRunnable(PrescriptionDownloadThread thread) {
        this.thread = thread;
    }

    /**
     * Runs on the UI thread. Only the progress circle is hidden; the download icon stays gone.
     */
    @Override
    public void run() {
        // Hide the progress circle
        thread.progressCircle.setVisibility(View.GONE);
    }
}
