/*
 * Dialog-styled activity that lets the user pick an image, a video or any file through the system
 * content chooser, confirm it, and hand it off for sending. onClick starts a GET_CONTENT chooser
 * with a request code per kind. onActivityResult matches that code, resolves path details below
 * Android 10, and shows a confirmation dialog whose Yes button calls sendAttachment.
 * sendAttachment either forwards the pick to contact selection, when the launching intent set
 * isFromWriteNewPing, or queues it as JSON for SendAttachmentService; its finally block closes the
 * activity on every path. A tap-target hint on the file button is shown only while
 * Constants.showBubbleAttach is true.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.obvavio.cclib.model.Attachment;

import java.util.ArrayList;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class AttachFileDialog extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so the three
     * must stay distinct.
     */
    private static final int PickImageId = 1000;
    private static final int PickVideoId = 1001;
    private static final int PickFileId = 1002;
    /**
     * Read from the launching intent's extras and only used by sendAttachment to choose between
     * contact selection and a direct send; it stays false when no extras are present.
     */
    private boolean isFromWriteNewPing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets only the dialog layout be drawn over the screen
        // beneath.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Utils.setThemeMm(this, "smokywhite", "Dialog");
        setContentView(R.layout.attach_file_dialog);
        ImageView imgImage = (ImageView)findViewById(R.id.attachImage);
        ImageView imgVideo = (ImageView)findViewById(R.id.attachVideo);
        ImageView imgFile = (ImageView)findViewById(R.id.attachFile);
        // All three buttons share this activity as listener, and onClick tells them apart by view
        // id.
        imgImage.setOnClickListener(this);
        imgVideo.setOnClickListener(this);
        imgFile.setOnClickListener(this);
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        if(bundle != null) {
            // A missing key reads as false.
            isFromWriteNewPing = bundle.getBoolean("isFromWriteNewPing");
        }
        // Called on every creation; showBubble returns early once the global flag has been
        // cleared.
        showBubble();
    }

    private void showBubble() {
        // The flag is global and is set false once the prompt finishes or is dismissed, so later
        // openings skip the hint.
        if(!Constants.showBubbleAttach) return;
        int bgCol;
        int priTxtCol;
        int secTxtCol;
        // getColor with a theme argument exists from API 23; older versions fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bgCol = getResources().getColor(R.color.bubblebg,null);
            priTxtCol = getResources().getColor(R.color.bubblepritext,null);
            secTxtCol = getResources().getColor(R.color.bubblesectext,null);
        } else {
            bgCol = getResources().getColor(R.color.bubblebg);
            priTxtCol = getResources().getColor(R.color.bubblepritext);
            secTxtCol = getResources().getColor(R.color.bubblesectext);
        }

        // The prompt targets the file button with a transparent focal colour so the icon stays
        // visible, and touches outside the prompt are captured instead of reaching the dialog.
        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(findViewById(R.id.attachFile))
                .setPrimaryText("Send a picture at Full Resolution")
                .setSecondaryText("by attaching as a file")
                .setFocalColour(Color.TRANSPARENT)
                .setBackgroundColour(bgCol)
                .setPrimaryTextColour(priTxtCol)
                .setSecondaryTextColour(secTxtCol)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        // On these states the prompt is closed, and both preference keys are written
                        // as false. The in-memory flag is cleared so this process does not show
                        // the hint again.
                        if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                            prompt.dismiss();
                            // apply() saves in the background, so the in-memory flag set below is
                            // what stops the hint straight away.
                            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                            SharedPreferences.Editor editor = sh.edit();
                            editor.putBoolean("bubattld", false);
                            editor.putBoolean("keyft", false);
                            editor.apply();
                            Constants.showBubbleAttach = false;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        // Only the three attach buttons are registered here; any other id matches no branch and
        // does nothing.
        int id = v.getId();
        if(id == R.id.attachImage) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Attach Image");
            Intent intent = new Intent();
            // The MIME filter limits the chooser to images, and the result returns to
            // onActivityResult under PickImageId.
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_pic_using)), PickImageId);
            return;
        }
        if(id == R.id.attachVideo) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Attach Video");
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_vid_using)), PickVideoId);
            return;
        }
        if(id == R.id.attachFile) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Attach File");
            Intent intent = new Intent();
            // Any content type is accepted; the hint from showBubble points users here to send
            // pictures at full resolution.
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.share_file_using)), PickFileId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recipient is read now, as the open contact's user name or null, because the send
        // happens later inside a button callback.
        String usrToSend = null;
        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
            usrToSend = MessagesHelper.getMessageInstance().getCurrentContactProfile().userName;
        // A cancelled pick or a missing result intent skips all branches, and the activity stays
        // open.
        if ((resultCode == RESULT_OK) && (data != null)) {
            switch(requestCode) {
                case PickImageId: {
                    // These bounds only size the preview bitmap; the attachment itself is sent
                    // from the uri.
                    final int MAX_HEIGHT = ShowImage.IMG_MAX_HEIGHT, MAX_WIDTH = ShowImage.IMG_MAX_WIDTH;
                    try {
                        Uri uri = data.getData();
                        String filePath = null;
                        boolean validURI = true;
                        // Below Android 10 the uri must resolve to a path, and a failed lookup
                        // marks it invalid; from 10 on the path stays null and only the uri is
                        // used.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            String[] fileDets = Utils.getFilePathFromUri(uri);
                            // Images keep only element 0, while the video and file branches pack
                            // elements 0 to 2 together.
                            if (fileDets != null) filePath = fileDets[0];
                            else validURI = false;
                        }
                        // When invalid, only a toast is shown, and the activity stays open so the
                        // user can pick again.
                        if (validURI) {
                            // Any exception while decoding reaches the outer catch, which closes
                            // the activity.
                            final Bitmap bitmap = Utils.getBitmapAPI29(uri, MAX_HEIGHT, MAX_WIDTH);
                            final Drawable dr = new BitmapDrawable(getResources(), bitmap);
                            // Copies the values into final locals so the anonymous button
                            // listeners can capture them.
                            final String path = filePath;
                            final String usr = usrToSend;
                            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
                            final AlertDialog alertDialog = builder.create();
                            builder.setTitle("Send picture").setMessage("Send this picture ?").setPicture(dr).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // No closes both the dialog and the activity, dropping the
                                    // pick.
                                    alertDialog.dismiss();
                                    finish();
                                }
                            }).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    try {
                                        // sendAttachment always finishes the activity in its
                                        // finally block, so this listener does not call finish().
                                        sendAttachment(uri, MyMessage.MSG_TYPE_IMAGE, path, usr);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            // Makes the dialog window transparent so only the custom dialog
                            // content is drawn.
                            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            alertDialog.show();
                        } else
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Does not seem to be a valid Image, please check");
                    } catch (Exception e) {
                        // Any failure while resolving or building the dialog closes the activity
                        // without a message.
                        finish();
                    }
                    break;
                }
                case PickVideoId: {
                    try {
                        Uri uri = data.getData();
                        // The media-store lookup is tried first, with the generic uri lookup as
                        // the fallback; both run on every version, so name and size can still be
                        // shown from Android 10 on.
                        String[] fileDets, fileDetsMM = Utils.getMediaFilePathFromUri(uri);
                        if (fileDetsMM != null)
                            fileDets = fileDetsMM;
                        else
                            fileDets = Utils.getFilePathFromUri(uri);
                        String filePath = null;
                        // Starts false, unlike the image branch: below Android 10 a null lookup
                        // leaves it invalid, and from 10 on it is set true whatever the lookup
                        // returned.
                        boolean validURI = false;
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (fileDets != null) {
                                // Joins three elements with ':::', e.g. a, b and 1024 give
                                // "a:::b:::1024"; sendAttachment passes this string on unchanged
                                // as the filepath extra.
                                filePath = fileDets[0] + ":::" + fileDets[1] + ":::" + fileDets[2];
                                validURI = true;
                            }
                        } else
                            validURI = true;
                        if (validURI) {
                            String message = "";
                            // Element 1 and element 2, formatted by getByteSizeToDisplay, go into
                            // the message; with fewer than three details the message stays empty.
                            if (fileDets != null && fileDets.length > 2) {
                                message = "Send this video ?" + "\n\n" + fileDets[1] + "\n" + "( " + Utils.getByteSizeToDisplay(fileDets[2]) + " )";
                            }
                            final String path = filePath;
                            final String usr = usrToSend;
                            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
                            final AlertDialog alertDialog = builder.create();
                            // Unlike the image dialog, no picture is set; only the message
                            // describes the video.
                            builder.setTitle("Send video").setMessage(message).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    finish();
                                }
                            }).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    try {
                                        // Sent as a video type; the packed path is null from
                                        // Android 10.
                                        sendAttachment(uri, MyMessage.MSG_TYPE_VIDEO, path, usr);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            alertDialog.show();
                        } else
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Does not seem to be a valid Video, please check");
                    } catch (Exception e) {
                        // A failed lookup or dialog build closes the activity.
                        finish();
                    }
                    break;
                }
                case PickFileId: {
                    try {
                        Uri uri = data.getData();
                        // Unlike the video branch, only the generic uri lookup is used for
                        // arbitrary files.
                        String[] fileDets = Utils.getFilePathFromUri(uri);
                        String filePath = null;
                        boolean validURI = false;
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (fileDets != null) {
                                // Same ':::' packing as the video branch.
                                filePath = fileDets[0] + ":::" + fileDets[1] + ":::" + fileDets[2];
                                validURI = true;
                            }
                        } else
                            validURI = true;
                        if (validURI) {
                            String message = "";
                            if (fileDets != null && fileDets.length > 2) {
                                // Element 1 and the formatted size of element 2 form the message;
                                // it stays empty when fewer than three details are known.
                                message = "Send this file ?" + "\n\n" + fileDets[1] + "\n" + "( " + Utils.getByteSizeToDisplay(fileDets[2]) + " )";
                            }
                            final String path = filePath;
                            final String usr = usrToSend;
                            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
                            final AlertDialog alertDialog = builder.create();
                            builder.setTitle("Send file").setMessage(message).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    finish();
                                }
                            }).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    try {
                                        sendAttachment(uri, MyMessage.MSG_TYPE_FILE, path, usr);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            alertDialog.show();
                        } else
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Unable to get Path of File");
                    } catch (Exception e) {
                        // A failed lookup or dialog build closes the activity.
                        finish();
                    }
                    break;
                }
            }
        }
        // Always forwarded to super, after any dialog or toast has been shown.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Type is one of the MyMessage MSG_TYPE codes; path is null from Android 10; usrToSend may be
     * null when no contact is open.
     */
    private void sendAttachment(Uri uri, int Type, String path, String usrToSend) {
        try {
            if (isFromWriteNewPing) { // no current contact yet, so let the user pick contacts first
                Intent i = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SelectContactsGridView.class);
                // Passes the type code and packed path on to contact selection. From Android 10
                // the path is null and the uri is passed instead.
                i.putExtra("src", SelectContactsGridView.INVOKE_NEWPING);
                i.putExtra("filetype", Type);
                i.putExtra("filepath", (path != null) ? path : uri.toString());
                // The uri is also set as data with a read grant, so the next activity can open the
                // content.
                i.setData(uri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Stores ChatMainScreen's class name as the last screen, not this activity's.
                Utils.storeLastScreenName(ChatMainScreen.class.getName());
                startActivity(i);
            } else {
                // A uri that offers no persistable grant throws here; that is ignored, and sending
                // goes on with the temporary grant added below.
                try {
                    // Keep read access to the uri for the send service
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                }
                List<Attachment> toSend = new ArrayList<Attachment>();
                // Builds one Attachment from the recipient and the uri string; the path argument
                // is not used on this branch.
                Attachment att = new Attachment(usrToSend, uri.toString(), Type, null, null, true);
                toSend.add(att);
                Intent sendInt = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendAttachmentService.class);
                sendInt.setData(uri);
                sendInt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Gson gs = new Gson();
                // Gson turns the list into a JSON array with one element, sent under the "tosend"
                // key.
                sendInt.putExtra("tosend", gs.toJson(toSend));
                // Started from the application context, with the uri as data and a read grant.
                XMPPConnHelper.getXmppConnInstance().appContext.startService(sendInt);
            }
        } catch (Exception e) {
        } finally {
            // Runs after success or failure alike, so the dialog activity always closes once a
            // send has been attempted.
            finish();
        }
    }
}
