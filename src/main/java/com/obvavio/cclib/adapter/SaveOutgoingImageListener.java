/*
 * Writes the Base64 image held in an outgoing row's msgRepliedTo field to disk through
 * Utils.showPicture, after checking write permission. The target folder is the same
 * 'NuWay/Attachments/Incoming' folder that the incoming listener uses.
 */
package com.obvavio.cclib.adapter;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Handle user click on the 'Save image' link associated with an outgoing message
 */
class SaveOutgoingImageListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    SaveOutgoingImageListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        int permReqs;
        ConvRowItem item;

        try {

            // Check for permission to write the image to disk
            permReqs = 1;
            // Runtime permission applies only from Android M on; earlier versions keep permReqs at
            // 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    permReqs = 1;
                } else {
                    // The permission request is made and this click ends with a toast; saving
                    // needs another tap once permission is granted.
                    permReqs =0;
                    Utils.askForPermissions((Activity) adapter.context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1234,
                            XMPPConnHelper.getXmppConnInstance().appContext.getResources().getString(R.string.lbl_write_disk_permissions));
                }
            }

            if (permReqs == 1) {

                // Extract image details
                i = Integer.valueOf(view.getTag().toString());
                // The row comes from the position tag, read through toString, so a bad tag throws
                // into the catch.
                item = adapter.convRowItems.get(i);
                // A null or empty field is skipped without a message. Bad Base64 or a failed write
                // shows the 'Could not save image to disk' toast.
                if (item.msgRepliedTo != null && item.msgRepliedTo.length() > 0) {
                    Utils.showPicture(Base64.decode(item.msgRepliedTo, Base64.DEFAULT), "NuWay/Attachments/Incoming");
                }
            } else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please grant permission to write image to disk");
            }

        } catch (Exception excp) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not save image to disk");
        }
    }
}
