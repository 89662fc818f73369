package com.obvavio.cclib.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import com.obvavio.cclib.AttachmentManager;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.Utils;

/**
 * Download of a missing prescription is initiated from here
 */
class PrescriptionOutDownloadThread extends Thread {
    PrescriptionOutOpenListener listener;
    RelativeLayout downloadSection;
    View progressCircle;

    // Constructor
    PrescriptionOutDownloadThread(PrescriptionOutOpenListener listener, RelativeLayout downloadSection, View progressCircle) {
        this.listener = listener;
        this.downloadSection = downloadSection;
        this.progressCircle = progressCircle;
    }

    // Download logic is executed here
    @Override
    public void run() {
        String filename;

        try {
            // Saved under NuWay/Prescriptions with the name from the local path. The message
            // itself is not updated.
            filename = Utils.getFileName(listener.prescription.prescpPathLocal);
            AttachmentManager.executeDownload(listener.prescription.prescpPathOnSvr, "NuWay/Prescriptions", filename);
        } catch (Exception excp) {
            ;
        } finally {
            // The in-progress mark goes after success or failure, so the download can be tried again.
            MessagesHelper.getMessageInstance().removeFromDownloadInProgressList(listener.item.messageid);
            // Runs after success or failure. post hands the hide to the UI thread.
            downloadSection.post(new PrescriptionOutHideRunnable(this));
        }
    }
}
