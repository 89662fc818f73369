package com.obvavio.cclib;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.obvavio.cclib.adapter.CustomConvAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Chat conversation screen. onCreate also acts as an entry point: it decides whether to show a
 * conversation here or forward to another screen. The listener interfaces receive the events
 * registered in onResume and unregistered in onPause.
 */
public class SecondScreen extends AppCompatActivity implements View.OnClickListener, Events, IEventsProgressInd,
        IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry,
        CustomConvAdapter.EventsListener {

    private File cameraPicFile;
    private Uri uriCameraPic;
    //this is the normal mode when the user moves to SecondScreen
    public static final int MODE_NORMAL = 0;

    //this when the user clicks on "Send New Ping"
    public static final int MODE_NEW_PING = 1;

    //this when the user forwards a message
    public static final int MODE_FORWARD = 2;

    /**
     * Set per instance from the extras; MODE_NORMAL when none were given.
     */
    private int invokeMode = MODE_NORMAL;

    public static final String INVOCATION_MODE = "mode";
    public static final String FWD_MSG_OF_USER = "msgbyuser";
    public static final String FWD_MSG_DIRECTION = "msgdir";
    public static final String FWD_MSG_TYPE = "msgtype";
    public static final String FWD_MSG_TEXT = "msgtext";
    public static final String FWD_MSG_POSTED_AT = "msgat";

    public static final String MSGSENT_BY = "msgby";

    //variables to cater for reply to a text message
    public static final String SENDREPLY_TO = "replyto";
    public static final String REPLYTXT_AT = "replyat";
    public static final String TYPEOFMSGREPLIEDTO = "typmsg";
    public static final String REPLYTXT_TAG = "replytxt";
    public static final String REPLYTXT_MSGID = "replyid";

    /**
     * Static reply state, shared by every instance and kept between launches.
     */
    private static String userWhoSentMsg;
    private static String sendReplyTo;
    private static String replyTextAt;
    private static String txtOfMsgRepliedTo;
    private static int typeofMsgRepliedTo = -1;
    private static long idOfMsgRepliedTo;
    //End of variables to cater for reply to a message

    private boolean isFromSystemIntent;
    private static int totalMsgsLoaded = 0; //so that later messages can be loaded from the db

    private static SparseBooleanArray selectedItemsList = new SparseBooleanArray();

    private static ArrayList<MyMessage> messages;

    public static boolean isTransUnderProcess = false;

    private static boolean isSetAsImportant = false;
    private boolean displayOldStickyNote;
    //starts above 3 so that onResume requests the online status immediately
    private static long lastOnlineStatusUpdate = 4;
    private boolean isStickyNoteExpanded;
    private int normalHt;
    private ListView lstConvList;
    private Timer timer;
    private static boolean amTypingSent = false;

    /**
     * Distinct request codes, so results and permission callbacks can be told apart.
     */
    private static final int CAMERA_REQUEST = 1439;
    private static final int CAMERA_PERMISSION_CODE = 5948;
    protected static final int RESULT_SPEECH = 3948;

    private CustomConvAdapter convViewAdapter;

    protected final int SPEECH_PERM = 5494;
    private MyThread tSendPing = null;
    private MyThread tBlockContact = null;
    private MyThread tStartedTyping = null;
    private MyThread tStoppedTyping = null;
    private MyThread tDeleteFromDb = null;
    private static ArrayList<ConvRowItem> convRowItems;
    private int currBatchCount = 0;
    private static MyRunnable runnable;

    private boolean loadNextSetInProgress = false;
    private int lastVisibleItem = 0;
    private MediaRecorder mediaRecorder = null;
    private String audioClipPath = null;
    private boolean hasSpeechPermissions = false;
    private boolean sendBtnInLongClick = false;
    private boolean inAudioMode = false;
    private boolean isBookingSectionExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            boolean ret = true;
            // A null appContext means the process has just started. The application context is
            // kept rather than the activity, and the message service and boot-up run only in that
            // case.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                //Application is just coming in focus
                XMPPConnHelper.getXmppConnInstance().appContext = this.getApplicationContext();
                ret = checkMyProfileExists();

                if (ret) {
                    Utils.runMessageService(-1, -1, 1);
                    Utils.IsAppBootUpSuccess = Utils.ProcessAppBootUp();

                    // Posted, so payment setup runs on the main thread after onCreate has finished
                    // rather than inside it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Utils.initialisePaymentEngine(SecondScreen.this);
                        }
                    }); //run
                }
            } else {
                ret = checkMyProfileExists();
            } //end of else

            if (ret) {
                isFromSystemIntent = false;
                Bundle bundle = this.getIntent().getExtras();

                String action = this.getIntent().getAction();
                String type = this.getIntent().getType();

                String userName = null;

                Class screenToLaunch = null;

                // The reply fields are static and outlive this instance, so the id is reset to -1
                // (no message replied to) on every creation. The other reply fields are
                // overwritten only when extras are present.
                idOfMsgRepliedTo = -1; //ie no message replied to yet

                if (bundle != null) {
                    // Absent keys give false for the boolean and null for the strings.
                    isFromSystemIntent = bundle.getBoolean("isFromNotification");

                    userName = bundle.getString("username");

                    invokeMode = bundle.getInt(SecondScreen.INVOCATION_MODE, SecondScreen.MODE_NORMAL);

                    userWhoSentMsg = bundle.getString(MSGSENT_BY);

                    sendReplyTo = bundle.getString(SENDREPLY_TO);
                    replyTextAt = bundle.getString(REPLYTXT_AT);

                    txtOfMsgRepliedTo = bundle.getString(REPLYTXT_TAG);
                    // -1 when no replied-to message type was passed.
                    typeofMsgRepliedTo = bundle.getInt(TYPEOFMSGREPLIEDTO, -1);

                    // Read as long because message ids may exceed the int range; -1 when absent.
                    idOfMsgRepliedTo = bundle.getLong(REPLYTXT_MSGID, -1); //to cater for long
                } else {
                    // Entry from the contacts app: a VIEW intent on a data row with this custom
                    // MIME type. The first query turns the data URI into a contact id. The second
                    // finds that contact's row of the same MIME type and reads the user name from
                    // DATA4. Only the first row of each cursor is used.
                    if (action != null && action.equals(Intent.ACTION_VIEW) && type != null
                            && type.equals("vnd.android.cursor.item/com.mbs.cc.profile")) {
                        Uri uri = this.getIntent().getData();
                        String[] projection = {ContactsContract.Data.CONTACT_ID};
                        Cursor data = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().query(uri, projection, null, null, null);
                        if (data != null) {
                            if (data.moveToNext()) {
                                String contactId = data.getString(data.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                                String[] projection2 = {ContactsContract.Data.DATA4};
                                String selectionParam = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                String[] selectionArgs = {contactId, "vnd.android.cursor.item/com.mbs.cc.profile"};
                                Cursor data2 = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection2,
                                        selectionParam, selectionArgs, null);

                                if (data2 != null) {
                                    if (data2.moveToNext()) {
                                        userName = data2.getString(data2.getColumnIndex(ContactsContract.Data.DATA4));
                                        isFromSystemIntent = true;
                                    }

                                    // Both cursors are closed on this path once the user name has
                                    // been read.
                                    if (!data2.isClosed())
                                        data2.close();
                                }
                            }

                            if (!data.isClosed())
                                data.close();
                        } //cursor != null
                    }
                } //else

                MyContact theContact;

                // A conversation is loaded only when a user name was found and it matches a known
                // contact.
                if (isFromSystemIntent && userName != null) {
                    theContact = MessagesHelper.getMessageInstance().getContact(userName);

                    if (theContact != null) {
                        //set the current contact profile and load its conversation
                        MessagesHelper.getMessageInstance().setCurrentContactProfile(theContact);
                        MessagesHelper.getMessageInstance().getCurrentConversation(userName);

                        //set the cache to be displayed on the screen
                        try {
                            MessagesHelper.getMessageInstance().setCurrConvImageCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } //end of if (theContact != null)

                } //end of if (isFromSystemIntent..)

                // From a notification or the contacts app: stay here if a contact profile is set,
                // whether just now or left over from before; otherwise open the chat list.
                if (isFromSystemIntent) {
                    if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                        screenToLaunch = SecondScreen.class;
                    }
                    else {
                        screenToLaunch = ChatMainScreen.class;
                    }
                } //if (isFromSystemIntent)
                else {
                    // Normal launch reopens the last screen by stored class name. A missing key
                    // gives LauncherIcons, and an unknown class name also falls back to
                    // LauncherIcons.
                    String lastScreen = "";
                    try {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                        lastScreen = pref.getString("lastactivity", LauncherIcons.class.getName());

                        screenToLaunch = Class.forName(lastScreen);
                    } catch (ClassNotFoundException e) {
                        screenToLaunch = LauncherIcons.class;
                    }
                }

                if (screenToLaunch != null) {
                    // Compared by name. Staying here needs a current contact, except in new-ping
                    // mode, which can start without one.
                    if (screenToLaunch.getName().equals(SecondScreen.class.getName())) {
                        //curr activity and the screen is to be launched inside the same activity
                        if ((MessagesHelper.getMessageInstance().getCurrentContactProfile() == null)
                                && (invokeMode != MODE_NEW_PING)) {
                            // With no current contact and not in new-ping mode there is no
                            // conversation to show, so go to LauncherIcons instead.
                            Intent intent = new Intent(SecondScreen.this, LauncherIcons.class);
                            startActivity(intent);
                            finish();
                        } else {
                            launchSecondScreen();
                        }
                    }
                    else {
                        startActivity(new Intent(SecondScreen.this, screenToLaunch));
                        this.finish();
                    }
                } //screenToLaunch != null
            } //end of if (ret)
            else {
                // No stored profile of this user, so registration comes first and this screen
                // closes.
                launchRegistrationScreen();
                finish();
            }
        } catch (Exception e) {}
    }

    //UI Elements
    RelativeLayout stickyNote;
    ViewGroup _root;
    private int _xDelta;
    private int _yDelta;

    private static long idOfOrigPost; //to cater for long

    private CustomToolbar secondScreenToolBar = null;
    private Menu menuActionItems = null;
    private Menu menuContextActionItems = null;
    private boolean inLongClickMode = false;

    /* *
     * Called when the hardware Back key is pressed
     */
    @Override
    public void onBackPressed() {
        // Back first only hides an open old sticky note and stays on the screen; a second press
        // leaves.
        if (displayOldStickyNote) {
            displayOldStickyNote = false;
            stickyNote.setVisibility(View.GONE);
        } else {
            try {
                // With no current contact profile this line throws, so everything below in the try
                // block, including the event unregistering, is skipped and only the finally block
                // runs.
                MessagesHelper.getMessageInstance().removeAmOnlineReqMsg(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

                if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                    // In new-ping mode the conversation state, timer and current profile are left
                    // untouched.
                    if (invokeMode != SecondScreen.MODE_NEW_PING) {
                        //update the flag for pending messages
                        MessagesHelper.getMessageInstance().updatePendingMsgStatus(MessagesHelper.getMessageInstance().
                                getCurrentContactProfile().userName, -1, 10);

                        //clear cached data
                        convRowItems.clear();

                        //update the adapter
                        convViewAdapter = null;

                        checkLastMsgStatus();

                        MessagesHelper.getMessageInstance().setCurrentContactProfile(null);
                        MessagesHelper.getMessageInstance().clearImageCache();

                        if (timer != null)
                            timer.cancel();

                        timer = null;
                    }
                }

                // Reset to 4 so the next onResume requests the online status at once.
                lastOnlineStatusUpdate = 4;
                secondScreenToolBar = null;
                this.lstConvList = null;

                EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "TextMessageIncoming");
                IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "FileIncoming");
                EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "StatusChanged");
                IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "AttachmentDownloaded");
            } catch (Exception e) {
                //Exception due to null pointer
            } finally {
                try {
                    // The chat list is always opened, even after an exception above, and then
                    // super.onBackPressed finishes this activity.
                    Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
                    startActivity(intent);
                } catch (Exception e) {
                    //do nothing
                }
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Posted to the main queue, so this runs after onResume returns. registerEvents and
            // the foreground flags below are therefore set before it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Utils.setUserStatusAsOnline();

                        if (invokeMode != SecondScreen.MODE_NEW_PING) {
                            Utils.removeNotification(0);

                            final MyThread tMsgsRead = new MyThread();
                            tMsgsRead.callType = 1;
                            tMsgsRead.start();

                            MyContact theContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();

                            if (theContact != null) {
                                // For the "support" contact this return skips the status timer,
                                // the online-status request and the toolbar icon.
                                if (theContact.userName.equalsIgnoreCase("support"))
                                    return;

                                if (theContact.contactType == 1) {
                                    timer = new Timer();
                                    // First run after 1 second, then every 60 seconds. A cancelled
                                    // Timer cannot be scheduled again, so a new one is created on
                                    // each resume, and the old one is cancelled and nulled when
                                    // leaving the screen.
                                    timer.schedule(getTimerTaskForOnlineStatusFreq(), 1000, 60000);

                                    // Values above 3 trigger an immediate request. onPause and
                                    // Back reset it to 4, so the first resume after either always
                                    // requests.
                                    if (lastOnlineStatusUpdate > 3) {
                                        //request the online status in the background
                                        HandlerThread hndThProcess = new HandlerThread("ReqOnlStatus", Process.THREAD_PRIORITY_BACKGROUND);
                                        hndThProcess.start();
                                        new Handler(hndThProcess.getLooper()).post(new Runnable() {
                                            public void run() {
                                                if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
                                                    requestOnlineStatus(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

                                                hndThProcess.quitSafely();
                                            }
                                        });
                                    }
                                } //end of if (theContact.contactType == 1)

                                if (secondScreenToolBar != null) {
                                    // The map icon appears only when location sharing is active
                                    // and aimed at this very contact.
                                    if (GoogleMapUtils.findMe && GoogleMapUtils.findMeRecipient != null
                                            && GoogleMapUtils.findMeRecipient.equalsIgnoreCase(theContact.userName)) {
                                        secondScreenToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
                                    } //findMe is True etc
                                    else {
                                        secondScreenToolBar.setSubTitleIcon(null);
                                    }
                                }
                            } //theContact != null
                        } //invokeMode != SecondScreen.MODE_NEW_PING
                    }
                });

            //register events while on the screen
            registerEvents();

            // Set on every resume; screenNotInForeGround clears both on pause or when the user
            // leaves.
            MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
            MessagesHelper.getMessageInstance().setIsChatScreenInForeground(true);
        } catch (Exception e) {
            //do nothing as there was a null pointer exception
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        try {
            screenNotInForeGround();
        } catch (Exception e) {
            //do nothing as there was a null pointer exception
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Same recovery as in onCreate when the process was restarted while this screen was
            // shown.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                //Application is just coming in focus
                XMPPConnHelper.getXmppConnInstance().appContext = this.getApplicationContext();
            }

            screenNotInForeGround();

            unRegisterEvents();

            lastOnlineStatusUpdate = 4; //set to initial value

            // The class name stored here is the kind of value onCreate resolves with Class.forName
            // when choosing the screen to open.
            Utils.storeLastScreenName(this.getClass().getName());
        } catch (Exception e) {
            //do nothing as there was a null pointer exception
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each name registered here has a matching unregister in unRegisterEvents; keep the two lists
     * in step.
     */
    private void registerEvents() {
        try {
            IEventsHandlerAttachments.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "DownloadCancelled");

            EventsHandler.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "DataChanged");

            IEventsHandlerUser.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "BlockStatusChanged");

            IEventsHandlerUser.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "UserOnlineStatusRecd");

            IEventsHandlerUser.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "useraction");

            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "ShowToast");

            EventsHandler.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "ProfileChanged");

            EventsHandler.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "ProfilePicChanged");

            EventsHandler.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "RefreshView");

            IEventsHandlerRecall.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "RemoveMsg");

            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "ProgressBarShow");

            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "ProgressBarHide");

            IEventsHandlerEnquiry.getEventHandlerInstance().RegisterForEvent(SecondScreen.this, "respcountupdated");
        } catch (Exception e) {
            //do nothing
        }
    }

    private void unRegisterEvents() {
        try {
            IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "DownloadCancelled");

            EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "DataChanged");

            IEventsHandlerUser.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "BlockStatusChanged");

            IEventsHandlerUser.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "UserOnlineStatusRecd");

            IEventsHandlerUser.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "useraction");

            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "ShowToast");

            EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "ProfileChanged");

            EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "ProfilePicChanged");

            EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "RefreshView");

            IEventsHandlerRecall.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "RemoveMsg");

            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "ProgressBarShow");

            IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "ProgressBarHide");

            IEventsHandlerEnquiry.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "respcountupdated");
        } catch (Exception e) {
            //do nothing
        }
    }

    private void screenNotInForeGround() {
        try {
            // Time of leaving, with milliseconds and zone offset.
            Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
            MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
            MessagesHelper.getMessageInstance().setIsChatScreenInForeground(false);

            // Nulling after cancel means onResume always builds a new timer instead of reusing a
            // dead one.
            if (timer != null)
                timer.cancel();
            timer = null;

            MyContact theContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();

            if (theContact != null) {
                //update the flag for pending messages
                MessagesHelper.getMessageInstance().updatePendingMsgStatus(theContact.userName, -1, 10);
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.second_screen_action_items, menu);


        return true;
    }

}
