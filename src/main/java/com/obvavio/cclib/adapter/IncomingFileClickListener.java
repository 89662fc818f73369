/*
 * Handles a click on an incoming file row. In multi-select mode the position only goes to the
 * adapter's events listener, and a message whose download is already marked in progress is
 * ignored. A file that MessagesHelper reports as downloaded is opened, in ShowVideo for view type
 * 5 or with Utils.openFile otherwise, and is fetched again if it has gone from disk. A file not
 * yet downloaded needs write permission first. Its name, server path and size are then taken from
 * the message and passed to EventsHandler.downloadAttachment, after the row's icon is swapped for
 * a progress circle and the id is marked in progress.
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
import com.obvavio.cclib.ShowVideo;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Random;

/**
 * Handle user click on a file attachment that is part of a message. If the file has been downloaded and exists on the
 * phone, the file is opened for viewing or playing. If the file has not yet been downloaded, a download will be
 * attempted.
 */
class IncomingFileClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;
    /**
     * Row view type given at construction; 5 selects the video viewer.
     */
    int itemViewType;

    // Constructor
    IncomingFileClickListener(CustomConvAdapter adptr, int type) {
        adapter = adptr;
        itemViewType = type;
    }

    // Handle user click
    @Override
    public void onClick(View view) {
        int permReqs;
        int pos;
        String userName, filePath, fileSize, filename; long msgId; int messageTp;
        String[] fileDetails;
        CustomConvAdapter.HolderDownloadControls holderDownloadControls;
        CustomConvAdapter.ViewHolderIncomingFile holderIncomingFile;
        ConvRowItem item;
        Intent intent;

        try {
            // The row position is stored on the view under the incoming-file layout key. A missing
            // or non-integer tag throws, and the exception is swallowed below.
            pos = (int) view.getTag(R.layout.conv_list_item_incoming_file);
            if (adapter.multiSelectionMode) {
                // If we are in multiple item selection mode, select the current item
                adapter.mEventsListener.onClick(pos);
            } else {

                item = adapter.convRowItems.get(pos);
                if (MessagesHelper.getMessageInstance().isDownloadInProgress(item.messageid)) { // A download is already in progress for this file
                    // No operation
                } else {


                    if (MessagesHelper.getMessageInstance().isFileDownloaded(item.message, item.msgdirection, false)) { // File already downloaded. It should be on the phone
                        // Open the file with the appropriate viewer
                        fileDetails = item.message.split(":::");
                        // Being reported as downloaded does not prove the file is still on disk,
                        // so it is checked before opening.
                        if (Utils.fileExists(fileDetails[0])) {
                            if (itemViewType == 5) {
                                intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowVideo.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("username", item.user_name);
                                intent.putExtra("currimgpath", fileDetails[0]);
                                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                            } else {
                                Utils.openFile(item.message.split(":::")[0]);
                            }
                        } else {
                            // With at least three ':::' fields the second and third are the server
                            // path and size, so the file is fetched again. Its name here has no
                            // random prefix, unlike a first download.
                            if (fileDetails.length > 2) {
                                holderIncomingFile = (CustomConvAdapter.ViewHolderIncomingFile) view.getTag();
                                holderDownloadControls = (CustomConvAdapter.HolderDownloadControls) holderIncomingFile.fileDisplaySection.getTag(R.id.downloadattachctls);
                                holderDownloadControls.attachdownloadicon.setVisibility(View.GONE);
                                holderDownloadControls.progresscircle.setVisibility(View.VISIBLE);
                                MessagesHelper.getMessageInstance().addToDownloadInProgressList(item.messageid);
                                userName = item.user_name;
                                msgId = item.messageid;
                                messageTp = item.msgtype;
                                filePath = fileDetails[1];
                                fileSize = fileDetails[2];
                                filename = Utils.getFileName(fileDetails[0]);
                                EventsHandler.getEventHandlerInstance().downloadAttachment(userName, msgId, item.msgIdFromOrigin, messageTp, filePath, filename, fileSize);
                            } else {
                                // With fewer fields there is nothing to download from, so the user
                                // is only told.
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not locate attachment in phone");
                            }
                        }

                    } else {
                        // First check if we have permission to write files to disk
                        permReqs = 1;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (XMPPConnHelper.getXmppConnInstance().appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Without permission nothing is downloaded on this click; the user
                                // must tap again after granting it.
                                permReqs = 0;
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please grant permission to download and try again");
                                try {
                                    ActivityCompat.requestPermissions((Activity) adapter.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                                } catch (Exception exc) {
                                    ;
                                }
                            }
                        }

                        if (permReqs == 1) {
                            fileDetails = item.message.split(",");
                            // The comma split is tried first, and more than two comma fields are
                            // used directly as name, path and size. Otherwise the assignment
                            // inside this test replaces fileDetails with the ':::' split, so those
                            // fields are used below even when the file exists. For example
                            // 'x/report.pdf:::srv/r:::1024' has one comma field and three ':::'
                            // fields; if the file is missing and getFileName gives 'report.pdf',
                            // the result is {'report.pdf', 'srv/r', '1024'}.
                            if ((fileDetails.length <= 2) && !Utils.fileExists((fileDetails = item.message.split(":::"))[0])) {
                                filename = Utils.getFileName(fileDetails[0]);
                                if ((filename != null) && (fileDetails.length > 2)) {
                                    fileDetails = new String[]{filename, fileDetails[1], fileDetails[2]};
                                } else {
                                    // A null name or fewer than three fields leaves nothing to
                                    // download, and the click ends quietly.
                                    fileDetails = null;
                                }
                            }

                            // If we have details of the file, initiate the download
                            if (fileDetails != null) {

                                // Prevent multiple downloads if the user clicks more that once
                                holderIncomingFile = (CustomConvAdapter.ViewHolderIncomingFile) view.getTag();
                                // The download controls hang off the holder's file display
                                // section, not off the clicked view.
                                holderDownloadControls = (CustomConvAdapter.HolderDownloadControls) holderIncomingFile.fileDisplaySection.getTag(R.id.downloadattachctls);
                                holderDownloadControls.attachdownloadicon.setVisibility(View.GONE);
                                holderDownloadControls.progresscircle.setVisibility(View.VISIBLE);
                                // The id is marked before the call, so repeated taps hit the
                                // in-progress check above.
                                MessagesHelper.getMessageInstance().addToDownloadInProgressList(item.messageid);

                                userName = item.user_name;
                                msgId = item.messageid;
                                messageTp = item.msgtype;
                                filePath = fileDetails[1];
                                fileSize = fileDetails[2];
                                // Prefix the name of the downloaded file with a random number
                                filename = (new Random().nextInt(1000)) + "_" + fileDetails[0];
                                // With fileDetails[0] 'report.pdf' the saved name may be
                                // '417_report.pdf'. The user, message ids, type, path and size are
                                // passed along unchanged.
                                EventsHandler.getEventHandlerInstance().downloadAttachment(userName, msgId,
                                        item.msgIdFromOrigin, messageTp, filePath, filename, fileSize);
                            }
                        }
                    }
                }
            }
        } catch (Exception excp) {
            // Any failure, such as a bad tag cast or too few fields, ends the click with no
            // message to the user.
            ;
        }
    }
}
