package com.obvavio.cclib.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.obvavio.cclib.AttachmentManager;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.heathcare.Prescription;

/**
 * A thread that spawns to download a prescription file that was previously missing in the phone
 */
class PrescriptionDownloadThread extends Thread {
    /**
     * Downloads on a background thread, then writes the new local path back into the message and
     * the database.
     */
    PrescriptionOpenListener listener;
    Prescription prescription;
    RelativeLayout downloadSection;
    View progressCircle;

    // Constructor
    PrescriptionDownloadThread(PrescriptionOpenListener listener, Prescription prescription,
                               RelativeLayout downloadSection, View progressCircle) {
        this.listener = listener;
        this.prescription = prescription;
        this.downloadSection = downloadSection;
        this.progressCircle = progressCircle;
    }

    // Download logic is executed here
    @Override
    public void run() {
        String filename, filePath;
        Prescription prescpNow;

        try {
            // The file keeps the name from the stored local path and is saved under
            // NuWay/Prescriptions.
            filename = Utils.getFileName(prescription.prescpPathLocal);
            filePath = AttachmentManager.executeDownload(prescription.prescpPathOnSvr, "NuWay/Prescriptions", filename);
            // A null path means the download failed. The message is then left as it was.
            if (filePath != null) {
                // Update the local prescription path information upon successful download
                // The current message text is re-parsed, so only the local path changes before the
                // JSON is written back to the row and the database.
                prescpNow = new Gson().fromJson(listener.item.message, Prescription.class);
                prescpNow.prescpPathLocal = filePath;
                listener.item.message = new Gson().toJson(prescpNow);
                DbHelper.getDbHelperInstance().updateDownloadedAttachmentFilePath(listener.item.messageid, listener.item.message);
            }
        } catch (Exception excp) {
            excp.printStackTrace();
        } finally {
            MessagesHelper.getMessageInstance().removeFromDownloadInProgressList(listener.item.messageid);
            // Runs after both success and failure. post moves the hide onto the UI thread, because
            // views must not be touched from this thread.
            downloadSection.post(new PrescriptionHideRunnable(this));
        }
    }
}
