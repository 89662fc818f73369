/*
 * Handles a click on an image row. In multi-select mode the row position goes to the adapter's
 * events listener; otherwise the row's message is split on commas to decide whether to open the
 * image or download it. A download is skipped if one is already running for the message id, and it
 * needs write permission where that applies. It then swaps the row's download icon for a progress
 * circle, marks the id as in progress in MessagesHelper and passes the fields to
 * EventsHandler.downloadAttachment. With debug on, each step is appended to the shared
 * Utils.sbTestGlobal log.
 */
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
 * Listener to handle click on an image attachment that is part of a message. If the image has been downloaded and it
 * is present on the phone it is opened for viewing. If the image is not in the phone, a download is triggered.
 */
class ImageDownloadListener implements View.OnClickListener {

    CustomConvAdapter adapter;

    // Constructor
    ImageDownloadListener(CustomConvAdapter adptr) {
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
        // The debug log is created here when it is missing, so the later appends on this path find
        // it non-null whenever debug is on.
        if (Utils.isDebugOn) {
            if (Utils.sbTestGlobal == null) {
                Utils.sbTestGlobal = new StringBuilder();
            }
            Utils.sbTestGlobal.append("StartDownload\nPos:" + i + "\n");
        }
        if (adapter.multiSelectionMode) {
            // If we are in multiple item selection mode, select the current item
            adapter.mEventsListener.onClick(i);

        } else {
            try {

                // Extract details about the item that was clicked
                item = adapter.convRowItems.get(i);
                // A row with no message is ignored, and nothing is shown to the user.
                if (item != null && item.message != null) {

                    // Skip if the file is already being downloaded
                    if (MessagesHelper.getMessageInstance().isDownloadInProgress(item.messageid)) {

                    } else {
                        filedetails = item.message.split(",");
                        // Three comma fields, or four fields whose first is a local path missing
                        // on disk, means download. Four fields with an existing file means view,
                        // and any other count does nothing. For example 'a/pic.jpg,srv/pic,2048'
                        // has three fields, so 'srv/pic' becomes filePath and '2048' becomes
                        // fileSize.
                        if ((filedetails.length == 3) || ((filedetails.length == 4) && (!Utils.fileExists(filedetails[0])))) {

                            // First check if we have permission to write files to disk
                            permReqs = 1;
                            // Before Android M write permission is granted at install, so only M
                            // and later are checked at runtime.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (XMPPConnHelper.getXmppConnInstance().appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // A missing permission blocks only this click. The request
                                    // result is not awaited, so the user has to tap again after
                                    // granting it.
                                    permReqs = 0;
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please grant permission to download and try again");
                                    try {
                                        // The cast fails if the adapter's context is not an
                                        // Activity; that exception is swallowed and only the toast
                                        // remains.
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
                                if (Utils.isDebugOn) {
                                    Utils.sbTestGlobal.append("AllowDownload\n");
                                }
                                holderDownloadControls = (CustomConvAdapter.HolderDownloadControls) view.getTag(R.id.downloadattachctls);
                                holderDownloadControls.attachdownloadicon.setVisibility(View.GONE);
                                holderDownloadControls.progresscircle.setVisibility(View.VISIBLE);
                                // The id is marked before the download starts, so a second tap is
                                // stopped by the isDownloadInProgress check above.
                                MessagesHelper.getMessageInstance().addToDownloadInProgressList(item.messageid);

                                userName = item.user_name;
                                msgId = item.messageid;
                                messageTp = item.msgtype;
                                filePath = filedetails[1];
                                fileSize = filedetails[2];

                                // Prefix the name of the downloaded file with a random number
                                filename = (new Random().nextInt(1000)) + "_" + Utils.getFileName(filedetails[0]);
                                // The name carries a random 0 to 999 prefix: if Utils.getFileName
                                // gives 'pic.jpg', the saved name may be '417_pic.jpg'.
                                EventsHandler.getEventHandlerInstance().downloadAttachment(userName, msgId, item.msgIdFromOrigin, messageTp, filePath, filename, fileSize);
                            } else if (Utils.isDebugOn) {
                                Utils.sbTestGlobal.append("NOTAllowDownload\n");
                            }

                        } else if (filedetails.length == 4) {
                            intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowImage.class);
                            // NEW_TASK lets the viewer start from appContext rather than from an
                            // Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("username", item.user_name);
                            intent.putExtra("currimgpath", filedetails[0]);
                            XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                        }
                    }
                }

            } catch(NumberFormatException excp1) {
                // Failures are recorded only when debug is on; otherwise the click ends with no
                // message to the user.
                if (Utils.isDebugOn) {
                    Utils.sbTestGlobal.append("Excpn1Download:" + excp1.getMessage() + "\n");
                }
            } catch (Exception excp) {
                if (Utils.isDebugOn) {
                    Utils.sbTestGlobal.append("ExcpnDownload:" + excp.getMessage() + "\n");
                }
            }
        }
    }
}
