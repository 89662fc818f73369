package com.obvavio.cclib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import com.obvavio.cclib.model.Attachment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class SecondScreen extends AppCompatActivity implements View.OnClickListener , Events,
        IEventsProgressInd, IEventsRecall, IEventsUser, IEventsAttachments,
        IEventsEnquiry, CustomConvAdapter.EventsListener
{
    private static MyRunnable runnable;

    /**
     * Static, so the loaded rows are shared by every instance and replaced by each getData call.
     */
    private static ArrayList<ConvRowItem> convRowItems;

    private ListView lstConvList;
    private CustomConvAdapter convViewAdapter;

    private CustomToolbar secondScreenToolBar;

    // 1 - new message mode
    private int invokeMode                              = 0;

    private Uri uriCameraPic;
    private File cameraPicFile;

    private boolean hasSpeechPermissions;
    private boolean inAudioMode;

    @Override
    public void UserAction(String contactUserName, String originatorUserName,
                           String originatorPublicName, int msgType) {

        // Events for any contact other than the open one are dropped here, on the calling thread,
        // before anything is posted. The name match ignores case.
        if (!contactUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().
                getCurrentContactProfile().userName)) {
            return;
        }

        // The toolbar may only be touched on the main thread, so the subtitle change is posted to
        // the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    StringBuilder updateTxt = new StringBuilder();

                    // A null originator gives the bare status text with no "name is " prefix.
                    if (originatorUserName != null) {

                        MyContact fromContact = MessagesHelper.getMessageInstance().
                                getContact(originatorUserName);

                        // The local contact's display name wins; the public name is used only for
                        // users not in the contacts.
                        if (fromContact != null) {
                            updateTxt.append(fromContact.displayName);
                        } else {
                            updateTxt.append(originatorPublicName);
                        }

                        updateTxt.append(" is ");
                    }

                    switch (msgType) {

                        case 201:
                            updateTxt.append(getResources().getString(R.string.lbl_user_typing));
                            break;

                        // These four codes all show the open contact's last-seen time, not the
                        // originator's.
                        case 202:
                        case 204:
                        case 206:
                        case 208:
                            if (MessagesHelper.getMessageInstance().
                                    getCurrentContactProfile().lastSeenTime != null) {
                                updateTxt.append(MessagesHelper.getMessageInstance().
                                        getCurrentContactProfile().lastSeenTime);
                            } else {
                                // With no last-seen time, the builder is cleared, including any
                                // "name is " prefix, so the subtitle ends up empty rather than
                                // half a sentence.
                                updateTxt.setLength(0);
                            }
                            break;

                        case 203:
                            updateTxt.append(getResources().getString(R.string.lbl_user_sending_img));
                            break;

                        case 205:
                            updateTxt.append(getResources().getString(R.string.lbl_user_sending_video));
                            break;

                        case 207:
                            updateTxt.append(getResources().getString(R.string.lbl_user_sending_file));
                            break;

                        // An unknown code leaves only the prefix, or an empty string when the
                        // originator is null.
                        default:
                            break;
                    }

                    secondScreenToolBar.setSubTitle(updateTxt.toString());

                } catch (Exception ignored) {}

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode) {

                case 1240:

                    if (GoogleMapUtils.myLocationObj == null)
                        GoogleMapUtils.myLocationObj = new GetMyCoord();

                    // A shared GetMyCoord is created first if none exists, then updates start.
                    GoogleMapUtils.myLocationObj.startUpdate();

                    break;

                case 1439:

                    try {

                        // cameraPicFile and uriCameraPic must be set before the camera was
                        // launched. A null file throws into the catch below and no dialog appears.
                        Drawable d = Utils.getDrawableFromCamera(this,
                                data,
                                uriCameraPic,
                                cameraPicFile.getAbsolutePath());

                        final CustomAlertDialogBuilder
                                dialogBuilder = new CustomAlertDialogBuilder(this);

                        // The dialog is created first because both button listeners capture
                        // actionsWindow to dismiss it.
                        final AlertDialog actionsWindow = dialogBuilder.create();

                        dialogBuilder.setTitle("Send picture")
                                .setMessage("Send this picture ?")
                                .setPicture(d)
                                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        actionsWindow.dismiss();
                                    }
                                })
                                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        actionsWindow.dismiss();

                                        try {

                                            List<Attachment> listAttachToPost = new ArrayList<>();

                                            // One attachment, type 1, addressed to the open
                                            // contact, sent as a JSON list under "tosend".
                                            listAttachToPost.add(
                                                    new Attachment(MessagesHelper.getMessageInstance().
                                                            getCurrentContactProfile().userName,
                                                            uriCameraPic.toString(),
                                                            1,
                                                            null,
                                                            null,
                                                            false));

                                            Intent i = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                                                    SendAttachmentService.class);
                                            // The URI goes as intent data with the read-grant flag
                                            // so the service can open it.
                                            i.setData(uriCameraPic);
                                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            i.putExtra("tosend", new Gson().toJson(listAttachToPost));
                                            XMPPConnHelper.getXmppConnInstance().appContext.startService(i);

                                        } catch (Exception ignored) {}
                                    }
                                });

                        // The transparent window background lets the custom layout's own shape
                        // show without the default frame.
                        actionsWindow.getWindow().setBackgroundDrawable(new
                                ColorDrawable(Color.TRANSPARENT));
                        actionsWindow.show();


                    } catch (Exception ignored) {}

                    break;

                case 3948:

                    try {
                        if (data != null) {

                            ArrayList<String> speechResult = data
                                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                            // A null or empty result list returns from onActivityResult and leaves
                            // the chat text unchanged.
                            if (speechResult == null || speechResult.size() < 1) {
                                return;
                            }

                            // take the most probable match
                            final EditText txtChat = (EditText) findViewById(R.id.chatText);

                            // improve readability
                            String finalSentence = speechResult.get(0);
                            // This replaces whatever was already typed.
                            txtChat.setText(Utils.toSentenceCase(finalSentence));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

    }

    @Override
    public void ShowToast(final String toastMsg) {
        // Safe to call from any thread, because the toast is shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Reply state is static so it outlives a single activity instance. getData reads it to decide
     * whether the reply section shows.
     */
    private static String txtOfMsgRepliedTo;
    private static String userWhoSentMsg;
    private static String replyTextAt;

    private void launchSecondScreen() {


        // Any exception below ends setup at once, so everything after the failing step is skipped:
        // toolbar, event registration, list and data load.
        try {

            // The keyboard starts hidden, and the layout shrinks instead of being covered when the
            // keyboard opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper
                    .getXmppConnInstance().appContext);

            String bgToSet = myPrefs.getString("convbgimagepref",
                    "defaultconvscr");

            // A stored "default" is treated the same as "defaultconvscr".
            if (bgToSet.equalsIgnoreCase("default")) {
                bgToSet = "defaultconvscr";
            }

            // The theme has to be applied before setContentView, or the inflated views keep the
            // old theme.
            Utils.setThemeMm(this, bgToSet, "NoActionBar");

            setContentView(R.layout.activity_second_screen);

            // set background image if we have one chosen by user
            if (bgToSet.equalsIgnoreCase("custombg")) {
                // The custom background is used only when the folder, the "custombgname"
                // preference and the file all exist. Otherwise the theme's background stays.
                File rootCustomImgFolder = new File(Utils.GetRootDirectory()
                        .getAbsolutePath(), "NuWay/Attachments/Outgoing");

                if (rootCustomImgFolder.exists()) {
                    String imgName = myPrefs.getString("custombgname", null);

                    if (imgName != null) {

                        RelativeLayout scrollViewLayout = findViewById(R.id.lytListSection);

                        File customImage = new File(rootCustomImgFolder
                                .getAbsolutePath(), imgName);

                        if (customImage.exists()) {

                            // getUriForFile throws if the file lies outside the paths the provider
                            // exposes, which lands in the catch below.
                            Bitmap imgPropic = MediaStore.Images.Media
                                    .getBitmap(getContentResolver(),
                                            FileProvider.getUriForFile(this,
                                                    getString(R.string.file_provider_authority),
                                                    customImage));

                            if (imgPropic != null) {
                                scrollViewLayout.setBackground(new BitmapDrawable(getResources(), imgPropic));
                            }

                        }
                    }
                }
            }

            // find our new toolbar to attach it to our base activity
            secondScreenToolBar = findViewById(R.id.toolbar);
            setSupportActionBar(secondScreenToolBar);
            secondScreenToolBar.setOnBackPressed(this);

            if (invokeMode == 1) {
                secondScreenToolBar.setTitle("New message");

                // show multi contacts note
                TextView grpNote = findViewById(R.id.lbl_MultiContactsPing_note);

                if (grpNote != null) {
                    if (invokeMode == 1) {
                        grpNote.setVisibility(View.VISIBLE);
                    } else {
                        grpNote.setVisibility(View.GONE);
                    }
                }
            }

            // wait for new message event
            EventsHandler.getEventHandlerInstance().
                    RegisterForEvent(this, "TextMessageIncoming");

            // wait for new file event
            IEventsHandlerAttachments.getEventHandlerInstance().
                    RegisterForEvent(this, "FileIncoming");

            IEventsHandlerAttachments.getEventHandlerInstance().
                    RegisterForEvent(this, "AttachmentDownloaded");

            //wait for other user status update
            EventsHandler.getEventHandlerInstance().RegisterForEvent(this,
                    "StatusChanged");

            lstConvList = findViewById(R.id.convView);
            lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);

            // post runnable on the main thread
            runnable = new MyRunnable();
            runnable.runCategory = 2;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);

            // With gdLockActive and no PIN yet set, history is not loaded here. getDataOnLoad runs
            // only in the else branch.
            if (MessagesHelper.getMessageInstance().getCurrentContactProfile().gdLockActive
                    && !MessagesHelper.getMessageInstance().isGdLockPinSet()) {
                askForPinToUnlock();
            } else {
                getDataOnLoad();
            }

            showBubbles();
            checkSpeechPermissions();
            // Set whether or not the speech permissions were granted.
            inAudioMode = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the first myprofile row has a non-null username. An empty table or a
     * database error gives false.
     */
    private Boolean checkMyProfileExists() {
        Boolean returnResult = false;

        try {
            SQLiteDatabase dbObj = DbHelper.getDbHelperInstance().getReadableDatabase();

            Cursor cursor = dbObj.rawQuery("SELECT username " +
                            "FROM myprofile;"
                    , null);

            if (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    returnResult = true;
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnResult;
    }

    private void launchRegistrationScreen() {
        try {
            Class<?> screenToLaunch = null;

            try {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

                // The class named in "lastactivity" is started. It falls back to SplashActivity
                // when no name is stored or the name is unknown. Other failures are dropped
                // silently.
                screenToLaunch = Class.forName(prefs.getString("lastactivity",
                        SplashActivity.class.getName()));

            } catch (ClassNotFoundException e) {
                screenToLaunch = SplashActivity.class;
            }

            if (screenToLaunch != null)
                startActivity(new Intent(this, screenToLaunch));

        } catch (Exception ignored) {}
    }

    /**
     * History is read on this thread first. Then MyThread with callType 12 runs in the background.
     * It holds the activity only weakly, so a finished screen can be collected.
     */
    private void getDataOnLoad() {
        getData();

        MyThread t = new MyThread();
        t.callType = 12;
        t.activity = new WeakReference<>(this);
        t.start();
    }

    private void askForPinToUnlock() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.prompt, null);

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);
        TextView lblPin = promptsView.findViewById(R.id.lblPrompt);
        lblPin.setText("Enter PIN");
        final EditText pinText = promptsView.findViewById(R.id.txtPrompt);
        pinText.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinText.setHint("Enter PIN to unlock");

        // Not cancelable, so back and outside taps do nothing. Only Cancel or the text watcher can
        // close it.
        alertDialogBuilder.setCancelable(false).
                setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        androidx.appcompat.app.AlertDialog alertD = alertDialogBuilder.create();

        // There is no OK button. The PIN is checked as it is typed by the watcher, which gets the
        // dialog.
        pinText.addTextChangedListener(getTextWatcherGdLock(alertD));

        alertD.show();
    }

    private void showBubbles() {

        int bubbleBg;
        int bubblePriTxt;
        int bubbleSecTxt;

        // getColor(int, Theme) exists from API 23. Older releases use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBg = getResources().getColor(R.color.bubblebg, null);
            bubblePriTxt = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTxt = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBg = getResources().getColor(R.color.bubblebg);
            bubblePriTxt = getResources().getColor(R.color.bubblepritext);
            bubbleSecTxt = getResources().getColor(R.color.bubblesectext);
        }

        // The audio prompt is chained inside this one. It shows only after state 8 here, so when
        // showBubbleImpPing is false it never appears from this method.
        if (Constants.showBubbleImpPing) {

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(findViewById(R.id.impMsg))
                    .setPrimaryText("Get your friends' attention")
                    .setSecondaryText("* Mark message as Important, it notifies with a different tone" + "\n\n" +
                            "* Send a Sticky note, it is always displayed on top")
                    .setFocalColour(Color.TRANSPARENT)
                    .setBackgroundColour(bubbleBg)
                    .setPrimaryTextColour(bubblePriTxt)
                    .setSecondaryTextColour(bubbleSecTxt)
                    .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                    .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                    .setAutoDismiss(true)
                    .setAutoFinish(true)
                    .setCaptureTouchEventOutsidePrompt(true)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {

                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                            if (state == 8) {

                                prompt.dismiss();

                                // Stored flags keep the bubble from showing in later runs. The
                                // Constants flag covers the running process.
                                SharedPreferences.Editor editor = PreferenceManager
                                        .getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext)
                                        .edit();
                                editor.putBoolean("bubconvld", false);
                                editor.putBoolean("keyft", false);
                                editor.apply();
                                Constants.showBubbleImpPing = false;

                                if (Constants.showBubbleAudio) {

                                    new MaterialTapTargetPrompt.Builder(SecondScreen.this)
                                            .setTarget(findViewById(R.id.Send))
                                            .setPrimaryText("Speak and send as text")
                                            .setSecondaryText("1. Touch once, talk and convert it to text" + "\n\n" +
                                                    "2. Press and hold, talk and send as audio clip")
                                            .setFocalColour(Color.TRANSPARENT)
                                            .setBackgroundColour(bubbleBg)
                                            .setPrimaryTextColour(bubblePriTxt)
                                            .setSecondaryTextColour(bubbleSecTxt)
                                            .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                                            .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                                            .setAutoDismiss(true)
                                            .setAutoFinish(true)
                                            .setCaptureTouchEventOutsidePrompt(true)
                                            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {

                                                @Override
                                                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                                    if (state == 8) {

                                                        prompt.dismiss();

                                                        SharedPreferences.Editor editor = PreferenceManager
                                                                .getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext)
                                                                .edit();
                                                        editor.putBoolean("bubconvaudio", false);
                                                        editor.putBoolean("keyft", false);
                                                        editor.apply();
                                                        Constants.showBubbleAudio = false;
                                                    }
                                                }
                                            }).show();
                                }
                            }
                        }
                    }).show();
        }
    }

    private void checkSpeechPermissions() {

        String[] permissions;

        // Below this level permissions are granted at install, so they count as held. Otherwise
        // hasSpeechPermissions stays false until they are granted.
        if (Utils.isMMOrLater) {

            permissions = new String[] {
                    Manifest.permission.INTERNET,
                    Manifest.permission.RECORD_AUDIO};

            if (Utils.hasPermissions(XMPPConnHelper.
                    getXmppConnInstance().appContext, permissions)) {
                hasSpeechPermissions = true;
            } else {
                Utils.askForPermissions(this,
                        permissions,
                        5494,
                        getResources().getString(R.string.lbl_audio_permissions));
            }
        } else {
            hasSpeechPermissions = true;
        }

    }

    private void getData() {
        MyContact currentContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();

        // With no current contact, nothing is loaded and the list keeps its old adapter.
        if (currentContact == null)
            return;

        // The counter is reset before the newest batch is fetched, so paging starts over on every
        // call.
        totalMsgsLoaded = 0;

        convRowItems = getLatestBatchOfConversations();

        // MessagesHelper gets the same list object that the adapter below wraps.
        MessagesHelper.getMessageInstance().setCurrContactRowItems(convRowItems);

        getNextSet();

        convViewAdapter = null;
        // A fresh adapter is built on each call, so the list shows only rows loaded by this call.
        convViewAdapter = new CustomConvAdapter(SecondScreen.this, convRowItems);

        /* set up toolbar and show username we are talking to */
        if (currentContact.getProfilePic() != null)
            secondScreenToolBar.setIcon(currentContact.profile_pic, ImageView.ScaleType.CENTER_CROP);
        else
            secondScreenToolBar.setIcon(R.drawable.nuway_logo_ab, ImageView.ScaleType.CENTER_INSIDE);

        secondScreenToolBar.setTitle(currentContact.displayName);
        secondScreenToolBar.setSubTitle("");

        /* populate listview with chat history */
        lstConvList.setAdapter(convViewAdapter);

        /* scroll to end */
        lstConvList.setSelection(lstConvList.getCount() - 1);

        /* show or hide reply section */
        final View replyToTextSection = findViewById(R.id.replyToTextSection);

        if (SecondScreen.txtOfMsgRepliedTo != null) {
            TextView msgRepliedTo = replyToTextSection.findViewById(R.id.txtMsgBeingRespondedTo);
            msgRepliedTo.setText(SecondScreen.txtOfMsgRepliedTo);

            final View lytPostedSection =
                    replyToTextSection.findViewById(R.id.lytPostedSection);

            // The sender is shown as "Me" when it matches our own user name, ignoring case.
            // Otherwise the contact's display name is used.
            if (SecondScreen.userWhoSentMsg != null) {
                String replySentBy;
                if (SecondScreen.userWhoSentMsg.equalsIgnoreCase(MessagesHelper.
                        getMessageInstance().getMyUserName())) {
                    replySentBy = "Me";
                } else {
                    replySentBy = MessagesHelper.getMessageInstance().
                            getContact(SecondScreen.userWhoSentMsg).displayName;
                }

                TextView replySentByObj =
                        lytPostedSection.findViewById(R.id.replySentBy);
                replySentByObj.setText(replySentBy);
            }

            if (SecondScreen.replyTextAt != null) {
                TextView textReplyAt =
                        lytPostedSection.findViewById(R.id.msgSentAt);
                textReplyAt.setText(SecondScreen.replyTextAt);
            }

            lytPostedSection.setVisibility(View.VISIBLE);
            replyToTextSection.setVisibility(View.VISIBLE);

            // Posted to the list so it runs after getData has returned and the visibility changes
            // above are queued.
            lstConvList.post(new Runnable() {
                @Override
                public void run() {
                    showReplySection(replyToTextSection);
                }
            });

            View deleteReply = findViewById(R.id.closereplysection);
            deleteReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeReplySection(lytPostedSection, replyToTextSection);
                }
            });

        } else {

            // A forwarded message is looked at only when no reply is pending.
            replyToTextSection.findViewById(R.id.lytPostedSection)
                    .setVisibility(View.GONE);

            replyToTextSection.setVisibility(View.GONE);

            // check if we were invoked to forward a message to this user
            String msgToForward = getIntent().getStringExtra("msgtext");

            if (msgToForward != null) {
                String fwdPostedByUser =
                        getIntent().getStringExtra("msgbyuser");

                String fwdPostedAtDateTime = getIntent().getStringExtra("msgat");

                // Missing direction or type extras default to 0.
                int msgDir = getIntent().getIntExtra("msgdir", 0);

                int msgType = getIntent().getIntExtra("msgtype", 0);

                // The time extra must match "dd-MMM-yy HH:mm", such as two-digit day, short month
                // name, two-digit year and 24-hour time.
                confirmForward(msgToForward, msgType, null, msgDir, fwdPostedByUser,
                        Utils.StringToDateTime(fwdPostedAtDateTime,
                                "dd-MMM-yy HH:mm"));

            }
        }
    }

    /**
     * Shared by all instances. It is reset to 0 at the start of each getData.
     */
    private static int totalMsgsLoaded;
}
