package com.obvavio.cclib.adapter;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.ShowPopupProfileInfo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;
import com.obvavio.cclib.heathcare.Offer;

/**
 * Listener to handle click on an offer. If the prescription of the offer exists in the phone, the prescription is
 * opened. If the prescription does not exist in the phone, the user is told so.
 */
class OfferOpenListener implements View.OnClickListener {
    CustomConvAdapter adapter;
    Offer offer;

    // Constructor
    OfferOpenListener(CustomConvAdapter adapter, Offer offer) {
        this.adapter = adapter;
        this.offer = offer;
    }


    // Handle click
    @Override
    public void onClick(View view) {
        Intent intent;

        try {
            // A missing file is not downloaded here; the user only gets a toast.
            if (Utils.fileExists(offer.prescpLocalPath)) {
                ShowPopupProfileInfo.profileInfo = new ShowPopupProfileInfo.InfoToShow();
                // The popup reads this static field, so it is set before the activity starts. No
                // orientation is set here.
                ShowPopupProfileInfo.profileInfo.picToShow = new BitmapDrawable(XMPPConnHelper.getXmppConnInstance().appContext.getResources(), offer.prescpLocalPath);

                intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowPopupProfileInfo.class);
                // NEW_TASK is required when starting from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);


            } else {

                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Prescription does not exist in phone");
            }

        } catch(Exception excp) {
            ;
        }
    }
}
