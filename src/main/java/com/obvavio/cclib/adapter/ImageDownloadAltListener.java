package com.obvavio.cclib.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.EventsHandler;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.ShowImage;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Random;

/**
 * Listener to handle user click on an image message. If the image exists in the phone, a new activity will be fired to
 * show the image. If the image does not exist in the phone, a download of the file will be initiated.
 */
class ImageDownloadAltListener implements View.OnClickListener {

    CustomConvAdapter adapter;


    // Constructor
    ImageDownloadAltListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle user click
    @Override
    public void onClick(View view) {
        int i, permReqs;
        ConvRowItem item;
        String[] filedetails;
        CustomConvAdapter.HolderDownloadControls holderDownloadControls;
        String userName, filePath, fileSize, filename; long msgId; int messageTp;
        Intent intent;

        // Position of the row
        i = Integer.valueOf(view.getTag().toString());
        // In multi-selection mode a click only selects the row.
        if (adapter.multiSelectionMode) {

            // If we are in multiple item selection mode, select the current item
            adapter.mEventsListener.onClick(i);
        } else {
            try {
                // Extract the details of the item clicked by the user
                item = adapter.convRowItems.get(i);
                if (item != null && item.message != null) {

                    // Comma-separated parts. Three parts, as in "a.jpg,img/a.jpg,5120", mean not
                    // downloaded. Four parts mean the first part is the local path.
                    filedetails = item.message.split(",");
                    // A four-part message whose local file is gone is downloaded again.
                    if ((filedetails.length == 3) || ((filedetails.length == 4) && (!Utils.fileExists(filedetails[0])))) {

                        // First check if we have permission to write files to disk
                        permReqs = 1;
                        // Runtime permission exists only from Android 6 (M). Before that permReqs
                        // stays 1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (XMPPConnHelper.getXmppConnInstance().appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                permReqs = 0;
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please grant permission to download and try again");
                                try {
                                    // The cast fails when the context is not an Activity. The
                                    // request is then skipped after the toast.
                                    ActivityCompat.requestPermissions((Activity) adapter.context,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1234
                                    );
                                } catch (Exception exc) {
                                    ;
                                }
                            }
                        }

                        if (permReqs == 1) {
                            holderDownloadControls = (CustomConvAdapter.HolderDownloadControls) view.getTag(R.id.downloadattachctls);
                            holderDownloadControls.attachdownloadicon.setVisibility(View.GONE);
                            holderDownloadControls.progresscircle.setVisibility(View.VISIBLE);
                            // Recorded before the download starts, so other listeners that check
                            // the list skip this message.
                            MessagesHelper.getMessageInstance().addToDownloadInProgressList(item.messageid);
                            // Initiate the download
                            userName = item.user_name;
                            msgId = item.messageid;
                            messageTp = item.msgtype;
                            filePath = filedetails[1];
                            fileSize = filedetails[2];

                            // Prefix the name of the downloaded file with a random number
                            filename = (new Random().nextInt(1000)) + "_" + Utils.getFileName(filedetails[0]);
                            EventsHandler.getEventHandlerInstance().downloadAttachment(userName, msgId,
                                    item.msgIdFromOrigin, messageTp, filePath, filename, fileSize);
                        }

                    } else if (filedetails.length == 4) {
                        intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowImage.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("username", item.user_name);
                        intent.putExtra("currimgpath", filedetails[0]);
                        XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                    }
                }

            } catch (Exception excp) {
                ;
            }
        }
    }
}
