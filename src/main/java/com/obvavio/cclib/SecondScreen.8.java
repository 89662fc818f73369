package com.obvavio.cclib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.mbs.emoticon.EmojiconEditText;
import com.mbs.emoticon.EmojiconGridView;
import com.mbs.emoticon.EmojiconsPopup;
import com.mbs.emoticon.emoji.Emojicon;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import com.obvavio.cclib.model.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversation screen. It shows the message list and handles the emoji popup, sending audio clips,
 * typing notifications and the PIN dialog, and it reacts to profile and message events.
 */
public class SecondScreen extends AppCompatActivity implements View.OnClickListener,Events, IEventsProgressInd, IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry,
        CustomConvAdapter.EventsListener {

    /**
     * Static, so every instance of this screen shares one runnable. Its runCategory is overwritten
     * before each post.
     */
    private static MyRunnable runnable;
    /**
     * Static typing flag. The watcher sends the started call (9) only while it is false and the
     * stopped call (10) only while it is true.
     */
    private static boolean amTypingSent = false;
    private CustomConvAdapter convViewAdapter;
    private ListView lstConvList;
    private MyThread tStartedTyping;
    private MyThread tStoppedTyping;
    private CustomToolbar secondScreenToolBar;
    private MediaRecorder mediaRecorder;
    private String audioClipPath;
    private boolean inAudioMode;

    /**
     * stop must come before release. The recorder is set to null afterwards so that it cannot be
     * used again.
     */
    private void stopAudioRecording() {

        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            ((TextView) findViewById(R.id.lblRecordAudio)).setVisibility(View.INVISIBLE);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before sending the recorded clip. Yes starts SendAttachmentService
     * with a one-item JSON list, and both buttons clear audioClipPath.
     */
    private void sendAudioClip() {

        try {
            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            // The dialog is created before the buttons are attached because both click listeners
            // capture it to dismiss it.
            final AlertDialog alertDialog = builder.create();
            // Set the Alert Dialog Message
            builder.setTitle("Send audio clip ?")
                    .setMessage("Wish to send the audio clip ?")
                    .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            try {
                                String sFullFilePath;
                                Uri uri = Uri.parse(audioClipPath);
                                // Up to API 28 the clip path is read as a plain file; from API 29
                                // it is treated as a content URI and its name and size come from
                                // the content resolver instead.
                                if (Build.VERSION.SDK_INT <= 28) {
                                    File f = new File(uri.getPath());
                                    // A missing file aborts quietly: the dialog is already
                                    // dismissed and audioClipPath is left as it was.
                                    if (!f.exists()) {
                                        return;
                                    }
                                    // The attachment descriptor is "path:::name:::size", e.g.
                                    // "/data/clip.3gp:::clip.3gp:::" followed by the display form
                                    // of the byte length.
                                    sFullFilePath = f.getAbsolutePath() + ":::" + f.getName() + ":::" + Utils.getByteSizeToDisplay(String.valueOf(f.length()));
                                } else {
                                    // Both stay null when the cursor is null, has no row or lacks
                                    // a column, and then the text "null" ends up in the
                                    // descriptor.
                                    String fileName = null, fileSize = null;
                                    String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                                    Cursor cursor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().query(uri, projection, null, null, null);
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {

                                            //Get name
                                            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                            if (columnIndex > -1) {
                                                fileName = cursor.getString(columnIndex);
                                            }

                                            //Get file size
                                            columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                            if (columnIndex > -1) {
                                                fileSize = Utils.getByteSizeToDisplay(cursor.getString(columnIndex));
                                            }
                                        }

                                        cursor.close();
                                    }
                                    sFullFilePath = uri.toString() + ":::" + fileName + ":::" + fileSize;
                                }
                                List<Attachment> allAttachments = new ArrayList<>();
                                Attachment attachment = new Attachment(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, sFullFilePath,
                                        3, null, null, false);
                                allAttachments.add(attachment);
                                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendAttachmentService.class);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The service receives the attachments as a JSON array under
                                // "tosend".
                                intent.putExtra("tosend", new Gson().toJson(allAttachments));
                                XMPPConnHelper.getXmppConnInstance().appContext.startService(intent);
                                // Cleared only after the service was started; on an exception the
                                // path is kept.
                                audioClipPath = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
            builder.setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    audioClipPath = null;
                }
            });
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a ":::"-joined attachment descriptor for a message, or returns null when nothing
     * usable is found. Category 1 takes the image branch, 2 and 3 the file branch. Any exception,
     * including a bad number, is swallowed and returns whatever was built so far, normally null.
     */
    private String getFilePath(String allDetails, int nCategory, byte[] thumbNail, int nOGMsg) {

        String sFileName;
        String[] fields;
        String sThumbNail;
        Cursor cursor;

        sFileName = null;
        try {
            if (nCategory == 1) {   //Image
                if (MessagesHelper.getMessageInstance().isImageAvailable(allDetails, nOGMsg)) {
                    String sImagePath = MessagesHelper.getMessageInstance().getImagePath(allDetails, nOGMsg);
                    //Go further only if the image file exists
                    if (!Utils.fileExists(sImagePath))
                        return null;
                    sFileName = sImagePath;
                } else {
                    //Fall back to the comma separated details together with the thumbnail
                    fields = allDetails.split(",");
                    // At least three comma fields are needed, and fields[2] must parse as a long.
                    // For example "a,b,120" gives "xx:::b:::a:::120:::" followed by the thumbnail
                    // JSON.
                    if (fields.length > 2) {
                        sThumbNail = fields[0];
                        sFileName = "xx:::" + fields[1] + ":::" + sThumbNail + ":::" + fields[2] + ":::" + MessagesHelper.getMessageInstance().convertByteArrayJson(thumbNail,
                                1, sThumbNail, Long.valueOf(fields[2]));
                    }
                }
            }
            else if (nCategory == 2 || nCategory == 3) {


                if (nOGMsg == 1) {
                    // A leading "xx" marks a descriptor built from comma details, so it is
                    // returned unchanged.
                    if ((fields = allDetails.split(":::"))[0].equalsIgnoreCase("xx")) {
                        return allDetails;
                    }
                    String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                    cursor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().query(Uri.parse(fields[0]), projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            // With three fields the layout is path, name, size; with four fields
                            // field 1 is skipped. Any other count leaves the result null.
                            if (fields.length == 3)
                                sFileName = fields[0] + ":::" + fields[1] + ":::" + Utils.getByteSizeToDisplay(fields[2]);
                            else if (fields.length == 4)
                                sFileName = fields[0] + ":::" + fields[2] + ":::" + Utils.getByteSizeToDisplay(fields[3]);
                        }

                        cursor.close();
                    }

                    // Fallback when the URI could not be resolved but a plain file exists. Here
                    // the size is kept raw, not formatted for display.
                    if (sFileName == null && new File(fields[0]).exists()) {

                        if (fields.length == 3)
                            sFileName = fields[0] + ":::" + fields[1] + ":::" + fields[2];
                        else if (fields.length == 4)
                            sFileName = fields[0] + ":::" + fields[2] + ":::" + fields[3];
                    }
                } else {
                    // split never yields a null element, so only the length test matters. For
                    // example "a,b,c" gives "xx:::b:::a:::c".
                    if ((fields = allDetails.split(","))[0] != null && fields.length > 2) {
                        sFileName = "xx:::" + fields[1] + ":::" + fields[0] + ":::" + fields[2];
                    } else {
                        fields = allDetails.split(":::");
                        String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                        cursor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().query(Uri.parse(fields[0]), projection, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {

                                //Use the first definition for display name
                                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                String strFileName = null;
                                if (columnIndex > -1)
                                    strFileName = cursor.getString(columnIndex);

                                String strFileSize;
                                // Without a size field the size shows as "TBC".
                                if (fields.length > 1)
                                    strFileSize = Utils.getByteSizeToDisplay(fields[1]);
                                else
                                    strFileSize = "TBC";
                                sFileName = fields[0] + ":::" + strFileName + ":::" + strFileSize;
                            }

                            cursor.close();
                        }

                        if (sFileName == null && new File(fields[0]).exists()) {
                            String sFNameTemp = Utils.getFileName(fields[0]);
                            String sSizeTemp;
                            if (fields.length > 1) {
                                sSizeTemp = fields[1];
                            } else {
                                // In the file fallback a missing size becomes the raw value "0".
                                sSizeTemp = "0";
                            }
                            sFileName = fields[0] + ":::" + sFNameTemp + ":::" + sSizeTemp;
                        }
                    }
                }
            }

        } catch (NumberFormatException nfea) {
            nfea.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return sFileName;

    }

    /**
     * The navigation bar height is the real display height minus the usable height, e.g. 2340 -
     * 2214 = 126 px. It is 0 when there is no bar or below API 17.
     */
    private int getSoftButtonsBarHeight() {
        // getRealMetrics is only available with API 17 and +
        int usableHeight = 0;
        int realHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    //region Event control
    private void setEmoticonEvents() {
        try {
            // The popup and views are built inside a post to the main looper, because views must
            // be touched on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        final View rootView = findViewById(R.id.root_view_second_screen);
                        final EmojiconEditText emojiconEditText = findViewById(R.id.chatText);
                        emojiconEditText.setEmojiconSize(40);
                        final ImageView emojiButton = findViewById(R.id.emoticon_btn);
                        int softButtons = getSoftButtonsBarHeight();
                        final EmojiconsPopup popup = new EmojiconsPopup(rootView, SecondScreen.this);
                        popup.setSizeForSoftKeyboard(softButtons);

                        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

                            @Override
                            public void onEmojiconClicked(Emojicon emojicon) {
                                emojiconEditText.append(emojicon.getEmoji());
                            }
                        });

                        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

                            @Override
                            public void onEmojiconBackspaceClicked(View v) {
                                // Action 0 is ACTION_DOWN, so each backspace tap sends one DEL
                                // press to the edit text.
                                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                                emojiconEditText.dispatchKeyEvent(event);
                            }
                        });

                        //If the emoji popup is dismissed, change emojikeyboardIcon to smile icon
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                changeEmojiKeyboardIcon(emojiButton, R.drawable.smiley);
                            }
                        });

                        //If the text keyboard closes, also dismiss the emoji popup
                        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

                            @Override
                            public void onKeyboardOpen(int keyBoardHeight) {

                            }

                            @Override
                            public void onKeyboardClose() {
                                if (popup.isShowing())
                                    popup.dismiss();
                            }
                        });

                        //On emoji clicked, add it to edittext
                        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

                            @Override
                            public void onEmojiconClicked(Emojicon emojicon) {
                                emojiconEditText.append(emojicon.getEmoji());
                            }
                        });

                        //On backspace clicked, emulate the KEYCODE_DEL key event
                        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

                            @Override
                            public void onEmojiconBackspaceClicked(View v) {
                                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                                emojiconEditText.dispatchKeyEvent(event);
                            }
                        });

                        // To toggle between text keyboard and emoji keyboard keyboard(Popup)
                        emojiButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                //If popup is not showing => emoji keyboard is not visible, we need to show it
                                try {
                                    if (!popup.isShowing()) {

                                        //If keyboard is visible, simply show the emoji popup
                                        if (popup.isKeyBoardOpen()) {
                                            popup.showAtBottom();
                                            changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                                        } else {
                                            // With the keyboard closed, the field is focused first
                                            // so that showSoftInput has a focused view to attach
                                            // to. The popup is marked pending so that it appears
                                            // once the keyboard opens.
                                            emojiconEditText.setFocusableInTouchMode(true);
                                            emojiconEditText.requestFocus();
                                            popup.showAtBottomPending();
                                            final InputMethodManager inputMethodManager = (InputMethodManager) SecondScreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
                                            changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                                        }
                                    }

                                    //If popup is showing, simply dismiss it to show the underlying text keyboard
                                    else {
                                        popup.dismiss();
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        });

                        //On text keyboard clicked, check if emoji keyboard is visible, if yes then hide it
                        emojiconEditText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (popup.isShowing()) {
                                    popup.dismiss();
                                }
                            }
                        });

                        //to capture the character entered by user
                        emojiconEditText.addTextChangedListener(getTextWatcher());
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {

        }
    }
    //endregion

    @Override
    public void ProfileChanged(MyContact contact) {

        // Only reacts when the changed contact is the one currently open. The null check must come
        // before the userName comparison.
        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && contact.userName.equalsIgnoreCase(
                MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
            // The toolbar is updated on the UI thread because this callback may arrive on another
            // thread.
            SecondScreen.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile().profile_pic != null) {
                            secondScreenToolBar.setIcon(MessagesHelper.getMessageInstance().getCurrentContactProfile().profile_pic, ImageView.ScaleType.CENTER_CROP);
                        } else {
                            secondScreenToolBar.setIcon(R.drawable.nuway_logo_ab, ImageView.ScaleType.CENTER_INSIDE);
                        }
                        secondScreenToolBar.setTitle(MessagesHelper.getMessageInstance().getCurrentContactProfile().displayName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});
            }
    }

    //region Message Refresh handlers

    @Override
    public void RefreshView(String sAllCategory) {

        // The categories are matched as substrings, so "ALL" or "CONV" anywhere in the string,
        // e.g. "MSG,CONV", triggers a refresh.
        if (sAllCategory.indexOf("ALL") > -1 || sAllCategory.indexOf("CONV") > -1) {
            runnable.runCategory = 1;
            lstConvList.post(runnable);
        }
    }

    @Override
    public void RemoveMsg(long lMessageID, String sAllCategory) {

        if (sAllCategory.indexOf("ALL") > -1 || sAllCategory.indexOf("CONV") > -1) {
            try {
                int nTotalItems = convViewAdapter.getCount();
                ConvRowItem item;
                // Only the first item with this origin id is removed. The break also stops the
                // loop from reading past the shortened list.
                for (int nI = 0; nI < nTotalItems; nI++) {
                    item = (ConvRowItem) convViewAdapter.getItem(nI);
                    if (item.msgIdFromOrigin == lMessageID) {
                        convViewAdapter.remove(item);
                        break;
                    }
                }
                // The list is refreshed even when no item matched.
                runnable.runCategory = 1;
                lstConvList.post(runnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //endregion

    private TextWatcher getTextWatcher() {

        TextWatcher txtWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    ImageView btnSendMsg = findViewById(R.id.Send);
                    ImageView btnAttach = findViewById(R.id.launch_camera);
                    ImageView imgAttach = findViewById(R.id.imgAttach);
                    // Non-empty text switches to send mode and fades the attach buttons out over
                    // 500 ms. Empty text switches to audio mode and fades them back in over 1500
                    // ms.
                    if (s.toString().length() > 0) {


                        //If the contact is online send him typing notification
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && !amTypingSent &&
                                MessagesHelper.getMessageInstance().getCurrentContactProfile().isActive == 1) {
                            tStartedTyping = new MyThread();
                            tStartedTyping.callType = 9;
                            tStartedTyping.start();
                        }
                        inAudioMode = false;
                        btnSendMsg.setImageResource(R.drawable.ic_send_msg);
                        btnAttach.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // GONE is set at the end of the fade so that the hidden buttons
                                // give up their layout space.
                                btnAttach.setVisibility(View.GONE);
                            }
                        });
                        imgAttach.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                imgAttach.setVisibility(View.GONE);
                            }
                        });
                    }
                    else {

                        //If the contact is online send him typing stopped notification
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && amTypingSent &&
                                MessagesHelper.getMessageInstance().getCurrentContactProfile().isActive == 1) {
                            tStoppedTyping = new MyThread();
                            tStoppedTyping.callType = 10;
                            tStoppedTyping.start();
                        }
                        inAudioMode = true;
                        btnSendMsg.setImageResource(R.drawable.ic_mic);
                        btnAttach.animate().alpha(1.0f).setDuration(1500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // VISIBLE is set at the start so that the fade-in can be seen.
                                btnAttach.setVisibility(View.VISIBLE);
                            }
                        });
                        imgAttach.animate().alpha(1.0f).setDuration(1500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                imgAttach.setVisibility(View.VISIBLE);
                            }
                        });


                    }
                }
                catch(Exception ex) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        return txtWatcher;
    }

    /**
     * Watcher for the PIN dialog. Every keystroke is checked, and on the first match the PIN is
     * stored, data is loaded and the dialog closes.
     */
    private TextWatcher getTextWatcherGdLock(final androidx.appcompat.app.AlertDialog alertDialog) {

        TextWatcher txtWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (s.toString().length() > 0) {
                        if (MessagesHelper.getMessageInstance().checkIfPinMatches(s.toString())) {
                            // Integer.valueOf drops leading zeros, so "0123" is stored as 123.
                            // Non-numeric text or a value beyond the int range throws, the
                            // exception is swallowed and the dialog stays open.
                            MessagesHelper.getMessageInstance().userEnteredGdLock = Integer.valueOf(s.toString());
                            getDataOnLoad();
                            alertDialog.dismiss();
                        }
                    }
                }
                catch(Exception ex) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        return txtWatcher;
    }

}
