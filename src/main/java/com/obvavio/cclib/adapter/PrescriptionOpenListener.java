package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowPopupProfileInfo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;
import com.obvavio.cclib.heathcare.Prescription;

/**
 * Listener to handle user clicks to open a prescription contained in a message. If the prescription already exists in
 * the phone, a new activity is opened with the contents of the prescription. If the prescription does not exist in the
 * phone it is downloaded first from the server.
 */
class PrescriptionOpenListener implements View.OnClickListener {

    // Class members
    CustomConvAdapter adapter;
    ConvRowItem item;

    // Constructor
    PrescriptionOpenListener(CustomConvAdapter adapter, ConvRowItem item) {
        this.adapter = adapter;
        this.item = item;
    }


    // Handle user click
    @Override
    public void onClick(View view) {
        Prescription prescription;
        RelativeLayout downloadSection;
        View progressCircle;

        try {

            // Try to open the prescription if it exists on the phone
            prescription = new Gson().fromJson(item.message, Prescription.class);
            if (Utils.fileExists(prescription.prescpPathLocal)) {
                // The popup reads its picture from this static field, so the field must be filled
                // before the activity starts.
                ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
                ShowPopupProfileInfo.profileInfo.picToShow = new BitmapDrawable(XMPPConnHelper.getXmppConnInstance().appContext.getResources(), prescription.prescpPathLocal);
                ShowPopupProfileInfo.profileInfo.orientation = ShowPopupProfileInfo.Orientation.PORTRAIT;

                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowPopupProfileInfo.class);
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);

            } else { // Prescription is not in local phone. Download if from server
                // The download section is kept on the clicked view as a tag under its own id.
                downloadSection = (RelativeLayout) view.getTag(R.id.lytDownloadSection);
                downloadSection.findViewById(R.id.imgDownload).setVisibility(View.GONE);
                progressCircle = downloadSection.findViewById(R.id.progresscircle);
                progressCircle.setVisibility(View.VISIBLE);
                // Marked as in progress before the thread starts. The thread clears the mark whether
                // or not the download succeeds.
                MessagesHelper.getMessageInstance().addToDownloadInProgressList(item.messageid);
                (new PrescriptionDownloadThread(this, prescription, downloadSection, progressCircle)).start();
            }

        } catch (Exception excp) {
            ;
        }
    }
}
