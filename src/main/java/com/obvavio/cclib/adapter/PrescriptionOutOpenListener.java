/*
 * Opens a prescription image from its local path in a portrait popup, or downloads it when the
 * file is missing. The prescription is fixed at construction rather than parsed from the row's
 * message. The download runs on PrescriptionOutDownloadThread, which clears the in-progress mark
 * and hides the progress circle when it ends.
 */
package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowPopupProfileInfo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;
import com.obvavio.cclib.heathcare.Prescription;

/**
 * Listener to handle user clicks to open a prescription
 */
class PrescriptionOutOpenListener implements View.OnClickListener {

    CustomConvAdapter adapter;
    ConvRowItem item;
    Prescription prescription;

    PrescriptionOutOpenListener(CustomConvAdapter adapter, Prescription prescp, ConvRowItem item) {
        this.adapter = adapter;
        this.prescription = prescp;
        this.item = item;
    }


    // Handle user clicks
    @Override
    public void onClick(View view) {
        Intent intent;
        RelativeLayout downloadSection;
        View progressCircle;

        try {

            // Try to open the prescription in a popup activity if possible
            if (Utils.fileExists(prescription.prescpPathLocal)) {
                // The popup gets its picture and orientation through the static
                // ShowPopupProfileInfo.profileInfo, so that field is filled in before the activity
                // is started.
                ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
                ShowPopupProfileInfo.profileInfo.picToShow = new BitmapDrawable(XMPPConnHelper.getXmppConnInstance().appContext.getResources(), prescription.prescpPathLocal);
                ShowPopupProfileInfo.profileInfo.orientation = ShowPopupProfileInfo.Orientation.PORTRAIT;

                intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowPopupProfileInfo.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);

            } else { // Prescription not in phone, so download from server
                // The download section must be the view's plain tag; otherwise the cast fails and
                // the click ends silently.
                downloadSection = (RelativeLayout) view.getTag();
                downloadSection.findViewById(R.id.imgDownload).setVisibility(View.GONE);
                progressCircle = downloadSection.findViewById(R.id.progresscircle);
                // Only the circle is hidden when the thread ends, so the download icon stays
                // hidden after this click.
                progressCircle.setVisibility(View.VISIBLE);
                // Marked before the thread starts. The thread clears the mark on success or failure.
                MessagesHelper.getMessageInstance().addToDownloadInProgressList(item.messageid);
                (new PrescriptionOutDownloadThread(this, downloadSection, progressCircle)).start();
            }

        } catch (Exception excp) {
        }
    }
}
