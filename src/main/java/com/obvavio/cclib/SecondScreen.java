/*
 * Runs one chat conversation on Android. onCreate first decides, from the launch intent and the
 * stored profile, whether to show the conversation here or hand off to another screen;
 * launchSecondScreen then builds the view, loads the newest page of messages and posts the
 * listener wiring to the main thread. Conversation data sits in static fields (the MyMessage list,
 * the shown ConvRowItem rows, the reply details and the important flag), which the event
 * callbacks, MessagesHelper and the worker threads all read and change. Database and network work
 * runs on short-lived MyThread instances chosen by callType, and their view changes come back
 * through the shared MyRunnable or runOnUiThread. Incoming message, status and data events all go
 * through updateRowItem, which edits the row list under a lock and then refreshes the adapter.
 */
package com.obvavio.cclib;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.mbs.emoticon.EmojiconEditText;
import com.mbs.emoticon.EmojiconGridView;
import com.mbs.emoticon.EmojiconsPopup;
import com.mbs.emoticon.emoji.Emojicon;
import com.obvavio.cclib.adapter.CustomConvAdapter;
import com.obvavio.cclib.heathcare.InterfaceHelper;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.OfferDetails;
import com.obvavio.cclib.heathcare.OrderRowItem;
import com.obvavio.cclib.heathcare.Prescription;
import com.obvavio.cclib.model.Attachment;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat conversation screen. onCreate also acts as an entry point: it decides whether to show a
 * conversation here or forward to another screen. The listener interfaces receive the events
 * registered in onResume and unregistered in onPause.
 *
 * Receives message, file, status and presence events for the open conversation. The row list,
 * message list, load count and important flag are static, so they outlive a single instance of the
 * screen.
 *
 * Conversation screen: sends, replies to and forwards messages, shows one-time tips, and records
 * or dictates audio.
 *
 * Conversation screen. It shows the message list and handles the emoji popup, sending audio clips,
 * typing notifications and the PIN dialog, and it reacts to profile and message events.
 *
 * Conversation screen. It receives events through the implemented listener interfaces and runs its
 * network and database work on MyThread, handing view changes back to the UI thread.
 */
public class SecondScreen extends AppCompatActivity implements View.OnClickListener, Events, IEventsProgressInd,
        IEventsRecall, IEventsUser, IEventsAttachments, IEventsEnquiry,
        CustomConvAdapter.EventsListener {

    /**
     * startCamera sets this field and uriCameraPic together, and the CAMERA_REQUEST branch of
     * onActivityResult reads them. The file is the place the camera app writes the photo to; its
     * absolute path is used to build the preview drawable.
     */
    private File cameraPicFile;
    /**
     * The FileProvider URI of cameraPicFile. It goes to the camera app as EXTRA_OUTPUT and later
     * to SendAttachmentService, both as the intent data with a read grant and as the path inside
     * the Attachment JSON.
     */
    private Uri uriCameraPic;
    //this is the normal mode when the user moves to SecondScreen
    public static final int MODE_NORMAL = 0;

    //this when the user clicks on "Send New Ping"
    public static final int MODE_NEW_PING = 1;

    //this when the user forwards a message
    public static final int MODE_FORWARD = 2;

    /**
     * Read in onCreate from the INVOCATION_MODE extra, defaulting to MODE_NORMAL. MODE_NEW_PING
     * trims the options menu, makes the send button open the contact picker, skips the
     * mark-as-read and online-status work in onResume, and keeps onBackPressed from clearing the
     * current contact.
     */
    private int invokeMode = MODE_NORMAL;

    /**
     * Extra key for invokeMode. The FWD_ keys below have the same string values as the literal
     * keys getData reads ("msgtext", "msgbyuser", "msgat", "msgdir", "msgtype"), so a sender that
     * fills these constants reaches the forward-on-open path.
     */
    public static final String INVOCATION_MODE = "mode";
    public static final String FWD_MSG_OF_USER = "msgbyuser";
    public static final String FWD_MSG_DIRECTION = "msgdir";
    public static final String FWD_MSG_TYPE = "msgtype";
    public static final String FWD_MSG_TEXT = "msgtext";
    public static final String FWD_MSG_POSTED_AT = "msgat";

    /**
     * Key whose value onCreate stores in userWhoSentMsg, the sender of the message being replied
     * to.
     */
    public static final String MSGSENT_BY = "msgby";

    //variables to cater for reply to a text message
    public static final String SENDREPLY_TO = "replyto";
    /**
     * Reply extras read by onCreate into the static reply fields. REPLYTXT_AT is shown as text;
     * REPLYTXT_MSGID is read with getLong and defaults to -1 when absent.
     */
    public static final String REPLYTXT_AT = "replyat";
    public static final String TYPEOFMSGREPLIEDTO = "typmsg";
    public static final String REPLYTXT_TAG = "replytxt";
    public static final String REPLYTXT_MSGID = "replyid";

    /**
     * User name of the sender of the message being replied to. getData compares it with the own
     * user name to show "Me", and sendPing passes it on with the reply. resetReplyAttrs sets it
     * back to null.
     */
    private static String userWhoSentMsg;
    // the chat screen that holds the message events
    private static SecondScreen eventsOwner = null;
    /**
     * Set from the SENDREPLY_TO extra and cleared by resetReplyAttrs together with the other reply
     * fields.
     */
    private static String sendReplyTo;
    /**
     * time of the ping at which reply refers to
     */
    private static String replyTextAt;
    /**
     * A non-null value means a reply is pending: getData then opens the reply section with this
     * text. For an enquiry reply sendPing puts it in front of the new text, and for an image reply
     * it holds the Base64 picture taken from replyToMsg.
     */
    private static String txtOfMsgRepliedTo;
    /**
     * -1 means no reply is pending. sendPing only calls resetReplyAttrs when this is above -1, and
     * keyDownSendBtn copies it before sending so that it can still hide the reply section after
     * sendPing has reset it.
     */
    private static int typeofMsgRepliedTo = -1;
    /**
     * identifier to refers to the ping we are replying to
     */
    private static long idOfMsgRepliedTo;
    //End of variables to cater for reply to a message

    private boolean isFromSystemIntent;
    /**
     * Counts the MyMessage entries turned into rows. getData and the close-thread button set it to
     * 0, and each row built by getLatestBatchOfConversations or getConversations adds one.
     * onScroll loads older rows only while it is below messages.size().
     */
    private static int totalMsgsLoaded = 0; //so that later messages can be loaded from the db

    /**
     * Checked list positions during multi-select, taken from ListView.getCheckedItemPositions. It
     * is static, so it outlives the instance; unMarkAllItems and deleteItemsFromDb clear it.
     */
    private static SparseBooleanArray selectedItemsList = new SparseBooleanArray();

    /**
     * All MyMessage objects loaded for the open conversation, oldest first. The row builders read
     * pages from its end. The GETNEXTSET worker replaces its contents on the main thread, and
     * showDiscussion refills it with a single thread.
     */
    private static ArrayList<MyMessage> messages;

    public static boolean isTransUnderProcess = false;

    /**
     * is the previous message (we are going to send) to be marked as important ?
     */
    private static boolean isSetAsImportant = false;
    /**
     * True while the sticky note shows a note the user tapped in the list rather than the stored
     * one. The next Back press then only hides the note, and the close button skips deleting the
     * stored note from the database.
     */
    private boolean displayOldStickyNote;
    //starts above 3 so that onResume requests the online status immediately
    private static long lastOnlineStatusUpdate = 4;
    private boolean isStickyNoteExpanded;
    private int normalHt;
    /**
     * Set in launchSecondScreen. onBackPressed sets it to null, after which the posted runnables
     * that use it only throw inside their own try blocks.
     */
    private ListView lstConvList;
    /**
     * Created in onResume for individual contacts. It fires getTimerTaskForOnlineStatusFreq after
     * 1 s and then every 60 s. screenNotInForeGround and onBackPressed cancel it and set it to
     * null.
     */
    private Timer timer;
    /**
     * True after a started-typing notice has been sent and before the stopped notice. The text
     * watcher reads it so that each notice goes out once per change between empty and non-empty
     * text, and keyDownSendBtn clears it after sending.
     */
    private static boolean amTypingSent = false;

    /**
     * Request codes for onActivityResult and onRequestPermissionsResult. CAMERA_REQUEST is matched
     * when the photo comes back, CAMERA_PERMISSION_CODE when the camera permissions are answered,
     * and RESULT_SPEECH when recognised speech returns.
     */
    private static final int CAMERA_REQUEST = 1439;
    private static final int CAMERA_PERMISSION_CODE = 5948;
    protected static final int RESULT_SPEECH = 3948;

    /**
     * Built in getData over convRowItems. onBackPressed sets it to null. Most callbacks that use
     * it run inside try blocks, so they do nothing while it is missing.
     */
    private CustomConvAdapter convViewAdapter;

    /**
     * Permission request code used by checkSpeechPermissions and matched in
     * onRequestPermissionsResult.
     */
    protected final int SPEECH_PERM = 5494;
    /**
     * The most recent worker started for each action. A Thread can run only once, so every use
     * creates a new MyThread and only overwrites these references.
     */
    private MyThread tSendPing = null;
    private MyThread tBlockContact = null;
    private MyThread tStartedTyping = null;
    private MyThread tStoppedTyping = null;
    private MyThread tDeleteFromDb = null;
    /**
     * The rows the list shows. Between messages it holds day-header rows (message id -1) placed
     * before the first message of each day. getData registers it with
     * MessagesHelper.setCurrContactRowItems, and updateRowItem changes it under a lock.
     */
    private static ArrayList<ConvRowItem> convRowItems;
    /**
     * Number of MyMessage pages already turned into rows. getConversations multiplies it by
     * MyMessage.MSG_COUNT_PER_PAGE to find where the next older page ends.
     */
    private int currBatchCount = 0;
    /**
     * One MyRunnable shared by all callers, including the static workers. Each caller sets
     * runCategory and then posts it, and the runnable acts on whichever category is set at the
     * moment it runs. launchSecondScreen replaces it for each new screen.
     */
    private static MyRunnable runnable;

    /**
     * Set at the start of loadNextSet and cleared only inside its posted UI update, so scroll
     * events that arrive before that update cannot start a second page load.
     */
    private boolean loadNextSetInProgress = false;
    /**
     * The first visible position seen by the previous onScroll call. A smaller new value means the
     * list moved toward older messages.
     */
    private int lastVisibleItem = 0;
    /**
     * Non-null only between startAudioRecording and stopAudioRecording; the finally block in
     * stopAudioRecording releases it and sets it back to null.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Where the recording went: a content URI string on API levels above 26, an absolute file path
     * below that. sendAudioClip reads it with the same version split, and both dialog buttons
     * clear it.
     */
    private String audioClipPath = null;
    private boolean hasSpeechPermissions = false;
    /**
     * Set by the long-click listener on the send button. The click that arrives when the button is
     * released then stops and sends the recording instead of sending text.
     */
    private boolean sendBtnInLongClick = false;
    /**
     * True while the input box is empty. A send tap with empty text starts speech recognition only
     * in this mode; the text watcher flips it as text appears and disappears.
     */
    private boolean inAudioMode = false;
    private boolean isBookingSectionExpanded = false;

    /**
     * Handles both launches from inside the app and launches from notifications or the contacts
     * app. It ends with one of three outcomes: this screen is built, another screen is started and
     * this one finishes, or the registration screen is started. Any exception thrown here is
     * swallowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            boolean ret = true;
            // appContext is null only when the process has just started. The app context is stored
            // first, because checkMyProfileExists and the later queries get their database and
            // content resolver through it.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                //Application is just coming in focus
                XMPPConnHelper.getXmppConnInstance().appContext = this.getApplicationContext();
                ret = checkMyProfileExists();

                if (ret) {
                    // Starts the message service and the app boot-up only when a profile exists;
                    // without one the registration path below runs instead.
                    Utils.runMessageService(-1, -1, 1);
                    Utils.IsAppBootUpSuccess = Utils.ProcessAppBootUp();

                    // Posting to the main looper defers the payment engine setup until onCreate
                    // has returned.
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

                // Reset on every creation because the field is static; otherwise a reply id left
                // by an earlier screen would be sent with the next message. Extras below may set
                // it again.
                idOfMsgRepliedTo = -1; //ie no message replied to yet

                if (bundle != null) {
                    // Launch from inside the app or from a notification: every mode and reply
                    // detail comes from the extras, and a missing key leaves null, or -1 for the
                    // reply type and id.
                    isFromSystemIntent = bundle.getBoolean("isFromNotification");

                    userName = bundle.getString("username");

                    invokeMode = bundle.getInt(SecondScreen.INVOCATION_MODE, SecondScreen.MODE_NORMAL);

                    userWhoSentMsg = bundle.getString(MSGSENT_BY);

                    sendReplyTo = bundle.getString(SENDREPLY_TO);
                    replyTextAt = bundle.getString(REPLYTXT_AT);

                    txtOfMsgRepliedTo = bundle.getString(REPLYTXT_TAG);
                    typeofMsgRepliedTo = bundle.getInt(TYPEOFMSGREPLIEDTO, -1);

                    idOfMsgRepliedTo = bundle.getLong(REPLYTXT_MSGID, -1); //to cater for long
                } else {
                    // Without extras, the screen may have been opened from the contacts app on
                    // this app's profile row. The first query turns the tapped row into a contact
                    // id, and the second reads DATA4 of this app's row for that contact, which
                    // holds the user name.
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
                                        // Only a contact found through the contacts app counts as
                                        // a system launch here; an unmatched row leaves userName
                                        // null.
                                        isFromSystemIntent = true;
                                    }

                                    // Both cursors are closed in the order they were opened, the
                                    // inner one before moving on.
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

                // For a system launch with a known user, that contact becomes the current one and
                // its conversation and image cache are loaded before the screen is chosen. A
                // failure in the image cache is only printed.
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

                // A system launch opens this screen when a current contact is set and the main
                // chat list otherwise.
                if (isFromSystemIntent) {
                    if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                        screenToLaunch = SecondScreen.class;
                    }
                    else {
                        screenToLaunch = ChatMainScreen.class;
                    }
                } //if (isFromSystemIntent)
                else {
                    // Any other launch reopens the last screen stored in preferences. onPause
                    // stores this class, selectContactsToSend stores ChatMainScreen, and a name
                    // that no longer resolves falls back to LauncherIcons.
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
                    // Staying here needs a current contact, except in new-message mode, which
                    // picks its recipients later; without one the user goes to LauncherIcons.
                    if (screenToLaunch.getName().equals(SecondScreen.class.getName())) {
                        //curr activity and the screen is to be launched inside the same activity
                        if ((MessagesHelper.getMessageInstance().getCurrentContactProfile() == null)
                                && (invokeMode != MODE_NEW_PING)) {
                            Intent intent = new Intent(SecondScreen.this, LauncherIcons.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // The only path that builds this screen's view.
                            launchSecondScreen();
                        }
                    }
                    else {
                        // A different screen was chosen, so this activity finishes right after
                        // starting it.
                        startActivity(new Intent(SecondScreen.this, screenToLaunch));
                        this.finish();
                    }
                } //screenToLaunch != null
            } //end of if (ret)
            else {
                // No stored profile: the registration flow starts and this activity closes.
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

    /**
     * Id of the ping at which reply refers to
     */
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
        // When the sticky note shows a note tapped in the list, the first Back press only hides it
        // and the screen stays open.
        if (displayOldStickyNote) {
            displayOldStickyNote = false;
            stickyNote.setVisibility(View.GONE);
        } else {
            try {
                // Runs before the null check below, so a missing current contact throws here and
                // skips straight to the finally block.
                MessagesHelper.getMessageInstance().removeAmOnlineReqMsg(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

                if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                    // New-message mode has no conversation of its own to tear down, so only normal
                    // and forward modes clear the state.
                    if (invokeMode != SecondScreen.MODE_NEW_PING) {
                        //update the flag for pending messages
                        MessagesHelper.getMessageInstance().updatePendingMsgStatus(MessagesHelper.getMessageInstance().
                                getCurrentContactProfile().userName, -1, 10);

                        //clear cached data
                        convRowItems.clear();

                        //update the adapter
                        convViewAdapter = null;

                        // Must run before setCurrentContactProfile(null), because it reads the
                        // current contact's user name for the service request.
                        checkLastMsgStatus();

                        // Clearing the current contact is what callbacks that arrive later check,
                        // so they stop updating this screen.
                        MessagesHelper.getMessageInstance().setCurrentContactProfile(null);
                        MessagesHelper.getMessageInstance().clearImageCache();

                        // The online-status timer stops here as well as in screenNotInForeGround.
                        if (timer != null)
                            timer.cancel();

                        timer = null;
                    }
                }

                // Put back to its start value so that the next opened chat requests the online
                // status at once in onResume.
                lastOnlineStatusUpdate = 4;
                secondScreenToolBar = null;
                this.lstConvList = null;

                // The four message events are registered in launchSecondScreen and stay registered
                // through onPause, so they are only removed here and in onDestroy.
                EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "TextMessageIncoming");
                IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "FileIncoming");
                EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "StatusChanged");
                IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "AttachmentDownloaded");
            } catch (Exception e) {
                //Exception due to null pointer
            } finally {
                // The finally block starts ChatMainScreen even when a step above threw, and only
                // then does the default Back handling finish this screen.
                try {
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

    /**
     * setIntent is not called, so getIntent() keeps returning the intent that created this
     * activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Registers the thirteen screen events and sets the foreground flags at once. The read
     * receipts, the online-status timer and the toolbar icon update run later in a runnable posted
     * to the main looper.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Utils.setUserStatusAsOnline();

                        // In new-message mode no conversation is open yet, so nothing is marked
                        // read and no status is requested.
                        if (invokeMode != SecondScreen.MODE_NEW_PING) {
                            Utils.removeNotification(0);

                            // Reads and sends receipts on a worker thread; see setMessagesAsRead.
                            final MyThread tMsgsRead = new MyThread();
                            tMsgsRead.callType = MyThread.SETASREAD;
                            tMsgsRead.start();

                            MyContact theContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();

                            // The "support" contact returns early from the runnable, so no timer
                            // starts and the toolbar icon is left as is. The events below are
                            // still registered, because that code lies outside the runnable.
                            if (theContact != null) {
                                if (theContact.userName.equalsIgnoreCase("support"))
                                    return;

                                // Only individual contacts get the status timer: first run after 1
                                // s, then every 60 s. Each run raises lastOnlineStatusUpdate.
                                if (theContact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL) {
                                    timer = new Timer();
                                    timer.schedule(getTimerTaskForOnlineStatusFreq(), 1000, 60000);

                                    // The counter is above 3 when it still has its start value of
                                    // 4 (set here, in onPause and in onBackPressed), so opening or
                                    // returning to a chat asks for the status at once. The request
                                    // goes to a background HandlerThread that calls quitSafely
                                    // once it is done.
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

                                // The map icon in the subtitle shows that the user is sharing
                                // their location with this contact.
                                if (secondScreenToolBar != null) {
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

            // MessagesHelper uses these flags; screenNotInForeGround sets them back to false.
            MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
            MessagesHelper.getMessageInstance().setIsChatScreenInForeground(true);
        } catch (Exception e) {
            //do nothing as there was a null pointer exception
        }
    }

    /**
     * Called when the user leaves with Home or Recents; onPause repeats the same steps right
     * after.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        try {
            screenNotInForeGround();
        } catch (Exception e) {
            //do nothing as there was a null pointer exception
        }
    }

    /**
     * Stops the timer and marks the app as not in the foreground. It then removes the thirteen
     * screen events, resets the status counter, and stores this class so that onCreate reopens it
     * on the next launcher start.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Restores the app context when it has been lost, because the calls below reach
            // preferences and services through it.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                //Application is just coming in focus
                XMPPConnHelper.getXmppConnInstance().appContext = this.getApplicationContext();
            }

            screenNotInForeGround();

            unRegisterEvents();

            // Back to the start value, so onResume requests the status right away.
            lastOnlineStatusUpdate = 4; //set to initial value

            Utils.storeLastScreenName(this.getClass().getName());
        } catch (Exception e) {
            //do nothing as there was a null pointer exception
        }
    }

    /**
     * The four message events are only removed when this instance is still the one recorded in
     * eventsOwner by launchSecondScreen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The events are keyed by class name, so a newer chat screen's registrations stay.
        if (eventsOwner == this) {
            eventsOwner = null;
            try {
                EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "TextMessageIncoming");
                IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "FileIncoming");
                EventsHandler.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "StatusChanged");
                IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(SecondScreen.this, "AttachmentDownloaded");
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Registers the thirteen event names that unRegisterEvents removes; a name added to one list
     * must be added to the other. It is called from onResume, so the screen gets these events only
     * while it is in the foreground.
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

    /**
     * Mirror of registerEvents, called from onPause. One missing handler throws and skips the
     * rest, because the whole block shares one try.
     */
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

    /**
     * Shared by onUserLeaveHint and onPause. It records the away time with millisecond precision
     * and zone, clears both foreground flags, stops the status timer and updates the
     * pending-message flag for the open contact.
     */
    private void screenNotInForeGround() {
        try {
            Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
            MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
            MessagesHelper.getMessageInstance().setIsChatScreenInForeground(false);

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.second_screen_action_items, menu);


        return true;
    }

    /**
     * Runs each time the menu is about to show. The menu is kept in menuActionItems so that
     * BlockStatusChanged and MyRunnable can change the block item's title later. Any exception
     * still falls through to the base implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menuActionItems = menu;
            MenuItem findMeMenu = menu.findItem(R.id.convScrFindMe);
            MenuItem blockContactMenu = menu.findItem(R.id.convScrBlockcontact);
            MenuItem ipCallMenu = menu.findItem(R.id.makeIpCall);
            MenuItem convScrRechargeMenu = menu.findItem(R.id.convScrRecharge);
            MenuItem shareLocationMenu = menu.findItem(R.id.convScrShareLoc);
            MenuItem setReminderMenu = menu.findItem(R.id.convScrSetReminder);
            MenuItem sendStickyNoteMenu = menu
                    .findItem(R.id.convScrSendStickyNote);
            MenuItem gdLockMenu = menu.findItem(R.id.convScrGdLock);
            MenuItem sendNewPollMenu = menu.findItem(R.id.convScrNewPoll);
            // New-message mode has no single recipient, so all nine contact-specific items are
            // hidden and disabled.
            if (invokeMode == MODE_NEW_PING) {
                if (findMeMenu != null) {
                    findMeMenu.setVisible(false);
                    findMeMenu.setEnabled(false);
                }

                if (blockContactMenu != null) {
                    blockContactMenu.setVisible(false);
                    blockContactMenu.setEnabled(false);
                }

                if (ipCallMenu != null) {
                    ipCallMenu.setVisible(false);
                    ipCallMenu.setEnabled(false);
                }

                if (convScrRechargeMenu != null) {
                    convScrRechargeMenu.setVisible(false);
                    convScrRechargeMenu.setEnabled(false);
                }

                if (shareLocationMenu != null) {
                    shareLocationMenu.setVisible(false);
                    shareLocationMenu.setEnabled(false);
                }

                if (setReminderMenu != null) {
                    setReminderMenu.setVisible(false);
                    setReminderMenu.setEnabled(false);
                }
                if (sendStickyNoteMenu != null) {
                    sendStickyNoteMenu.setVisible(false);
                    sendStickyNoteMenu.setEnabled(false);
                }
                if (gdLockMenu != null) {
                    gdLockMenu.setVisible(false);
                    gdLockMenu.setEnabled(false);
                }
                if (sendNewPollMenu != null) {
                    sendNewPollMenu.setVisible(false);
                    sendNewPollMenu.setEnabled(false);
                }
            } else if (MessagesHelper.getMessageInstance()
                    .getCurrentContactProfile() != null) {
                // Group chat: no block, find-me or recharge items. Share-location reads "stop"
                // only when the user is already sharing with this group.
                if (MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().contactType == MyContactServerVer.CONTACT_GROUP) {
                    if (blockContactMenu != null) {
                        blockContactMenu.setVisible(false);
                        blockContactMenu.setEnabled(false);
                    }
                    if (findMeMenu != null) {
                        findMeMenu.setVisible(false);
                        findMeMenu.setEnabled(false);
                    }
                    if (convScrRechargeMenu != null) {
                        convScrRechargeMenu.setVisible(false);
                        convScrRechargeMenu.setEnabled(false);
                    }
                    if (shareLocationMenu != null) {
                        shareLocationMenu.setVisible(true);
                        shareLocationMenu.setEnabled(true);
                        if (GoogleMapUtils.findMe) {
                            if (MessagesHelper.getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase(GoogleMapUtils.findMeRecipient)) {
                                shareLocationMenu
                                        .setTitle(R.string.action_stopfind);
                            } else {
                                shareLocationMenu
                                        .setTitle(R.string.action_findme);
                            }
                        } else {
                            shareLocationMenu.setTitle(R.string.action_findme);
                        }
                    }
                    // For the two fixed user names the group gets the reduced item set in the else
                    // branch; for any other group reminders and polls are shown.
                    if (!MessagesHelper.getMessageInstance()
                            .getCurrentContactProfile().userName
                            .equalsIgnoreCase("180068929")
                            && !MessagesHelper
                            .getMessageInstance()
                            .getCurrentContactProfile().userName
                            .equalsIgnoreCase("1800742762")) {
                        if (setReminderMenu != null) {
                            setReminderMenu.setVisible(true);
                            setReminderMenu.setEnabled(true);
                        }
                        if (sendNewPollMenu != null) {
                            sendNewPollMenu.setVisible(true);
                            sendNewPollMenu.setEnabled(true);
                        }

                    } else {
                        if (ipCallMenu != null) {
                            ipCallMenu.setVisible(false);
                            ipCallMenu.setEnabled(false);
                        }
                        if (findMeMenu != null) {
                            findMeMenu.setVisible(false);
                            findMeMenu.setEnabled(false);
                        }
                        if (setReminderMenu != null) {
                            setReminderMenu.setVisible(false);
                            setReminderMenu.setEnabled(false);
                        }
                        if (sendStickyNoteMenu != null) {
                            sendStickyNoteMenu.setVisible(false);
                            sendStickyNoteMenu.setEnabled(false);
                        }
                        if (sendNewPollMenu != null) {
                            sendNewPollMenu.setVisible(false);
                            sendNewPollMenu.setEnabled(false);
                        }
                    }
                } else {
                    // Individual chat: the block item is titled Unblock or Block from the
                    // contact's isBlocked flag, and find-me, IP call, location sharing and
                    // reminders are all shown.
                    if (blockContactMenu != null) {
                        blockContactMenu.setVisible(true);
                        blockContactMenu.setEnabled(true);
                        if (MessagesHelper.getMessageInstance()
                                .getCurrentContactProfile().isBlocked) {
                            blockContactMenu.setTitle(R.string.action_unblock);
                        } else {
                            blockContactMenu.setTitle(R.string.action_block);
                        }
                    }
                    if (findMeMenu != null) {
                        findMeMenu.setVisible(true);
                        findMeMenu.setEnabled(true);
                    }

                    if (ipCallMenu != null) {
                        ipCallMenu.setVisible(true);
                        ipCallMenu.setEnabled(true);
                    }

                    // Recharge appears only when the contact has a phone number that
                    // Country.isRechargeEnabled accepts.
                    if (MessagesHelper.getMessageInstance()
                            .getCurrentContactProfile().phone != null && Country.isRechargeEnabled(MessagesHelper.getMessageInstance().getCurrentContactProfile().phone)) {
                        convScrRechargeMenu.setVisible(true);
                        convScrRechargeMenu.setEnabled(true);
                    } else {
                        convScrRechargeMenu.setVisible(false);
                        convScrRechargeMenu.setEnabled(false);
                    }

                    if (shareLocationMenu != null) {
                        shareLocationMenu.setVisible(true);
                        shareLocationMenu.setEnabled(true);
                        if (GoogleMapUtils.findMe) {
                            if (MessagesHelper.getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase(GoogleMapUtils.findMeRecipient)) {
                                shareLocationMenu
                                        .setTitle(R.string.action_stopfind);
                            } else {
                                shareLocationMenu
                                        .setTitle(R.string.action_findme);
                            }
                        } else {
                            shareLocationMenu.setTitle(R.string.action_findme);
                        }
                    }
                    if (setReminderMenu != null) {
                        setReminderMenu.setVisible(true);
                        setReminderMenu.setEnabled(true);
                    }

                    if (sendNewPollMenu != null) {
                        sendNewPollMenu.setVisible(false);
                        sendNewPollMenu.setEnabled(false);
                    }

                }

                // Runs for both individuals and groups; the lock item's title follows the
                // contact's current lock state.
                if (MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().gdLockActive) {
                    gdLockMenu.setTitle("Unlock the chat");
                } else {
                    gdLockMenu.setTitle("Lock the chat");
                }
            }
        } catch (Exception e) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every branch, including errors and unknown ids, returns true, so the base class never
     * handles a menu item from this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.busbooking:
                    return true;
                case R.id.makeIpCall:
                    makeIpCall();
                    return true;
                case R.id.convScrRecharge:
                    MyContact myContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact != null && myContact.phone != null) {
                        final Intent rechargeScreenIntent = new Intent(
                                XMPPConnHelper.getXmppConnInstance().appContext,
                                RechargeDetails.class);
                        rechargeScreenIntent.putExtra("phonenumber", myContact.phone);
                        rechargeScreenIntent.putExtra("name", myContact.displayName);
                        startActivity(rechargeScreenIntent);
                    }
                    return true;
                // A toggle: when sharing is on it stops and clears the map icon, otherwise it
                // starts sharing, provided that GPS is on and the permissions are granted.
                case R.id.convScrShareLoc:
                    try {
                        if (GoogleMapUtils.findMe) {
                            Utils.stopSendingLocation();
                            secondScreenToolBar.setSubTitleIcon(null);
                        } else {
                            final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                            // With GPS off only the location settings request is shown, and
                            // sharing does not start in this call.
                            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                MessagesHelper.getMessageInstance().displayLocationSettingsRequest(SecondScreen.this);
                            } else {
                                MyContact myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                                boolean canShareLocation = false;
                                if (myContact1 != null) {
                                    // From Android M on both location permissions are required.
                                    // Missing ones are requested with code 1237, and
                                    // onRequestPermissionsResult starts sharing if both are
                                    // granted.
                                    if (Utils.isMMOrLater) // Android M Or Over
                                    {
                                        final String[] PERMISSIONS_LOCATION = {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
                                        if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, PERMISSIONS_LOCATION)) {
                                            Utils.askForPermissions(SecondScreen.this, PERMISSIONS_LOCATION, 1237, getResources().getString(R.string.lbl_location_permissions));
                                        } else {
                                            canShareLocation = true;
                                        }
                                    } else {
                                        canShareLocation = true;
                                    }
                                    if (canShareLocation) {
                                        Utils.startSendingLoc(myContact1.userName);
                                        secondScreenToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
                                    }
                                }
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                    }

                    return true;

                case R.id.convScrSetReminder:
                    MyContact myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact1 != null) {
                        final Intent addReminder = new Intent(
                                XMPPConnHelper.getXmppConnInstance().appContext,
                                AddReminder.class);
                        // NEW_TASK lets the reminder screen start outside this activity's task
                        // handling; the sticky note below is started the same way but from the app
                        // context.
                        addReminder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        addReminder.putExtra("username", myContact1.userName);
                        startActivity(addReminder);
                    }
                    return true;

                case R.id.convScrSendStickyNote:
                    myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact1 != null) {
                        final Intent sendStickerIntent = new Intent(
                                XMPPConnHelper.getXmppConnInstance().appContext,
                                SendSticker.class);
                        sendStickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendStickerIntent.putExtra("username", myContact1.userName);
                        XMPPConnHelper.getXmppConnInstance().appContext
                                .startActivity(sendStickerIntent);
                    }
                    return true;

                case R.id.convScrGdLock:
                    applyGdLock(MessagesHelper.getMessageInstance()
                            .getCurrentContactProfile());
                    return true;

                case R.id.convScrNewPoll:
                    startActivity(new Intent(SecondScreen.this,
                            PollCreateScreen.class));
                    return true;

                // Builds a confirm dialog whose text depends on isBlocked; the actual network call
                // runs on a worker so that the main thread is not blocked.
                case R.id.convScrBlockcontact:
                    AlertDialog alertDialog;
                    final StringBuffer alertTitle = new StringBuffer();
                    final StringBuffer alertMessage = new StringBuffer();
                    myContact1 = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (myContact1 != null) {
                        final CustomAlertDialogBuilder customAlertBuilder = new CustomAlertDialogBuilder(this);
                        alertDialog = customAlertBuilder.create();
                        if (myContact1.isBlocked) {
                            alertTitle.append("Unblock " + myContact1.displayName + " ?");
                            alertMessage.append("Unblock " + myContact1.displayName + " ?");
                        } else {
                            alertTitle.append("Block " + myContact1.displayName + " ?");
                            alertMessage.append("Block " + myContact1.displayName + " ?");
                        }
                        customAlertBuilder.setTitle(alertTitle.toString()).setMessage(alertMessage.toString()).
                                setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        alertDialog.dismiss();
                                    }
                                }).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                // A Thread can be started only once, so every confirmation runs
                                // the block call on a new thread.
                                if (tBlockContact == null) {
                                    tBlockContact = new MyThread();
                                    tBlockContact.callType = MyThread.BLOCKCNT;
                                    tBlockContact.start();
                                } else {
                                    tBlockContact = new MyThread();
                                    tBlockContact.callType = MyThread.BLOCKCNT;
                                    tBlockContact.start();
                                }
                            }
                        });
                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        alertDialog.show();
                    }
                    return true;
                // Opening settings also finishes this conversation screen.
                case R.id.usersettings:

                    final Intent myIntent = new Intent(
                            XMPPConnHelper.getXmppConnInstance().appContext,
                            Settings.class);
                    startActivity(myIntent);
                    finish();
                    return true;

                // The contact's stored location is passed to launchFindMyFriendScreen, which
                // expects two comma-separated parts; a missing location only shows a toast.
                case R.id.convScrFindMe:
                    final MyContact contact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if (contact != null) {
                        final String location = contact.myLocation;
                        if (location != null) {
                            launchFindMyFriendScreen(contact, location);
                        } else {
                            final String message = contact.displayName + "'s location unavailable";
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast(message);
                        }
                    }
                    return true;

                default:
                    return true;

            }
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Dispatches taps by view id for the toolbar, the send, attach, camera and important buttons,
     * the sticky label and the close-thread button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the toolbar opens the contact or group profile. Nothing opens in new-message
            // mode, or for the two fixed group user names.
            case R.id.toolbar:
                try {
                    if (invokeMode != MODE_NEW_PING && MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                        if (MyContactServerVer.CONTACT_INDIVIDUAL == MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType) {
                            final Intent i = new Intent(
                                    XMPPConnHelper.getXmppConnInstance().appContext,
                                    ContactProfileScreen.class);
                            startActivity(i);
                        } else {
                            if (!MessagesHelper
                                    .getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase("180068929")
                                    && !MessagesHelper
                                    .getMessageInstance()
                                    .getCurrentContactProfile().userName
                                    .equalsIgnoreCase("1800742762")) {
                                final Intent i = new Intent(
                                        XMPPConnHelper.getXmppConnInstance().appContext,
                                        GroupProfileScreen.class);
                                startActivity(i);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            // Leaves the thread view set up by showDiscussion. Counters are reset, the full
            // conversation is reloaded into MessagesHelper, the newest page is rebuilt into the
            // same row list, a larger reload is queued, and the close button is hidden.
            case R.id.imgCloseConvThrd:
                currBatchCount = 0;
                totalMsgsLoaded = 0;
                messages = null;
                convRowItems.clear();
                MessagesHelper.getMessageInstance()
                        .getCurrentConversation(
                                MessagesHelper.getMessageInstance()
                                        .getCurrentContactProfile().userName);
                final ArrayList<ConvRowItem> items = getLatestBatchOfConversations();
                convRowItems.addAll(items);
                convViewAdapter.notifyDataSetChanged();
                MessagesHelper.getMessageInstance().setCurrContactRowItems(convRowItems);
                getNextSet();
                v.setVisibility(View.GONE);
                break;
            // When a long press began a recording, the tap that arrives on release ends up here as
            // well, because the long-click listener returns false and Android then still delivers
            // the click. The flag decides between sending text and finishing the audio clip.
            case R.id.Send:
                if (!sendBtnInLongClick) {
                    keyDownSendBtn();
                } else {
                    // audio message section
                    stopAudioRecording();
                    sendAudioClip();
                }
                sendBtnInLongClick = false;
                break;
            // AttachFileDialog is told whether the attachment belongs to a new multi-recipient
            // message.
            case R.id.imgAttach:
                try {
                    final Intent myIntent = new Intent(SecondScreen.this, AttachFileDialog.class);
                    myIntent.putExtra("isFromWriteNewPing", invokeMode == MODE_NEW_PING ? true : false);
                    startActivity(myIntent);
                } catch (Exception e) {
                }
                break;
            // Toggles the static important flag, which the next sendPing or selectContactsToSend
            // reads and then resets; the icon shows the current state.
            case R.id.impMsg:
                try {
                    isSetAsImportant = !isSetAsImportant;
                    final ImageView iv = (ImageView) v.findViewById(R.id.impMsg);
                    if (isSetAsImportant) {
                        iv.setBackgroundResource(R.drawable.imp_msg_selected_6);
                    } else {
                        iv.setBackgroundResource(R.drawable.imp_msg_unselected_6);
                    }
                } catch (Exception e) {
                }
                break;
            // From Android M on the camera needs storage and camera permissions. If either is
            // missing they are requested, and the permission result calls startCamera when the
            // first one is granted.
            case R.id.launch_camera:
                boolean canStartCameraScreen = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android M Or Over
                {
                    final String[] PERMISSIONS_CAMERA = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
                    if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, PERMISSIONS_CAMERA)) {
                        Utils.askForPermissions(SecondScreen.this, PERMISSIONS_CAMERA, CAMERA_PERMISSION_CODE, "Need your permission to access camera");
                    } else {
                        canStartCameraScreen = true;
                    }
                } else {
                    canStartCameraScreen = true;

                }
                if (canStartCameraScreen) {
                    startCamera();
                }
                break;
            // Tapping the sticky text sets its height to wrap content, so the full note becomes
            // visible.
            case R.id.lblPostItNote:
                try {
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    v.setLayoutParams(params);
                    v.invalidate();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Incoming text and files take the same path: the row is only added when the message belongs
     * to the open conversation.
     */
    @Override
    public void TextMessageReceived(MyMessage msg, String fullJID) {
        processIncomingData(msg, fullJID);
    }

    @Override
    public void FileReceived(MyMessage msg, String fullJID) {
        processIncomingData(msg, fullJID);
    }

    /**
     * Command 3 of updateRowItem appends the message as a row and scrolls to it. Exceptions are
     * dropped, so a failing message is simply not shown.
     */
    private void processIncomingData(MyMessage msg, String fullJID) {
        try {
            updateRowItem(3, null, -1, null, -1, -1, msg);
        } catch (Exception e) {
        }
    }

    /**
     * Only filters containing ALL or CONV apply to this screen. thumbnailFile becomes the row text
     * once the status reaches uploaded, fileSubStatus is the new status, and fileStatus goes to a
     * parameter that command 1 ignores. Before getData has run there are no rows, so the event is
     * skipped.
     */
    @Override
    public void DataChanged(String username, long msgGID, String thumbnailFile,
                            int fileStatus, int fileSubStatus, String filter) {
        try {
            if (filter.contains("ALL") || filter.contains("CONV")) {
                if (convRowItems == null) return;
                updateRowItem(1, username, msgGID, thumbnailFile, fileStatus, fileSubStatus, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * msgstatus decides the id to match: 0 matches msgIdFromOrigin, any other value matches
     * messageid. errcde is the new status. recallMessages calls this event with the message
     * direction as msgstatus and the predicted recall status as errcde.
     */
    @Override
    public void StatusChanged(String fullJID, long msgGID, int msgstatus,
                              int errcde, String filter) {
        try {
            if (filter.contains("ALL") || filter.contains("CONV")) {
                if (convRowItems == null)
                    return;
                updateRowItem(2, fullJID, msgGID, null, msgstatus, errcde, null);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Adapter callback for a tapped row. It forwards the tap to the list, so the
     * OnItemClickListener set in attachAllEventsOnLoad handles it.
     */
    @Override
    public boolean onClick(int position) {
        try {
            lstConvList.performItemClick(lstConvList, position, lstConvList.getItemIdAtPosition(position));
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The first long press enters multi-select and starts the action mode. Further long presses do
     * nothing until onDestroyActionMode clears inLongClickMode.
     */
    @Override
    public boolean onLongClick(int position) {
        try {
            if (!inLongClickMode) {
                inLongClickMode = true;
                convViewAdapter.multiSelectionMode = true;
                lstConvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                startActionMode(new ItemSelectActionBarCallBack());

            }

        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Stores the reported last-seen text on the current contact and shows it as the toolbar
     * subtitle on the UI thread. It may also resend pending messages and resets the polling
     * counter.
     */
    @Override
    public void UserOnlineStatusReceived(final String userOnlineValue) {
        try {
            if (MessagesHelper.getMessageInstance()
                    .getCurrentContactProfile() != null && userOnlineValue != null) {
                MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().lastSeenTime = userOnlineValue;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null
                                    && MessagesHelper.getMessageInstance().getCurrentContactProfile().lastSeenTime != null) {
                                secondScreenToolBar.setSubTitle(MessagesHelper.getMessageInstance()
                                        .getCurrentContactProfile().lastSeenTime);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
                // Pending messages are resent only when the last send is over a minute old. For
                // example, a send 90,000 ms ago exceeds 60,000, so their skip counts are reset and
                // every pending kind is sent again.
                if ((System.currentTimeMillis() - MessagesHelper.getMessageInstance()
                        .getCurrentContactProfile().lastMsgSent) > 60000) {
                    // Send pending messages
                    MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(
                            MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                    XMPPConnHelper.getXmppConnInstance().sendPendingMessages(
                            MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, MyMessage.PENDING_ALL, 23);
                }
                // Back to 0 after a reply, so the timer waits four more ticks (about four minutes)
                // before it asks again.
                lastOnlineStatusUpdate = 0;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows what the other side is doing (typing, sending an image, video or file) as the toolbar
     * subtitle. Events for any conversation but the open one are ignored.
     */
    @Override
    public void UserAction(String contactUserName, String originatorUserName,
                           String originatorPublicName, int msgType) {

        MyContact currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        if (currContact == null || !contactUserName.equalsIgnoreCase(currContact.userName)) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    StringBuilder updateTxt = new StringBuilder();

                    // With an originator the text starts with "<name> is ", taking the saved
                    // contact's display name and otherwise the public name sent with the event.
                    if (originatorUserName != null) {

                        MyContact fromContact = MessagesHelper.getMessageInstance().
                                getContact(originatorUserName);

                        if (fromContact != null) {
                            updateTxt.append(fromContact.displayName);
                        } else {
                            updateTxt.append(originatorPublicName);
                        }

                        updateTxt.append(" is ");
                    }

                    switch (msgType) {

                        case MyMessage.MSG_TYPE_USER_TYPING_STARTED:
                            updateTxt.append(getResources().getString(R.string.lbl_user_typing));
                            break;

                        case MyMessage.MSG_TYPE_USER_TYPING_STOPPED:
                        case MyMessage.MSG_TYPE_USER_IMG_SEND_STOPPED:
                        case MyMessage.MSG_TYPE_USER_VIDEO_SEND_STOPPED:
                        case MyMessage.MSG_TYPE_USER_FILE_SEND_STOPPED:
                            // A stop event restores the last-seen text. With none known,
                            // setLength(0) also drops the "<name> is " prefix, which leaves an
                            // empty subtitle.
                            if (MessagesHelper.getMessageInstance().
                                    getCurrentContactProfile().lastSeenTime != null) {
                                updateTxt.append(MessagesHelper.getMessageInstance().
                                        getCurrentContactProfile().lastSeenTime);
                            } else {
                                updateTxt.setLength(0);
                            }
                            break;

                        case MyMessage.MSG_TYPE_USER_IMG_SEND_STARTED:
                            updateTxt.append(getResources().getString(R.string.lbl_user_sending_img));
                            break;

                        case MyMessage.MSG_TYPE_USER_VIDEO_SEND_STARTED:
                            updateTxt.append(getResources().getString(R.string.lbl_user_sending_video));
                            break;

                        case MyMessage.MSG_TYPE_USER_FILE_SEND_STARTED:
                            updateTxt.append(getResources().getString(R.string.lbl_user_sending_file));
                            break;

                        default:
                            break;
                    }

                    secondScreenToolBar.setSubTitle(updateTxt.toString());

                } catch (Exception ignored) {}

            }
        });
    }

    /**
     * Only successful results are handled; a cancelled camera or speech activity leaves the screen
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            switch (requestCode) {

                // Result 1240 starts location updates, creating the shared GetMyCoord object on
                // first use.
                case 1240:

                    if (GoogleMapUtils.myLocationObj == null)
                        GoogleMapUtils.myLocationObj = new GetMyCoord();

                    GoogleMapUtils.myLocationObj.startUpdate();

                    break;

                case CAMERA_REQUEST:

                    try {

                        // The preview is built from the returned data or from the file the camera
                        // wrote through EXTRA_OUTPUT.
                        Drawable d = Utils.getDrawableFromCamera(this,
                                data,
                                uriCameraPic,
                                cameraPicFile.getAbsolutePath());

                        final CustomAlertDialogBuilder
                                dialogBuilder = new CustomAlertDialogBuilder(this);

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

                                            // Confirming sends one Attachment of type 1 for the
                                            // current contact. SendAttachmentService gets it as
                                            // JSON under "tosend", with the photo URI as the
                                            // intent data and a read grant, so the service can
                                            // open the FileProvider URI.
                                            List<Attachment> listAttachToPost = new ArrayList<>();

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
                                            i.setData(uriCameraPic);
                                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            i.putExtra("tosend", new Gson().toJson(listAttachToPost));
                                            XMPPConnHelper.getXmppConnInstance().appContext.startService(i);

                                        } catch (Exception ignored) {}
                                    }
                                });

                        actionsWindow.getWindow().setBackgroundDrawable(new
                                ColorDrawable(Color.TRANSPARENT));
                        actionsWindow.show();


                    } catch (Exception ignored) {}

                    break;

                // RecognizerIntent lists results from most to least likely; the first one,
                // converted to sentence case, replaces the text in the input box. An empty result
                // list leaves the box unchanged.
                case RESULT_SPEECH:

                    try {
                        if (data != null) {

                            ArrayList<String> speechResult = data
                                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                            if (speechResult == null || speechResult.size() < 1) {
                                return;
                            }

                            // take the most probable match
                            final EditText txtChat = (EditText) findViewById(R.id.chatText);

                            // improve readability
                            String finalSentence = speechResult.get(0);
                            txtChat.setText(Utils.toSentenceCase(finalSentence));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

    }

    /**
     * Also called from worker threads (for example after joining a group), so the toast is posted
     * to the UI thread.
     */
    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Builds the conversation view for the current contact, or for a new multi-recipient message.
     * Any exception is printed, which leaves a partly built screen.
     */
    private void launchSecondScreen() {


        try {

            // The keyboard starts hidden, and the window resizes when it opens, so the input row
            // stays above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper
                    .getXmppConnInstance().appContext);

            // The stored background choice picks the theme; "default" and a missing value both
            // mean "defaultconvscr".
            String bgToSet = myPrefs.getString("convbgimagepref",
                    "defaultconvscr");

            if (bgToSet.equalsIgnoreCase("default")) {
                bgToSet = "defaultconvscr";
            }

            // The theme must be applied before setContentView, so that the layout is inflated with
            // it.
            Utils.setThemeMm(this, bgToSet, "NoActionBar");

            setContentView(R.layout.activity_second_screen);

            // set background image if we have one chosen by user
            if (bgToSet.equalsIgnoreCase("custombg")) {
                // A custom background is an image in the outgoing attachments folder named by the
                // "custombgname" preference. It is read through a FileProvider URI and set on the
                // list section; a missing folder, name or file keeps the theme background.
                File rootCustomImgFolder = new File(Utils.GetRootDirectory()
                        .getAbsolutePath(), "NuWay/Attachments/Outgoing");

                if (rootCustomImgFolder.exists()) {
                    String imgName = myPrefs.getString("custombgname", null);

                    if (imgName != null) {

                        RelativeLayout scrollViewLayout = findViewById(R.id.lytListSection);

                        File customImage = new File(rootCustomImgFolder
                                .getAbsolutePath(), imgName);

                        if (customImage.exists()) {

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

            // New-message mode shows a fixed title and the note about sending to several contacts.
            if (invokeMode == MODE_NEW_PING) {
                secondScreenToolBar.setTitle("New message");

                // show multi contacts note
                TextView grpNote = findViewById(R.id.lbl_MultiContactsPing_note);

                if (grpNote != null) {
                    if (invokeMode == MODE_NEW_PING) {
                        grpNote.setVisibility(View.VISIBLE);
                    } else {
                        grpNote.setVisibility(View.GONE);
                    }
                }
            }

            // wait for new message event, in place of an earlier chat screen that is still registered
            eventsOwner = this;
            // Any earlier registration of the four message events for this listener is removed
            // before they are added again. onDestroy removes them only while eventsOwner still
            // points to this instance.
            EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "TextMessageIncoming");
            IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(this, "FileIncoming");
            IEventsHandlerAttachments.getEventHandlerInstance().UnregisterEvent(this, "AttachmentDownloaded");
            EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "StatusChanged");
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

            // Single taps open items; multi-select is switched on later by onLongClick.
            lstConvList = findViewById(R.id.convView);
            lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);

            // post runnable on the main thread
            runnable = new MyRunnable();
            // Listener wiring is posted to the main looper, so it runs after this method returns.
            // By then getData has normally set the adapter that the scroll and click listeners
            // use.
            runnable.runCategory = MyRunnable.ATTACHEVENTSONLOAD;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);

            // A locked conversation is not loaded while isGdLockPinSet() is false; the PIN dialog
            // loads it once the typed PIN matches.
            if (MessagesHelper.getMessageInstance().getCurrentContactProfile().gdLockActive
                    && !MessagesHelper.getMessageInstance().isGdLockPinSet()) {
                askForPinToUnlock();
            } else {
                getDataOnLoad();
            }

            // One-time tips and the speech permission check. inAudioMode starts true because the
            // input box starts empty.
            showBubbles();
            checkSpeechPermissions();
            inAudioMode = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A profile exists when the first row of myprofile has a non-null username. Any database error
     * returns false, which sends onCreate down the registration path.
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

    /**
     * Starts the last stored screen, or SplashActivity when nothing is stored or the stored name
     * does not resolve to a class. The caller finishes this activity.
     */
    private void launchRegistrationScreen() {
        try {
            Class<?> screenToLaunch = null;

            try {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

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
     * Loads the rows and the view synchronously, then looks up the sticky note on a worker that
     * holds only a weak reference to this activity.
     */
    private void getDataOnLoad() {
        getData();

        MyThread t = new MyThread();
        t.callType = MyThread.SHOWSTICKYNOTE;
        t.activity = new WeakReference<>(this);
        t.start();
    }

    /**
     * Shows a numeric PIN prompt for a locked conversation. No OK button is needed, because the
     * text watcher checks every keystroke.
     */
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

        // The dialog cannot be closed by Back or by tapping outside. Cancel closes it and leaves
        // the conversation unloaded.
        alertDialogBuilder.setCancelable(false).
                setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        androidx.appcompat.app.AlertDialog alertD = alertDialogBuilder.create();

        pinText.addTextChangedListener(getTextWatcherGdLock(alertD));

        alertD.show();
    }

    /**
     * Shows the "important message" tip and, once it is dismissed, the audio tip. Each tip clears
     * its preference flag and its Constants flag, so it shows only until dismissed.
     */
    private void showBubbles() {

        int bubbleBg;
        int bubblePriTxt;
        int bubbleSecTxt;

        // getColor with a theme argument exists from Android M on; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBg = getResources().getColor(R.color.bubblebg, null);
            bubblePriTxt = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTxt = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBg = getResources().getColor(R.color.bubblebg);
            bubblePriTxt = getResources().getColor(R.color.bubblepritext);
            bubbleSecTxt = getResources().getColor(R.color.bubblesectext);
        }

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
                            // Only a tap outside the target or the finished state counts as
                            // dismissing. Both the tip's key and "keyft" are saved as false before
                            // the audio tip is chained.
                            if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {

                                prompt.dismiss();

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
                                                    if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {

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

    /**
     * From Android M on it checks INTERNET and RECORD_AUDIO together and asks for them if either
     * is missing; the permission result only looks at RECORD_AUDIO. Older versions grant at
     * install time, so the flag is set directly.
     */
    private void checkSpeechPermissions() {

        String[] permissions;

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
                        SPEECH_PERM,
                        getResources().getString(R.string.lbl_audio_permissions));
            }
        } else {
            hasSpeechPermissions = true;
        }

    }

    /**
     * Loads the newest page of rows, builds the adapter, fills the toolbar and scrolls to the last
     * row. It then shows the reply section for a pending reply, or else offers to forward a
     * message passed in the intent. It does nothing without a current contact.
     */
    private void getData() {
        MyContact currentContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();

        if (currentContact == null)
            return;

        // Starts counting from zero because getLatestBatchOfConversations adds one for each row it
        // builds.
        totalMsgsLoaded = 0;

        convRowItems = getLatestBatchOfConversations();

        MessagesHelper.getMessageInstance().setCurrContactRowItems(convRowItems);

        // Queues a background reload of more messages when a full page was loaded; see getNextSet.
        getNextSet();

        convViewAdapter = null;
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

        // A pending reply from the launch extras opens the reply section with the quoted text,
        // sender and time.
        if (SecondScreen.txtOfMsgRepliedTo != null) {
            TextView msgRepliedTo = replyToTextSection.findViewById(R.id.txtMsgBeingRespondedTo);
            msgRepliedTo.setText(SecondScreen.txtOfMsgRepliedTo);

            final View lytPostedSection =
                    replyToTextSection.findViewById(R.id.lytPostedSection);

            // The sender is shown as "Me" when the reply quotes the user's own message; otherwise
            // the contact's display name is shown.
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

            // Posted so that the section has been measured before showReplySection uses its height
            // for the list margin.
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

            replyToTextSection.findViewById(R.id.lytPostedSection)
                    .setVisibility(View.GONE);

            replyToTextSection.setVisibility(View.GONE);

            // check if we were invoked to forward a message to this user
            String msgToForward = getIntent().getStringExtra("msgtext");

            // A message passed in the intent is offered for forwarding. Its time must be in the
            // "dd-MMM-yy HH:mm" format to parse.
            if (msgToForward != null) {
                String fwdPostedByUser =
                        getIntent().getStringExtra("msgbyuser");

                String fwdPostedAtDateTime = getIntent().getStringExtra("msgat");

                int msgDir = getIntent().getIntExtra("msgdir", 0);

                int msgType = getIntent().getIntExtra("msgtype", 0);

                confirmForward(msgToForward, msgType, null, msgDir, fwdPostedByUser,
                        Utils.StringToDateTime(fwdPostedAtDateTime,
                                "dd-MMM-yy HH:mm"));

            }
        }
    }

    /**
     * Creates a uniquely named file, the current time in milliseconds plus ".jpg", in the outgoing
     * attachments folder. It passes the FileProvider URI of that file to the camera app and waits
     * for CAMERA_REQUEST.
     */
    private void startCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        File imagesFolder = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Attachments/Outgoing");
        if (!imagesFolder.exists())
            imagesFolder.mkdirs();

        cameraPicFile = new File(imagesFolder.getAbsolutePath(), System.currentTimeMillis() + ".jpg");

        uriCameraPic = FileProvider.getUriForFile(SecondScreen.this, getResources().getString(R.string.file_provider_authority), cameraPicFile);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uriCameraPic);
        this.startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * Only when both the last message id and its time are positive does it start
     * ReqAmOnlineNotifService for the current contact with that id. It must run while the current
     * contact is still set.
     */
    private void checkLastMsgStatus() {
        if (MessagesHelper.getMessageInstance().getLastMsgID() > 0 && MessagesHelper.getMessageInstance().getLastMsgTime() > 0) {
            try {
                Intent reqOnlineStatusIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ReqAmOnlineNotifService.class);
                reqOnlineStatusIntent.putExtra("un", MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                reqOnlineStatusIntent.putExtra("msgid", MessagesHelper.getMessageInstance().getLastMsgID());
                XMPPConnHelper.getXmppConnInstance().appContext.startService(reqOnlineStatusIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker. The stored sticker text is split on ":::" and the part after the first
     * separator is shown, so "x:::Buy milk" shows "Buy milk"; text without a separator shows
     * nothing.
     */
    private static void getStickyNote(WeakReference<Activity> activityWeakReference) {
        String stickyNote = DbHelper.getDbHelperInstance().getSticker(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
        String[] stickyNoteParts = stickyNote.split(":::");
        if (stickyNoteParts.length > 1 && activityWeakReference != null) {
            View lytPostItNote = activityWeakReference.get().findViewById(R.id.lytPostItNote);
            TextView lblPostItNote = activityWeakReference.get().findViewById(R.id.lblPostItNote);
            SecondScreen.showStickyNote(stickyNoteParts[1], lytPostItNote, lblPostItNote);
        }
    }

    /**
     * View changes must happen on the main thread, so the note is posted there. Null views are
     * skipped.
     */
    private static void showStickyNote(final String stickyNote, final View lytPostItNote, final TextView lblPostItNote) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lytPostItNote != null && lblPostItNote != null) {
                        lytPostItNote.setVisibility(View.VISIBLE);
                        lblPostItNote.setText(stickyNote);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void removeStickyNote(String userName) {
        DbHelper.getDbHelperInstance().removeStickyNote(userName);
    }

    /**
     * Sends a status-request receipt with message id -1; the answer arrives through
     * UserOnlineStatusReceived. Errors are ignored.
     */
    private static void requestOnlineStatus(String userName) {
        try {
            XMPPConnHelper.getXmppConnInstance().sendReceipt(userName, -1L, MyMessage.MSG_TYPE_USER_STATUS_REQ, null, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each run adds 1 to the shared counter and requests the status once it is above 3. After a
     * reply has reset it to 0, runs 1 to 3 only count and run 4 sends; a request goes out on each
     * run until the next reply resets the counter.
     */
    private TimerTask getTimerTaskForOnlineStatusFreq() {
        return new TimerTask() {
            @Override
            public void run() {
                lastOnlineStatusUpdate++;
                if (lastOnlineStatusUpdate > 3) {
                    HandlerThread hndThProcess = new HandlerThread("ReqOnlStatus2", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    hndThProcess.start();

                    new android.os.Handler(hndThProcess.getLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                                SecondScreen.requestOnlineStatus(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                            }
                            hndThProcess.quitSafely();
                        }
                    });
                }
            }
        };
    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * More messages exist only when the current list holds at least a full page, so a shorter list
     * skips the background reload.
     */
    private void getNextSet() {
        if (messages.size() >= MyMessage.MSG_COUNT_PER_PAGE) {
            MyThread tRefreshingChatList = new MyThread();
            tRefreshingChatList.callType = MyThread.GETNEXTSET;
            tRefreshingChatList.start();
        }
    }

    /**
     * Pushes the list up by the reply section's height plus 50 px; a section measured at 180 px
     * gives a bottom margin of 230.
     */
    private void showReplySection(View who) {
        try {
            ViewGroup.MarginLayoutParams mrgParams = (ViewGroup.MarginLayoutParams) lstConvList.getLayoutParams();
            if (who != null) {
                mrgParams.bottomMargin = (who.getMeasuredHeight() + 50);
                lstConvList.setLayoutParams(mrgParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending reply: resets all static reply fields, sets the list margin back to 0,
     * hides both views and clears the thumbnail so the old image is not shown next time.
     */
    private void closeReplySection(View who, View headerColor) {
        try {
            resetReplyAttrs();

            ViewGroup.MarginLayoutParams mrgParams = (ViewGroup.MarginLayoutParams) lstConvList.getLayoutParams();
            mrgParams.bottomMargin = 0;
            lstConvList.setLayoutParams(mrgParams);
            if (who != null) {
                who.setVisibility(View.GONE);
                ImageView imgThumbnail = who.findViewById(R.id.imageReceived);
                if (imgThumbnail != null)
                    imgThumbnail.setImageDrawable(null);
            }
            if (headerColor != null)
                headerColor.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the text to the current contact through MessagesHelper with the pending reply details
     * and the important flag. An unknown contact is added first, and the first fixed user name
     * gets only a toast.
     */
    private static void sendPing(String message) {
        MyContact receiver = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        if (receiver == null) return;

        String toUser = receiver.userName;

        if (MessagesHelper.getMessageInstance().getContact(toUser) == null) {
            MessagesHelper.getMessageInstance().addContact(receiver);
        }

        StringBuilder msgToBeSent = new StringBuilder();

        if (toUser.equalsIgnoreCase("180068929")) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please select an enquiry and use the Reply option to respond to that user.");
            return;
        }

        int typeOfMsg = MyMessage.MSG_TYPE_TEXT;

        // replying to an enquiry (81) sends an enquiry response (83)
        if (typeofMsgRepliedTo == MyMessage.MSG_TYPE_SVC_ENQ_REQ) {
            // Replying to an enquiry sends an enquiry response whose text is the quoted enquiry,
            // ":::" and the new text: quoting "Q" and typing "A" sends "Q:::A".
            msgToBeSent.append(txtOfMsgRepliedTo + ":::" + message);
            typeOfMsg = MyMessage.MSG_TYPE_SVC_ENQ_RESP;
        } else
            msgToBeSent.append(message);

        MessagesHelper.getMessageInstance().sendPing(receiver, toUser, msgToBeSent.toString(),
                typeOfMsg, isSetAsImportant,
                null, null, idOfMsgRepliedTo,
                idOfOrigPost, userWhoSentMsg, txtOfMsgRepliedTo, replyTextAt, typeofMsgRepliedTo);

        // Both flags apply to one message only. The reply fields are also cleared when a reply was
        // pending.
        isSetAsImportant = false;
        idOfOrigPost = -1;

        if (typeofMsgRepliedTo > -1)
            resetReplyAttrs();
    }

    /**
     * Runs on a worker. It calls unBlockUser or blockUser depending on the current flag, shows the
     * outcome as a toast and, on success, posts the shared runnable to retitle the menu item.
     */
    private static void blockContact() {
        boolean isSuccess;
        if (MessagesHelper.getMessageInstance().getCurrentContactProfile().isBlocked) {
            isSuccess = XMPPConnHelper.getXmppConnInstance().unBlockUser(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

            if (isSuccess) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("User is unblocked");

                runnable.runCategory = MyRunnable.SETBLOCKTITLE;
                new Handler(Looper.getMainLooper()).post(runnable);
            } else
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to unblock user. Please try again.");
        } else {
            isSuccess = XMPPConnHelper.getXmppConnInstance().blockUser(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

            if (isSuccess) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("User is blocked");
                runnable.runCategory = MyRunnable.SETUNBLOCKTITLE;
                new Handler(Looper.getMainLooper()).post(runnable);
            } else
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to block user. Please try again.");
        }
    }

    /**
     * Runs on a worker. It finds incoming messages of the open contact that are not yet read,
     * sends a read receipt for each one in individual chats, raises stored statuses to read, and
     * resets the chat row text.
     */
    private static void setMessagesAsRead() {
        try {
            MyContact selectedContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
            if (selectedContact == null) return;

            String userName = selectedContact.userName;

            SQLiteDatabase db = DbHelper.getDbHelperInstance().getReadableDatabase();
            StringBuilder query = new StringBuilder();

            query.append("Select msgIdFromOrigin, msgtype, status FROM user_messages WHERE username = ? AND msgdirection = 0");

            // Individual and group chats use different status cutoffs to decide which incoming
            // rows still count as unread.
            if (selectedContact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL)
                query.append(" AND status < 35;");
            else
                query.append(" AND status < 34;");

            Cursor unreadMsgsCur = db.rawQuery(query.toString(), new String[]{userName});

            boolean isAnyMsgForced = false;
            long rownumID;
            int msgType;
            int prevStatus;
            while (unreadMsgsCur.moveToNext()) {
                rownumID = unreadMsgsCur.getLong(0);
                msgType = unreadMsgsCur.getInt(1);
                prevStatus = unreadMsgsCur.getInt(2);

                if (selectedContact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL) {
                    // The "support" contact gets no read receipts. An enquiry response also lowers
                    // the enquiry response counter.
                    if (!userName.equalsIgnoreCase("support"))
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(userName, rownumID, MyMessage.MSG_TYPE_STATUS_READ, null, true);

                    if (msgType == MyMessage.MSG_TYPE_SVC_ENQ_RESP)
                        MessagesHelper.getMessageInstance().decrEnqRespCounter();
                }

                // Only lower statuses are raised, so a row that already has the read status or
                // higher is not written again.
                if (prevStatus < MyMessage.MSG_TYPE_STATUS_READ) {
                    DbHelper.getDbHelperInstance().updateUserMessageStatus(rownumID, null, MyMessage.MSG_TYPE_STATUS_READ, 0, userName,
                            false, -1);
                }
                isAnyMsgForced = true;
            }

            if (!unreadMsgsCur.isClosed())
                unreadMsgsCur.close();

            if (isAnyMsgForced) {
                MessagesHelper.getMessageInstance().setChatRowTextAsNormal(userName);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Updates a visible row after its attachment has downloaded: the image is reloaded from the
     * new file, and the progress circle and download icon are hidden. The second argument is the
     * downloaded file path from AttachmentDownloaded; rows that are not visible are left to the
     * adapter.
     */
    private void loadAttachment(long messageIDOfThumbnail, String thumbnailBase64, String dimension) {
        try {
            int firstVisiblePosition = lstConvList.getFirstVisiblePosition();
            int lastVisiblePosition = lstConvList.getLastVisiblePosition();

            // Visible rows run from the first to the last visible position, and child i of the
            // list shows position first+i; first 10 and last 16 give 7 rows.
            int count = 1 + lastVisiblePosition - firstVisiblePosition;

            for (int i = 0; i < count; i++) {
                ConvRowItem convItem = (ConvRowItem) convViewAdapter.getItem(i + firstVisiblePosition);
                long messageID = convItem.messageid;

                if (messageID == messageIDOfThumbnail) {

                    View convRowView = lstConvList.getChildAt(i);
                    if (convRowView == null)
                        return;

                    int attachType = convItem.msgtype;

                    switch (attachType) {
                        case MyMessage.MSG_TYPE_IMAGE: {
                            ImageView receivedImgView = convRowView.findViewById(R.id.imageReceived);
                            if (receivedImgView != null) {
                                // Only the part before the first comma is used as the image path.
                                String[] imgInfoParts = thumbnailBase64.split(",");
                                receivedImgView.setImageDrawable(MessagesHelper.getMessageInstance().getNewImage(messageID, imgInfoParts[0], true, true));
                            }
                            break;
                        }
                        case MyMessage.MSG_TYPE_VIDEO:
                        case MyMessage.MSG_TYPE_FILE:
                            break;
                        default:
                            return;
                    }

                    ProgressBar progBar = convRowView.findViewById(R.id.progresscircle);
                    if (progBar != null)
                        progBar.setVisibility(View.GONE);

                    ImageView attachDownloadIcon = convRowView.findViewById(R.id.attachdownloadicon);
                    if (attachDownloadIcon != null)
                        attachDownloadIcon.setVisibility(View.GONE);

                    if (convViewAdapter != null) {
                        convViewAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Drops the message from the in-progress list and, if its row is visible, hides the progress
     * circle and shows the download icon again so the user can retry. Rows that are not image,
     * video or file are left alone.
     */
    private void downloadCancelled(long messageIDInProgress) {
        try {
            MessagesHelper.getMessageInstance().removeFromDownloadInProgressList(messageIDInProgress);

            int firstVisiblePosition = lstConvList.getFirstVisiblePosition();
            int lastVisiblePosition = lstConvList.getLastVisiblePosition();

            int count = 1 + lastVisiblePosition - firstVisiblePosition;

            ConvRowItem convItem;

            for (int i = 0; i < count; i++) {
                convItem = (ConvRowItem) convViewAdapter.getItem(i + firstVisiblePosition);

                if (convItem.messageid == messageIDInProgress) {
                    try {
                        View convRowView = lstConvList.getChildAt(i);
                        if (convRowView == null)
                            return;

                        int attachType = convItem.msgtype;

                        switch (attachType) {
                            case MyMessage.MSG_TYPE_IMAGE:
                            case MyMessage.MSG_TYPE_VIDEO:
                            case MyMessage.MSG_TYPE_FILE:
                                break;
                            default:
                                return;
                        }

                        ProgressBar progBar = convRowView.findViewById(R.id.progresscircle);
                        if (progBar != null)
                            progBar.setVisibility(View.GONE);

                        ImageView attachDownloadIcon = convRowView.findViewById(R.id.attachdownloadicon);
                        if (attachDownloadIcon != null)
                            attachDownloadIcon.setVisibility(View.VISIBLE);

                        if (convViewAdapter != null) {
                            convViewAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then removes the checked rows from the adapter at once and deletes
     * their message ids from the database on a worker.
     */
    private void deleteSelectedItems() {
        try {
            selectedItemsList = lstConvList.getCheckedItemPositions();
            // The list's checked array is cloned because the dialog's Yes handler runs later,
            // after the selection may have changed.
            final SparseBooleanArray selectedItems = selectedItemsList.clone();

            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            final AlertDialog alertDialog = builder.create();

            builder.setTitle("Delete messages")
                    .setMessage("Delete selected messages ?")
                    .setLeftButton(getResources().
                                    getString(R.string.btnActionNo),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            })
                    .setRightButton(getResources().
                                    getString(R.string.btnActionYes),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    try {
                                        ArrayList<String> rowsSelectedToDeletion = new ArrayList<>();

                                        ConvRowItem itemRow;
                                        // Keys of a SparseBooleanArray are in ascending order, so
                                        // walking backwards removes the highest positions first
                                        // and the positions still to be read do not shift.
                                        for (int i = selectedItems.size() - 1; i >= 0; i--) {
                                            if (selectedItems.valueAt(i)) {
                                                itemRow = (ConvRowItem) convViewAdapter.getItem(selectedItems.keyAt(i));
                                                rowsSelectedToDeletion.add(String.valueOf(itemRow.messageid));
                                                convViewAdapter.remove(itemRow);
                                            }
                                        }

                                        runnable.runCategory = MyRunnable.LISTDATACHANGED;
                                        lstConvList.post(runnable);

                                        tDeleteFromDb = new MyThread();
                                        tDeleteFromDb.callType = MyThread.DELETEFROMDB;
                                        tDeleteFromDb.activity = new WeakReference<>(SecondScreen.this);
                                        tDeleteFromDb.inputObj = rowsSelectedToDeletion;
                                        tDeleteFromDb.start();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker. It deletes the given ids, reports when nothing was deleted, copies the
     * newest remaining message into the main chat row, reloads the pending messages, then clears
     * the list's checks and refreshes it.
     */
    private static void deleteItemsFromDb(WeakReference<Activity> activityWeakReference, ArrayList<String> rowsSelectedToDeletion) {
        try {
            if (rowsSelectedToDeletion.size() > 0) {
                String[] rowsSelToDelete = rowsSelectedToDeletion.toArray(new String[rowsSelectedToDeletion.size()]);
                int rowsDeleted = DbHelper.getDbHelperInstance().deleteUserMessages(rowsSelToDelete);

                if (rowsDeleted < 1)
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while deleting");

                String userName = MessagesHelper.getMessageInstance().getCurrentContactProfile().userName;

                RowItem lastMsgRow = DbHelper.getDbHelperInstance().getLastMsg(userName);
                if (lastMsgRow != null) {
                    RowItem itemRow = MessagesHelper.getMessageInstance().getChatRow(userName);

                    // The main list's row for this contact takes its id, direction, text, date and
                    // status from the newest message left in the database.
                    itemRow.setMessageID(lastMsgRow.getMessageID());
                    itemRow.setMsgDirection(lastMsgRow.getMsgDirection());
                    itemRow.setLastMsg(lastMsgRow.getLastMsg());
                    itemRow.setLastMsgDate(lastMsgRow.getLastMsgDate());
                    itemRow.setPingStatus(lastMsgRow.getPingStatus());

                    EventsHandler.getEventHandlerInstance().invokeRefreshViewEvent("MAIN");
                }

                MessagesHelper.getMessageInstance().setPendingMessages(DbHelper.getDbHelperInstance().getAllPendingMessages());

                if (activityWeakReference != null) {
                    final ListView lstConvList = activityWeakReference.get().findViewById(R.id.convView);

                    if (lstConvList != null) {
                        lstConvList.clearChoices();

                        runnable.runCategory = MyRunnable.LISTDATACHANGED;
                        lstConvList.post(runnable);

                        selectedItemsList.clear();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the text of the checked rows to the clipboard, one row per line. Rows of the pharmacy
     * order types contribute no text.
     */
    private void copySelectedItems() {
        try {
            selectedItemsList = lstConvList.getCheckedItemPositions();
            int varItemsSelected = selectedItemsList.size();
            StringBuilder stringItemsSelected = new StringBuilder();

            if (varItemsSelected > 0) {
                ConvRowItem convRowItem;
                boolean isTextToBeCopied;
                for (int i = 0; i < varItemsSelected; i++) {
                    if (selectedItemsList.valueAt(i)) {
                        convRowItem = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(i));

                        int msgtype = convRowItem.msgtype;
                        // call notification rows carry no text to copy
                        isTextToBeCopied = msgtype != MyMessage.MSG_TYPE_PHARMA_PRESCP
                                && msgtype != MyMessage.MSG_TYPE_PHARMA_OFFER
                                && msgtype != MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL
                                && msgtype != MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT
                                && msgtype != MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT
                                && msgtype != MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM
                                && msgtype != MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED;

                        if (isTextToBeCopied)
                            stringItemsSelected.append(convRowItem.message + "\n");
                    }
                }
                // The last character, the trailing newline, is cut off before copying.
                Utils.copyToClipboard(stringItemsSelected.toString().substring(0, stringItemsSelected.toString().length() - 1));
            } else
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each checked row as "<date> <name> : <message>", with the date in dd-MM-yyyy HH-mm-ss
     * form, one row per line and the trailing newline removed.
     */
    private void copySelectedConversations() {
        try {
            selectedItemsList = lstConvList.getCheckedItemPositions();
            int varItemsSelected = selectedItemsList.size();
            StringBuilder stringItemsSelected = new StringBuilder();
            String contactDispName;

            if (varItemsSelected > 0) {
                ConvRowItem convRowItem;
                for (int i = 0; i < varItemsSelected; i++) {
                    if (selectedItemsList.valueAt(i)) {
                        convRowItem = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(i));

                        stringItemsSelected.append(Utils.DateTimeToString(convRowItem.msgDateTime, "dd-MM-yyyy HH-mm-ss"));

                        // Incoming rows carry the contact's display name and outgoing rows the
                        // user's member name.
                        contactDispName = (convRowItem.msgdirection == 0) ? MessagesHelper.getMessageInstance().getCurrentContactProfile().displayName : MessagesHelper.getMessageInstance().getMyProfile().memberName;
                        stringItemsSelected.append(" " + contactDispName + " : ");
                        stringItemsSelected.append(convRowItem.message + "\n");
                    }
                }
            } else
                return;

            Utils.copyToClipboard(stringItemsSelected.toString().substring(0, stringItemsSelected.toString().length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the rows with only the messages of the first checked row's thread, found by its
     * msgIdOfOrigPost, and shows the close-thread button that restores the full conversation.
     */
    private void showDiscussion()
    {
        SparseBooleanArray items = lstConvList.getCheckedItemPositions();
        int keyFound = -1;
        if(items != null && items.size() > 0) {
            for(int i=0;i<items.size();i++) {
                if(items.valueAt(i) == true) {
                    keyFound = items.keyAt(i);
                    break;
                }
            }
        }

        if( keyFound < 0) return;

        ConvRowItem rowItem = (ConvRowItem) convViewAdapter.getItem(keyFound);

        messages.clear();
        messages.addAll(DbHelper.getDbHelperInstance()
                .getCurrContactConv(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName,
                        MyMessage.FETCH_ALL, 0, rowItem.msgIdOfOrigPost));
        // With the batch count at 0, getConversations takes the newest page of the thread; for 25
        // messages and a page of 20 that is indexes 5 to 24. Setting it to 1 afterwards lets
        // scrolling load older ones.
        currBatchCount = 0;
        convRowItems.clear();
        convRowItems.addAll(0, getConversations());
        currBatchCount = 1;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                convViewAdapter.notifyDataSetChanged();
                View img = findViewById(R.id.imgCloseConvThrd);
                img.setVisibility(View.VISIBLE);
                img.setOnClickListener(SecondScreen.this);
            }
        });
    }

    /**
     * Encodes the last checked row as seven ":::" fields: sender user name, message id, text or
     * Base64 image, time as "dd-MMM-yy HH:mm", type, sender display name, and original post id.
     * onActionItemClicked splits it again. Returns null when nothing is checked or the type cannot
     * be quoted.
     */
    private String replyToMsg() {
        SparseBooleanArray items = lstConvList.getCheckedItemPositions();
        selectedItemsList = items;
        ConvRowItem rowItem = null;
        for(int i=items.size() - 1; i >= 0; i--) {
            if(items.valueAt(i) == true) {
                rowItem = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(i));
                break;
            }
        }

        String senderUName = null;
        String senderName = null;
        if(rowItem == null) return null;
        // The user's own message is quoted as "Me"; a group message takes the group sender's user
        // name and display name when they are set.
        if(rowItem.msgdirection == 1) {
            senderUName = MessagesHelper.getMessageInstance().getMyUserName();
            senderName = "Me";
        }
        else {
            MyContact contact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
            if(contact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL) {
                senderUName = rowItem.user_name;
                senderName = contact.displayName;
            }
            else {
                rowItem.user_name.equalsIgnoreCase("100000000");
                if (rowItem.grpPingSenderUserName!= null) {
                    senderUName = rowItem.grpPingSenderUserName;
                }
                else {
                    senderUName = rowItem.user_name;
                }
                if (rowItem.grpPingSenderName != null) {
                    senderName = rowItem.grpPingSenderName;
                }
                else {
                    senderName = senderUName;
                }
            }
        }
        String[] msgParts = rowItem.message.split(":::");
        String msg = null;
        if(rowItem.msgdirection == 0) {
            if(msgParts.length == 3) {
                msg = Utils.getFileName(msgParts[0])+",xx," + msgParts[2];
            }
            else {
                msg = msgParts[0];
            }
        }
        else {
            if(msgParts.length == 4) {
                msg = msgParts[2]+",xx," + msgParts[3];
            }
            else {
                msg = msgParts[0];
            }
        }

        long msgId = rowItem.messageid;
        long origMsgId = rowItem.msgIdOfOrigPost;

        int msgtype = rowItem.msgtype;
        String dateStr = Utils.DateTimeToString(rowItem.msgDateTime, "dd-MMM-yy HH:mm");
        if(msgtype == MyMessage.MSG_TYPE_TEXT || msgtype == MyMessage.MSG_TYPE_VIDEO || msgtype == MyMessage.MSG_TYPE_FILE || msgtype == MyMessage.MSG_TYPE_SVC_ENQ_REQ) {
            return senderUName + ":::" + msgId + ":::" + msg + ":::" + dateStr + ":::" + msgtype
                    + ":::" + senderName + ":::" + origMsgId;
        }
        else if(msgtype == MyMessage.MSG_TYPE_IMAGE) {
            // An image is quoted by its bytes: from the row's drawable, or else from the cached
            // bitmap if the file exists. Without either, null is returned and no reply starts.
            byte[] imgBytes;
            StringBuilder imgStrBuilder = new StringBuilder();
            if(rowItem.image != null) {
                imgBytes = Utils.drawableToByteArray(rowItem.image);
            }
            else {
                if(rowItem.msgdirection == 0) {
                    String[] parts = rowItem.message.split(",");
                    if(parts.length == 4 && Utils.fileExists(parts[0]) == true) {
                        imgBytes = Utils.drawableToByteArray(
                                MessagesHelper.getMessageInstance().getBitmap(rowItem.messageid));
                    }
                    else {
                        return null;
                    }
                }
                else {
                    String[] parts = rowItem.message.split(":::");
                    if(Utils.fileExists(parts[0]) == true) {
                        imgBytes = Utils.drawableToByteArray(
                                MessagesHelper.getMessageInstance().getBitmap(rowItem.messageid));
                    }
                    else {
                        return null;
                    }
                }
            }
            if(imgBytes != null && imgBytes.length > 0) {
                imgStrBuilder.append(Base64.encodeToString(imgBytes, Base64.DEFAULT));
                return senderUName + ":::" + msgId + ":::" + imgStrBuilder.toString() + ":::"
                        + dateStr + ":::" + msgtype  + ":::" + senderName + ":::" + origMsgId;
            }
            return null;
        }
        else if(msgtype == MyMessage.MSG_TYPE_SVC_ENQ_RESP) {
            // An enquiry response is quoted with 0 in the type field instead of its real type.
            return senderUName + ":::" + msgId + ":::" + msg + ":::" + dateStr + ":::" + 0
                    + ":::" + senderName + ":::" + origMsgId;
        }
        else {
            return null;
        }
    }

    /**
     * Runs on a worker with a clone of the checked positions. It skips messages that are not
     * eligible, marks messages still in the outbox as recalled locally, sends a recall request for
     * the others, and ends with one toast for the whole batch.
     */
    private static void recallMessages(SparseBooleanArray items) {
        try {
            String userName = MessagesHelper.getMessageInstance().getCurrentContactProfile().userName;
            int count = items.size();
            boolean hasMessagesRecalled = false;
            boolean isGrpRecall = false;

            for (int i = count - 1; i >= 0; i--) {
                if (items.valueAt(i) == true) {
                    // Lets collect the info of the message we have to recall
                    ConvRowItem recallItem = convRowItems.get(items.keyAt(i));
                    // Own unread messages are eligible; in a group, an admin may recall any
                    // message.
                    boolean isRecallable = isEligibleForRecall(recallItem);
                    // A group admin may recall any message of the group
                    if (MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType == MyContactServerVer.CONTACT_GROUP) {
                        isGrpRecall = MessagesHelper.getMessageInstance().amGroupAdmin(userName);
                        if (isGrpRecall) {
                            isRecallable = true;
                        }
                    }
                    if(isRecallable == false) continue;
                    long msgIdToRecall;
                    // Own messages are addressed by their local id and others by the id from their
                    // origin, which also decides which id StatusChanged matches.
                    if(recallItem.msgdirection == 1) {
                        msgIdToRecall = recallItem.messageid;
                    }
                    else {
                        msgIdToRecall = recallItem.msgIdFromOrigin;
                    }

                    // A message still in the outbox is cancelled locally: its status becomes
                    // recall-success and the row is refreshed without any server request.
                    if(deletedFromOutboxPendingList(msgIdToRecall, userName) == true) {
                        int predictedStatus = MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS;
                        if(DbHelper.getDbHelperInstance().updateUserMessageStatus(msgIdToRecall,null,predictedStatus,
                                recallItem.msgdirection, userName, isGrpRecall, -1L) > 0) {
                            EventsHandler.getEventHandlerInstance().invokeDataChanged(userName, msgIdToRecall,
                                    null, recallItem.msgdirection,predictedStatus,"ALL");
                        }
                        hasMessagesRecalled = true;
                        continue;
                    }

                    // The recall request text is "rc:#:" followed by the id, so message 57 is
                    // recalled with "rc:#:57". It is stored in the pending map before sending.
                    String msgToSend = "rc:#:"+msgIdToRecall;
                    MyMessage message = new MyMessage(msgIdToRecall, userName,
                            userName+"@xmpp.example",
                            -1, msgToSend, null, MyMessage.MSG_TYPE_STATUS_RECALL_REQ, null ,
                            null, null, null, msgIdToRecall, -1L, null, null, null,
                            -1, null, 1, null, false, MyMessage.MSG_TYPE_STATUS_OUTBOX, Boolean.valueOf(false), Boolean.valueOf(false));
                    PendingMessage pmsg = new PendingMessage();
                    pmsg.setMessage(message);
                    pmsg.setContactType(MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType);
                    pmsg.setPingStatus(MyMessage.MSG_TYPE_STATUS_OUTBOX);
                    String msgIdKey = MessagesHelper.getMessageInstance().getHashMapKey(msgIdToRecall, userName,
                            MyMessage.MSG_TYPE_STATUS_RECALL_REQ);
                    MessagesHelper.getMessageInstance().hmPendingMessages.put(msgIdKey, pmsg);
                    XMPPConnHelper.getXmppConnInstance().sendRecallReq(MessagesHelper.
                            getMessageInstance().getCurrentContactProfile(),msgIdToRecall,pmsg,isGrpRecall);

                    DbHelper dbHelper = DbHelper.getDbHelperInstance();
                    // A group recall is recorded as done at once; an individual one waits in the
                    // request-sent state.
                    int predictedStatus = pmsg.getContactType() == MyContactServerVer.CONTACT_GROUP ? MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS : MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT;
                    dbHelper.updateUserMessageStatus(msgIdToRecall, null, predictedStatus,
                            recallItem.msgdirection, userName, isGrpRecall, -1L);

                    RowItem currRow = MessagesHelper.getMessageInstance().getChatRow(userName);
                    predictedStatus = pmsg.getContactType() == MyContactServerVer.CONTACT_GROUP ? MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS : MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT;
                    if(currRow != null && currRow.getMessageID() == msgIdToRecall) {
                        currRow.setPingStatus(predictedStatus);
                    }
                    // The message direction goes in the status-info slot, so the row is matched by
                    // the id chosen above.
                    EventsHandler.getEventHandlerInstance().invokeStatusChanged(userName, msgIdToRecall,
                            recallItem.msgdirection, predictedStatus, "ALL");

                    hasMessagesRecalled = true;
                }
            }
            if(hasMessagesRecalled == true) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Recall is initiated");
            }
            else {
                IEventsHandlerProgressInd.getEventHandlerInstance()
                        .showToast("Could not initiate Recall, check if message is already read");
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Looks up the pending outbox entry keyed by the id followed by the user name, so id 42 for
     * "user1" is "42user1". A found entry is marked processed, and true is returned only while it
     * is still in the outbox.
     */
    private static boolean deletedFromOutboxPendingList(long msgIdToRecall, String currUserName) {
        try {
            if(MessagesHelper.getMessageInstance().hmPendingMessages != null) {
                String msgIdKey = String.valueOf(msgIdToRecall) + currUserName;
                PendingMessage pmsg = MessagesHelper.getMessageInstance().hmPendingMessages.get(msgIdKey);
                if(pmsg == null) return false;
                pmsg.setProcessed(true);
                if(pmsg.getPingStatus() == MyMessage.MSG_TYPE_STATUS_OUTBOX) return true;
            }
        }
        catch (Exception ex) {
            // Stay silent
        }
        return false;
    }

    /**
     * Only outgoing messages not yet read qualify, and the pharmacy order types never do.
     */
    private static boolean isEligibleForRecall(ConvRowItem item) {
        boolean canBeRecalled = item.msgdirection == 1 && item.pingStatus != MyMessage.MSG_TYPE_STATUS_READ ? true : false;
        if(canBeRecalled == false) return false;
        // Some message types can never be recalled
        int msgtype = item.msgtype;
        if(msgtype == MyMessage.MSG_TYPE_PHARMA_PRESCP || msgtype == MyMessage.MSG_TYPE_PHARMA_OFFER ||
                msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL || msgtype == MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT ||
                msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT ||
                msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM || msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED) {
            canBeRecalled = false;
        }
        return canBeRecalled;
    }

    /**
     * Ends multi-select on the list and in the adapter and empties the shared selection, so the
     * next long press starts fresh.
     */
    private void unMarkAllItems() {
        try {
            lstConvList.clearChoices();
            convViewAdapter.removeSelection();
            convViewAdapter.notifyDataSetChanged();
            lstConvList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            selectedItemsList.clear();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes up to one page from the end of the current conversation and turns it into rows, oldest
     * first. With 50 messages and a page of 20, indexes 30 to 49 are used. Images are cached
     * first, and currBatchCount becomes 1.
     */
    private ArrayList<ConvRowItem> getLatestBatchOfConversations() {
        ArrayList<ConvRowItem> convList = new ArrayList<>();
        try {
            messages = MessagesHelper.getMessageInstance().getCurrContactConvLatestBatch();
            if (messages != null) {
                int size = messages.size();
                int start = 0;
                if (size > MyMessage.MSG_COUNT_PER_PAGE) {
                    start = size - MyMessage.MSG_COUNT_PER_PAGE;
                }

                for (int i = start; i < size; i++) {
                    MyMessage message = messages.get(i);
                    if(message.getMsgType() == MyMessage.MSG_TYPE_IMAGE) {
                        MessagesHelper.getMessageInstance().addImageToCache(message, true);
                    }
                    ConvRowItem item = Utils.MessageToConvRowItem(message);
                    // A message that opens a new day gets a header row (message id -1) placed
                    // before it.
                    if (item.isFirstMsgOfDay) {
                        convList.add(new ConvRowItem(item.user_name,
                                Long.valueOf(-1L), item.msgDateTime, Boolean.valueOf(true)));
                    }
                    convList.add(item);
                    ++totalMsgsLoaded;
                }
                currBatchCount = 1;
            }
        } catch (Exception ex) {

        }
        return convList;
    }

    /**
     * Builds the next older page, ending just before the rows already built. With 50 messages, a
     * page of 20 and batch count 1: indexes 29 down to 10. With batch count 2: indexes 9 down to
     * 0, because fewer than a full page remain.
     */
    private ArrayList<ConvRowItem> getConversations() {
        ArrayList<ConvRowItem> convList = new ArrayList<ConvRowItem>();
        try {
            int size = 0;
            if (messages != null) {
                size = messages.size();
            }
            int i = size - (currBatchCount * MyMessage.MSG_COUNT_PER_PAGE) - 1;

            int end = -1;
            if (size > (currBatchCount * MyMessage.MSG_COUNT_PER_PAGE) + MyMessage.MSG_COUNT_PER_PAGE) {
                end = i - MyMessage.MSG_COUNT_PER_PAGE;
            }

            for (; i > end; i--) {
                MyMessage message = messages.get(i);
                if(message.getMsgType() == MyMessage.MSG_TYPE_IMAGE) {
                    MessagesHelper.getMessageInstance().addImageToCache(message, true);
                }
                ConvRowItem item = Utils.MessageToConvRowItem(message);
                // Rows are inserted at index 0 as the loop walks backwards, so the page comes out
                // oldest first. Each header is inserted after its message and therefore ends up in
                // front of it.
                convList.add(0, item);
                ++totalMsgsLoaded;
                if (item.isFirstMsgOfDay) {
                    convList.add(0, new ConvRowItem(item.user_name,
                            Long.valueOf(-1L), item.msgDateTime, Boolean.valueOf(true)));
                }
            }
        } catch (Exception ex) {
        }
        return convList;
    }

    /**
     * Name to show for a quoted message: "Me" for outgoing ones, the contact's display name in
     * individual chats, and in groups the sender's display name, then the sender's user name, then
     * the group's user name.
     */
    private String getDisplayNameForReply(String userName, int msgdirection, String grpPingSenderUserName,
                                          String grpPingSenderDisplayName) {
        String senderName = null;
        if(msgdirection == 1) {
            senderName = "Me";
        }
        else {
            MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
            if(contact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL) {
                senderName = contact.displayName;
            }
            else {
                if (grpPingSenderDisplayName == null) {
                    senderName =  grpPingSenderUserName != null ? grpPingSenderUserName: userName;
                }
                else {
                    senderName = grpPingSenderDisplayName;
                }
            }
        }
        return senderName;
    }

    /**
     * Splits the location on its commas and passes "user#:name#:first#:second" to FindMyFriend
     * with caller 2; a location "12.5,77.1" gives "...#:12.5#:77.1".
     */
    private void launchFindMyFriendScreen(MyContact contact, String msg) {
        try {
            Intent findMyFriendIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                    FindMyFriend.class);

            String[] parts = msg.split(",");

            String loc = contact.userName + "#:" + contact.displayName + "#:" + parts[0] + "#:" + parts[1];

            findMyFriendIntent.putExtra("friendloc", loc);
            findMyFriendIntent.putExtra("caller", 2);
            startActivity(findMyFriendIntent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens FindMyFriend with caller 1 and the raw route message, so the map shows the route
     * instead of a friend.
     */
    private void launchCheckRouteScreen(String routeInfo) {
        try {
            Intent findMyRouteIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                    FindMyFriend.class);

            findMyRouteIntent.putExtra("caller", 1);
            findMyRouteIntent.putExtra("rtshw", routeInfo);
            startActivity(findMyRouteIntent);
        }
        catch (Exception ex) {

        }
    }

    /**
     * From Android M on, a call needs RECORD_AUDIO. When it is missing, the permission is
     * requested with code 1239 and the call is placed from the permission result instead.
     */
    private void makeIpCall() {
        try {
            boolean isAllowedToDoIPCalls = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
                if (Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, requiredPermissions) == false) {
                    // IP call permission request code
                    Utils.askForPermissions(SecondScreen.this, requiredPermissions, 1239,
                            getResources().getString(R.string.lbl_call_permissions));
                    isAllowedToDoIPCalls = false;
                }
            }
            if(isAllowedToDoIPCalls) {
                MyContact currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                if (currContact != null) {
                    MessagesHelper.getMessageInstance().MakeIpCall(currContact.userName, true);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after a permission request. Each case handles one request code made
     * elsewhere in this screen, and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case 1237: // location sharing
                    // Location sharing starts only when both requested location permissions are
                    // granted and sharing is not already running.
                    if(grantResults.length > 1) {
                        if(grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            MyContact currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                            if(currContact != null) {
                                if(GoogleMapUtils.findMe == false) {
                                    Utils.startSendingLoc(currContact.userName);
                                    secondScreenToolBar.setSubTitleIcon(R.drawable.maplocation_v4);
                                }
                            }
                        }
                    }
                    break;
                case 1239: // IP call
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        MessagesHelper messagesHelper = MessagesHelper.getMessageInstance();
                        // Before the call, SIP is set up and the check time is stored under
                        // "ipchk". The main thread then sleeps 500 ms before the call is placed.
                        messagesHelper.instantiateSIP();
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences
                                (XMPPConnHelper.getXmppConnInstance().appContext);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong("ipchk", System.currentTimeMillis());
                        editor.apply();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MyContact currContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                        if(currContact != null) {
                            messagesHelper.MakeIpCall(currContact.userName, true);
                        }
                    }
                    break;
                case SPEECH_PERM: // speech
                    // Only the RECORD_AUDIO entry decides the flag; the INTERNET result is
                    // ignored.
                    for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                        if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            hasSpeechPermissions = true;
                        }
                    }
                    break;
                case CAMERA_PERMISSION_CODE: // camera
                    // Only the first result is checked, the first permission in the request.
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCamera();
                    }
                    else {
                        ShowToast("Enable permission to use camera and then take picture");
                    }
                    break;
                case 1251: // conference call
                    // isInitiated ends up true only when at least one result came back and every
                    // result is granted.
                    if(grantResults.length > 0) {
                        ConfCallUtils.isInitiated = true;
                    }

                    for(int grantResult : grantResults) {
                        if(grantResult != PackageManager.PERMISSION_GRANTED) {
                            ConfCallUtils.isInitiated = false;
                            break;
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
        catch (Exception ex) {

        }
    }

// ******** CALLBACKS **********************************************************************/

    @Override
    public void ProfilePicChanged(byte[] blobBytes, int largeOrSmall, String userName)
    {

        // The arguments are not used: the icon is reloaded from the current contact's stored
        // picture, or the app logo when there is none.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null
                            && MessagesHelper.getMessageInstance().getCurrentContactProfile()
                            .getProfilePic() != null) {
                        secondScreenToolBar.setIcon(MessagesHelper.getMessageInstance().
                                getCurrentContactProfile().profile_pic, ImageView.ScaleType.CENTER_CROP);
                    }
                    else {
                        secondScreenToolBar.setIcon(R.drawable.nuway_logo_ab, ImageView.ScaleType.CENTER_INSIDE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted from launchSecondScreen. It wires the list's scroll and click handling, the toolbar,
     * the sticky note, the booking bar, the emoji popup and the compose buttons; it needs the
     * views from setContentView.
     */
    private void attachAllEventsOnLoad() {
         lstConvList.setOnScrollListener(new AbsListView.OnScrollListener() {

             @Override
             public void onScrollStateChanged(AbsListView listView, int scrollState) {
                 if (convViewAdapter == null) {
                     return;
                 }
                 // Tells the adapter whether the list is idle or flinging, so the adapter can
                 // adjust its work while the list moves.
                 switch (scrollState) {
                     case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                         convViewAdapter.isIdle = true;
                         convViewAdapter.isFling = false;
                         break;
                     }
                     case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                         convViewAdapter.isIdle = false;
                         convViewAdapter.isFling = false;
                         break;
                     }
                     case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                         convViewAdapter.isIdle = false;
                         convViewAdapter.isFling = true;
                         break;
                     }
                 }
             }

             @Override
             public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                  int totalItemCount) {

                 try {
                     // A smaller first visible position than last time means the user is scrolling
                     // toward older messages.
                     final boolean shouldLoadNext = firstVisibleItem < lastVisibleItem;
                     lastVisibleItem = firstVisibleItem;

                     if (shouldLoadNext && !loadNextSetInProgress) {
                         // Older rows load only when the top row is reached and fewer rows than
                         // messages have been built.
                         if (lastVisibleItem == 0) {
                             if (convRowItems != null && messages != null && totalMsgsLoaded < messages.size()) {
                                 loadNextSet();
                             }
                         }
                     }
                 } catch (Exception ignored) {
                 }
             }
         });

        lstConvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                final ConvRowItem item = (ConvRowItem) convViewAdapter
                        .getItem(position);

                // Any tap on a row hides a sticky note that was opened from the list.
                SecondScreen.this.displayOldStickyNote = false;
                SecondScreen.this.stickyNote.setVisibility(View.GONE);

                try {
                    boolean isMultiChoice = inLongClickMode;
                    // In multi-select a tap only adjusts the action menu: reply, forward and info
                    // stay visible while fewer than two rows are checked.
                    if (isMultiChoice) {
                        int checkedRows = 0;
                        SparseBooleanArray allRows = lstConvList
                                .getCheckedItemPositions();
                        if (allRows != null) {
                            // Checks are only counted when the array has more than one entry, so a
                            // single entry leaves the count at 0, which still allows all three
                            // actions.
                            if (allRows.size() > 1) {
                                int size = allRows.size();
                                for (int i = 0; i < size; i++) {
                                    boolean thisRow = allRows.valueAt(i);
                                    if (thisRow) {
                                        checkedRows++;
                                    }
                                }
                            }
                        }

                        final boolean canForward = checkedRows < 2;
                        final boolean hasReplyKey = canForward;
                        final boolean hasInfoKey = canForward;

                        if (menuContextActionItems != null) {
                            MenuItem menuItem = menuContextActionItems
                                    .findItem(R.id.item_reply);
                            menuItem.setVisible(hasReplyKey);
                            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                            menuItem = menuContextActionItems
                                    .findItem(R.id.item_forward);
                            menuItem.setVisible(canForward);
                            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                            menuItem = menuContextActionItems.findItem(R.id.item_info);
                            menuItem.setVisible(hasInfoKey);
                            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                        }
                    } else { //Normal single click

                        MyContact currentContact = MessagesHelper.getMessageInstance().getCurrentContactProfile();
        					if (currentContact == null) {
        						return;
        					}
                            if (item.msgtype == MyMessage.MSG_TYPE_TEXT || item.msgtype == MyMessage.MSG_TYPE_CONF_INVITE) {
                                // Tapping an incoming important message clears its importance in
                                // the database and then on the row.
                                if(item.isImportant && item.msgdirection == 0) {
                                    boolean unimportant = DbHelper.getDbHelperInstance().updateUserMessageStatus(item.messageid, null, MyMessage.MSG_TYPE_IMP_NORMAL, 0, currentContact.userName, false, -1L) > 0;
                                    if (unimportant) {
                                        item.isImportant = false;
                                        ((ImageView) view.findViewById(R.id.imp_msg)).setBackgroundResource(0);

                                        runnable.runCategory = MyRunnable.LISTDATACHANGED;
                                        lstConvList.post(runnable);
                                    }
                                }

                                //check if weburl meeting
                                final int linkBegins = item.message.indexOf("https://meet.jit.si");
                                // A message containing the conference host link is searched line
                                // by line, and the code after the host is offered as a conference
                                // to join.
                                if(linkBegins > -1) {
                                    String[] array = item.message.split("\\r?\\n");
                                    String theLastRow = "";

                                    int len = array.length;
                                    for (int ii = 0; ii < len; ii++) {
                                        theLastRow = array[ii];
                                        final int ind = theLastRow.indexOf("https://meet.jit.si");

                                        if (ind > -1) {
                                            final int strLen = "https://meet.jit.si".length();
                                            if (ind + strLen > ind) {
                                                // One character after the host, the separating
                                                // slash, is skipped: "<host>/room42" gives "room42".
                                                String confCode = theLastRow.substring(ind + strLen + 1);

                                                //join conf here
                                                joinConference(confCode);
                                            }

                                            break;
                                        }
                                    }
                                }
                                else if(item.message.contains("You are invited to the group") && item.message.contains("NWRef:")
                                        && item.msgdirection == 0){ //received msg
                                    final int refIndex = item.message.indexOf("NWRef:");
                                    // Group invitations are received text that contains both the
                                    // invitation phrase and "NWRef:". Everything after those six
                                    // characters is the reference code.
                                    if(refIndex > 0){
                                        final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SecondScreen.this);
                                        final AlertDialog alertDialog = builder.create();

                                        builder.setTitle("Join group")
                                                .setMessage("Do you wish to join this group ?")
                                                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        try {
                                                            alertDialog.dismiss();
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                }).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    alertDialog.dismiss();
                                                    final String refCode = item.message.substring(refIndex+6);
                                                    // Joining goes over the network on a new thread;
                                                    // ShowToast posts its result back to the UI.
                                                    new Thread(){

                                                        @Override
                                                        public void run() {
                                                            try{
                                                                final boolean isDone = Utils.joinGroupfromInvite(MessagesHelper.getMessageInstance().getMyUserName(), refCode);

                                                                if(isDone == true) {
                                                                    ShowToast("You have joined the group!");
                                                                    sendJustJoinedMsgToGroup(refCode);
                                                                }
                                                                else{
                                                                    ShowToast("Sorry, error while joining group. Check if you already joined and try again.");
                                                                }
                                                            }
                                                            catch(Exception e){

                                                            }
                                                        }
                                                    }.start();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        alertDialog.show();
                                    }
                                }
                            }
                            else if (item.msgtype == MyMessage.MSG_TYPE_STICKER) { //sticky msg
                                // A sticker row opens its text in the sticky-note view, marked as
                                // an old note so that closing it keeps the stored one.
                                final TextView txt = (TextView) stickyNote.findViewById(R.id.lblPostItNote);
                                txt.setText(item.message);

                                SecondScreen.this.stickyNote.setVisibility(View.VISIBLE);
                                SecondScreen.this.displayOldStickyNote = true;

                            }
							else if ((item.msgtype == MyMessage.MSG_TYPE_ROUTE || item.msgtype == MyMessage.MSG_TYPE_ROUTE_CUSTOM) && item.msgdirection == 0) { //route data
								//launch route activity
								final String routeMsg = item.message;

								// An incoming route can be opened as it is or saved first. The
								// save parses the JSON into a Route and reports the name in the
								// second "##" field of the saved result.
								final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
										SecondScreen.this);
								final AlertDialog alertDialog = builder.create();

								builder.setTitle("Open route")
										.setMessage("Save this route before opening ?")
										.setLeftButton(
												getResources().getString(R.string.btnActionNo),
												new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														alertDialog.dismiss();
														launchCheckRouteScreen(routeMsg);
													}
												}).setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
													@Override
													public void onClick(View view) {
                                                        //save to db first
														alertDialog.dismiss();
                                                        try{
                                                            final Gson gson = new Gson();
                                                            Route route = gson.fromJson(routeMsg, Route.class);
                                                            final String saved = DbHelper
                                                                    .getDbHelperInstance()
                                                                    .saveRoute(route);
                                                            if (saved != null) {
                                                                final String[] val = saved.split("##");
                                                                IEventsHandlerProgressInd
                                                                        .getEventHandlerInstance()
                                                                        .showToast("Route saved as "+val[1]);

                                                                launchCheckRouteScreen(routeMsg);
                                                            } else {
                                                                IEventsHandlerProgressInd
                                                                        .getEventHandlerInstance()
                                                                        .showToast("Sorry, could not save route");
                                                            }
                                                        }catch(Exception e){

                                                        }
													}
												});
								alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								alertDialog.show();
							} //route data
	                       else if (item.msgtype == MyMessage.MSG_TYPE_FIND_ME_COORD){
	                          //find my friend activity
	                          String location = null;
	                    	  MyContact contact = null;

	                          // A location row opens the contact's last location; in a group it is
	                          // the sender's location.
	                          if(currentContact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL){
	                        	  //single contact location msg
	                        	  location = currentContact.myLocation;
	                        	  contact = currentContact;
	                          }
	                          else{
	                        	  //group message, find location of sender
	                        	  contact =  MessagesHelper.getMessageInstance().getContact(item.grpPingSenderUserName);
	                        	  if(contact != null) {
	                                  location = contact.myLocation;
	                              }
	                          }

	                          if(location != null){
	                              launchFindMyFriendScreen(contact, location);
	                          }
	                          else{
	                        	  IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not retrieve Location");
	                          }//else
	                       }
						   else if((item.msgtype == MyMessage.MSG_TYPE_PHARMA_PRESCP || item.msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL)
						   		&& item.msgdirection == 0){
						   		//prescription
								try{
									// Order rows put the order details into the InterfaceHelper
									// singleton, which OfferDetails reads. "vby" tells that screen
									// which side is viewing.
									final Gson gson = new Gson();
									final Prescription pres = gson.fromJson(item.message, Prescription.class);
									if(pres != null){
										InterfaceHelper.getInstance().orderRowItem =
												DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(pres.orderID, null);
										if (InterfaceHelper.getInstance().orderRowItem != null) {
											final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
													OfferDetails.class);
											intent.putExtra("vby", 2);
											startActivity(intent);
										}
									}
								}
								catch (Exception ignored){
								}
						   }
							else if(item.msgtype == MyMessage.MSG_TYPE_PHARMA_OFFER){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										// For an offer, a sent row looks up the order under the
										// user's own name with vby 2, and a received row under the
										// contact's name with vby 1.
										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											}
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											}
										}
									}
								}
								catch (Exception ex){
								}
							}
							else if(item.msgtype == MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										// An acceptance uses the opposite pairing from an offer: a
										// sent row uses the contact's name with vby 1, a received
										// row the user's own name with vby 2.
										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											} //not null
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											} //not null
										}//else
									} //not null
								}
								catch (Exception ex){
									ex.printStackTrace();
								}
							}
							else if(item.msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
											// A locked order is always looked up under the user's
											// own name and shown with vby 2.
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
														OfferDetails.class);
												intent.putExtra("vby", 2);
												startActivity(intent);
											}
									} //not null
								}
								catch (Exception e){
								}
							}
							else if(item.msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										// Close-initiation rows pair names and vby like offers.
										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											} //not null
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											}
										}
									} //not null
								}
								catch (Exception ex){
								}
							}
							else if(item.msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM || item.msgtype == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED){
								try{
									final Gson gson = new Gson();
									final Offer offer = gson.fromJson(item.message, Offer.class);
									if(offer != null){
										final Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
												OfferDetails.class);

										// Confirmed or unfulfilled closings pair names and vby
										// like acceptances.
										if(item.msgdirection == 1){
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 1);
												startActivity(intent);
											}
										}
										else{
											InterfaceHelper.getInstance().orderRowItem =
													DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getMyUserName());
											if (InterfaceHelper.getInstance().orderRowItem != null) {
												intent.putExtra("vby", 2);
												startActivity(intent);
											} //not null
										}
									} //not null
								}
								catch (Exception ex){
								}
							}
                        // In a group, tapping a recalled or recall-pending row also opens the
                        // recall status screen.
                        if(currentContact.contactType == MyContactServerVer.CONTACT_GROUP){
                            if (item.pingStatus == MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS || item.pingStatus == MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT) {
                                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RecallStatus.class);
                                intent.putExtra("grpun", item.user_name);
                                intent.putExtra("msgid", item.msgIdFromOrigin);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

		// Toolbar taps go to onClick, which opens the profile screens.
		secondScreenToolBar.setOnClickListener(this);

		_root = (ViewGroup)findViewById(R.id.root_view_second_screen);
        stickyNote = (RelativeLayout) findViewById(R.id.lytPostItNote);
        displayOldStickyNote = false;
		// The height the sticky note has at this point, stored in normalHt.
		normalHt = stickyNote.getHeight();
		// The close icon asks before hiding the note.
		final View imgViewClose = stickyNote.findViewById(R.id.imgCloseView);
		imgViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SecondScreen.this);
				final AlertDialog alertDialog = builder.create();

				builder.setTitle("Remove note")
						.setMessage("Remove this sticky Note ?")
						.setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								alertDialog.dismiss();
								try {
									stickyNote.setVisibility(View.GONE);
                                    // The stored note is deleted only when the stored note was
                                    // showing; closing a note opened from the list just hides it.
                                    if(!displayOldStickyNote) {
                                        removeStickyNote(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                                    }
                                    displayOldStickyNote = false;
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}
						}).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								alertDialog.dismiss();
							}
						});
				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.show();
			}
		});

        // The sticky text's tap handler in onClick lets it grow to full height.
        stickyNote.findViewById(R.id.lblPostItNote).setOnClickListener(this);

        //booking option on tap
        final View lytBookingOptionPlaceHolder = findViewById(R.id.lytBookingOptionPlaceHolder);

        // The booking bar toggles between the list and the booking panel. Each fade runs 1500 ms,
        // and the panel's visibility changes at the start of a fade in and at the end of a fade
        // out.
        final View bookingBar = findViewById(R.id.bookingbar);
        bookingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isBookingSectionExpanded) {
                    lstConvList.setVisibility(View.INVISIBLE);
                    lytBookingOptionPlaceHolder.animate()
                            .alpha(1.0f)
                            .setDuration(1500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    lytBookingOptionPlaceHolder.setVisibility(View.VISIBLE);
                                }
                            });
                    //change image to collapse
                    final ImageView imv = (ImageView) bookingBar.findViewById(R.id.imgExpandSectionEnquiries);
                    imv.setImageResource(R.drawable.collapse_section_v2);
                    isBookingSectionExpanded = true;
                }
                else {
                    lytBookingOptionPlaceHolder.animate()
                            .alpha(0.0f)
                            .setDuration(1500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    lytBookingOptionPlaceHolder.setVisibility(View.GONE);
                                }
                            });
                    // The list reappears at once, while the panel is still fading out above it.
                    lstConvList.setVisibility(View.VISIBLE);
                    //change image to expand
                    final ImageView imv = (ImageView) bookingBar.findViewById(R.id.imgExpandSectionEnquiries);
                    imv.setImageResource(R.drawable.expand_section_v2);
                    isBookingSectionExpanded = false;
                }
            }
        });

        // Closing the booking module hides the bar and the panel for the rest of this screen's
        // life.
        final ImageView img = (ImageView) bookingBar.findViewById(R.id.imv_booking_section);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SecondScreen.this);
                final AlertDialog alertDialog = builder.create();

                builder.setTitle("Close ?")
                        .setMessage("Close Booking module ?")
                        .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                try {
                                    bookingBar.setVisibility(View.GONE);
                                    lytBookingOptionPlaceHolder.setVisibility(View.GONE);
                                    lstConvList.setVisibility(View.VISIBLE);
                                    isBookingSectionExpanded = false;
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.show();
            }
        });

        setEmoticonEvents();

        final ImageView impMsg = (ImageView) findViewById(R.id.impMsg);
        impMsg.setOnClickListener(this);

        final ImageView cameraButton = (ImageView) findViewById(R.id.launch_camera);
        cameraButton.setOnClickListener(this);

        final ImageView imgAttach = (ImageView) findViewById(R.id.imgAttach);
        imgAttach.setOnClickListener(this);

        final ImageView mSendButton = (ImageView) findViewById(R.id.Send);
        mSendButton.setOnClickListener(this);
        // Returning false leaves the long press unconsumed, so releasing the button also delivers
        // onClick, which stops and sends the recording.
        mSendButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                sendBtnInLongClick = true;
                startAudioRecording();
                return false;
            }
        });
     }

    /**
     * Shows the recall tip once. The secondary text underlines characters 25 to 32, the word
     * "Anytime".
     */
    private void showBubbleRecall() {
        if (!Constants.showBubbleRecall)
            return;

        SpannableString secondaryText = new SpannableString("You can recall a message" + " " + "Anytime" + " " + "before it is read");
        secondaryText.setSpan(new UnderlineSpan(), 25, 32, 0);

        int bubbleBGColor, bubblePriTextClr, bubbleSecTextClr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBGColor = getResources().getColor(R.color.bubblebg, null);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBGColor = getResources().getColor(R.color.bubblebg);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext);
        }

        // The flag is cleared before the prompt shows, so the call to this method from the
        // prompt's listener returns at once.
        Constants.showBubbleRecall = false;

        new MaterialTapTargetPrompt.Builder(SecondScreen.this)
                .setTarget(findViewById(R.id.chatText))
                .setPrimaryText("Recall a message, Anytime")
                .setSecondaryText(secondaryText)
                .setFocalColour(Color.TRANSPARENT)
                .setBackgroundColour(bubbleBGColor)
                .setPrimaryTextColour(bubblePriTextClr)
                .setSecondaryTextColour(bubbleSecTextClr)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener((prompt, state) -> {
                    // Only states 8 and 4 dismiss the prompt and records the tip as seen. Other state
                    // changes are ignored.
                    if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                        prompt.dismiss();

                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                        prefEditor.putBoolean("bubconvrecall", false);
                        prefEditor.putBoolean("keyft", false);
                        prefEditor.apply();

                        showBubbleRecall();
                    }
                }).show();
    }

    /**
     * Shows the discussion tip once, after a send. Characters 92 to 116 underline "that
     * conversation thread".
     */
    private void showBubbleDiscussion() {
        if (!Constants.showBubbleDiscussion)
            return;

        SpannableString secondaryText = new SpannableString("Long-press on a message and choose Show Discussion menu\n" + "You will see just the messages from" + " " + "that conversation thread");
        secondaryText.setSpan(new UnderlineSpan(), 92, 116, 0);

        int bubbleBGColor, bubblePriTextClr, bubbleSecTextClr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBGColor = getResources().getColor(R.color.bubblebg, null);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBGColor = getResources().getColor(R.color.bubblebg);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext);
        }

        Constants.showBubbleDiscussion = false;

        new MaterialTapTargetPrompt.Builder(SecondScreen.this)
                .setTarget(findViewById(R.id.toolbar))
                .setPrimaryText("See Discussion thread")
                .setSecondaryText(secondaryText)
                .setFocalColour(Color.TRANSPARENT)
                .setBackgroundColour(bubbleBGColor)
                .setPrimaryTextColour(bubblePriTextClr)
                .setSecondaryTextColour(bubbleSecTextClr)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener((prompt, state) -> {
                    if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                        prompt.dismiss();

                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                        prefEditor.putBoolean("bubconvdisc", false);
                        prefEditor.putBoolean("keyft", false);
                        prefEditor.apply();
                    }
                }).show();
    }

    /**
     * With text in the box it sends to the current contact, or opens the contact picker in
     * new-message mode. With an empty box in audio mode it starts speech recognition instead.
     */
    private void keyDownSendBtn() {

        try {

            final EditText eText = findViewById(R.id.chatText);
            String pingTxt = eText.getText().toString();

            if (!pingTxt.trim().isEmpty()) { //verify the new ping text is non-empty otherwise do not reset the send ping button
                MyContact selectedContactProfile = MessagesHelper.getMessageInstance().getCurrentContactProfile();
                // Sending to a group the user is no longer active in is refused.
                if (selectedContactProfile != null && selectedContactProfile.contactType == MyContactServerVer.CONTACT_GROUP && selectedContactProfile.isActive == 0) {
                    ShowToast("You don't seem to be part of this group");
                    return;
                }

                if (invokeMode == MODE_NEW_PING) {
                    selectContactsToSend(pingTxt, MyMessage.MSG_TYPE_TEXT, null, 1, null, "");
                    return;
                }

                // Copied before sendPing, which resets the static reply type, so the UI update
                // below can still hide the reply section.
                final int replyType = typeofMsgRepliedTo;

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            eText.setText("");
                            ImageView btnThumbsUp = findViewById(R.id.impMsg);
                            btnThumbsUp.setBackgroundResource(R.drawable.imp_msg_unselected_6);

                            lstConvList.smoothScrollToPosition(convViewAdapter.getCount());

                            if (replyType > -1) {//previous msg being replied to, reset subsequent UI Controls.
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lstConvList.getLayoutParams();
                                params.bottomMargin = 0;
                                lstConvList.setLayoutParams(params);

                                View lytPingToSend = findViewById(R.id.replyToTextSection);
                                lytPingToSend.findViewById(R.id.lytPostedSection).setVisibility(View.GONE);
                                lytPingToSend.findViewById(R.id.lytPostedSectionImg).setVisibility(View.GONE);
                                lytPingToSend.findViewById(R.id.lytPostedSectionFile).setVisibility(View.GONE);
                                lytPingToSend.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                        }
                    }

                });

                // Sends on the calling thread, then marks typing as stopped and tells the contact.
                sendPing(pingTxt);
                amTypingSent = false;

                if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null)
                    XMPPConnHelper.getXmppConnInstance().sendReceipt(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, -1L, MyMessage.MSG_TYPE_USER_TYPING_STOPPED, null, false);

                showBubbleDiscussion();
            } else if (inAudioMode) {
                if (!hasSpeechPermissions) {
                    ShowToast("Please turn on Audio permissions");
                    return;
                }

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                try {
                    startActivityForResult(intent, RESULT_SPEECH);
                } catch (ActivityNotFoundException a) {
                    ShowToast("Sorry, your device does not seem to support this feature");
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Forwards the first checked row after these checks: an image must be downloaded, offers are
     * refreshed from the stored order, and cancelled or locked orders are refused. The original
     * poster and time go along.
     */
    private void doForward() {

        int position = -1;

        try {

            SparseBooleanArray checkedItems = lstConvList.getCheckedItemPositions();
            if (checkedItems != null && checkedItems.size() > 0) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        position = checkedItems.keyAt(i);
                        break;
                    }
                }
            }

            if (position < 0)
                return;

            ConvRowItem rowItem = (ConvRowItem) convViewAdapter.getItem(position);
            String[] messageParts = rowItem.message.split(":::");
            String message;
            int msgType = rowItem.msgtype;

            // An image row with two ":::" parts keeps the second part as the message; otherwise
            // the first part.
            if (msgType == MyMessage.MSG_TYPE_IMAGE) {
                if (messageParts.length == 2)
                    message = messageParts[1];
                else
                    message = messageParts[0];
            } else
                message = rowItem.message;

            byte[] imageData = rowItem.getImage();
            int msgDirection = rowItem.msgdirection;

            if (msgType == MyMessage.MSG_TYPE_IMAGE) {
                if (!MessagesHelper.getMessageInstance().isImageAvailable(message, rowItem.msgdirection)) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please download image before forwarding");
                    return;
                }
            } else if (msgType == MyMessage.MSG_TYPE_PHARMA_OFFER || msgType == MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT || msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT || msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM) {
                Offer offer = new Gson().fromJson(rowItem.message, Offer.class);
                OrderRowItem orderRowItem = DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID, MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);

                if (orderRowItem != null) {
                    offer.offerDateInMs = orderRowItem.offerDateInMs;
                    offer.quotedPrice = orderRowItem.quotedPrice;
                    offer.finalisedPrice = orderRowItem.finalisedPrice;
                    offer.allItemsCovered = orderRowItem.allItemsCovered;
                    message = new Gson().toJson(offer);
                } else {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, could not fetch Order details");
                    return;
                }
            } else if (msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL || msgType == MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, you cannot forward a medicine order");
                return;
            }

            String pingedBy = "";
            Date pingedAt;

            // The poster is the user for own messages, the group sender in groups, and the contact
            // otherwise.
            if (rowItem.msgdirection == 1)
                pingedBy = MessagesHelper.getMessageInstance().getMyUserName();
            else {
                if (MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType == MyContactServerVer.CONTACT_GROUP)
                    pingedBy = rowItem.grpPingSenderUserName;
                else
                    pingedBy = rowItem.user_name;
            }

            // A message that was itself forwarded keeps its first poster and time.
            pingedBy = rowItem.msgPostedBy != null ? rowItem.msgPostedBy : pingedBy;
            pingedAt = rowItem.msgPostedAt != null ? rowItem.msgPostedAt : rowItem.msgDateTime;

            showBubbleForForward(message, msgType, imageData, msgDirection, pingedBy, pingedAt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the forwarding tip once and then opens the confirmation; when the tip has already been
     * seen it goes straight to confirmForward.
     */
    private void showBubbleForForward(String msg, int msgType, byte[] image, int msgDirection, String pinger, Date pingedAt) {
        if (!Constants.showBubbleFwd) {
            confirmForward(msg, msgType, image, msgDirection, pinger, pingedAt);
            return;
        }

        int bubbleBGColor, bubblePriTextClr, bubbleSecTextClr;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleBGColor = getResources().getColor(R.color.bubblebg, null);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext, null);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext, null);
        } else {
            bubbleBGColor = getResources().getColor(R.color.bubblebg);
            bubblePriTextClr = getResources().getColor(R.color.bubblepritext);
            bubbleSecTextClr = getResources().getColor(R.color.bubblesectext);
        }

        new MaterialTapTargetPrompt.Builder(SecondScreen.this)
                .setTarget(findViewById(R.id.chatText))
                .setPrimaryText("Choose Yes while forwarding message")
                .setSecondaryText("You will share with others, Nuway ID of person who sent you the message\n\nNo more anonymous Forwards")
                .setFocalColour(Color.TRANSPARENT)
                .setBackgroundColour(bubbleBGColor)
                .setPrimaryTextColour(bubblePriTextClr)
                .setSecondaryTextColour(bubbleSecTextClr)
                .setPrimaryTextSize(getResources().getDimension(R.dimen.bubble_pritext))
                .setSecondaryTextSize(getResources().getDimension(R.dimen.bubble_sectext))
                .setAutoDismiss(true)
                .setAutoFinish(true)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener((prompt, state) -> {
                    if (state == MaterialTapTargetPrompt.STATE_NON_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_FINISHED) {
                        prompt.dismiss();

                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                        prefEditor.putBoolean("bubconvfwd", false);
                        prefEditor.putBoolean("keyft", false);
                        prefEditor.apply();

                        Constants.showBubbleFwd = false;
                        confirmForward(msg, msgType, image, msgDirection, pinger, pingedAt);
                    }
                }).show();
    }

    /**
     * Yes forwards with the poster and time, and No forwards without them.
     */
    private void confirmForward(final String msg, final int msgType, final byte[] image, final int msgDirection, final String pinger, final Date pingedAt) {
        final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(SecondScreen.this);
        final AlertDialog alertDialog = builder.create();
        builder.setTitle("Forward message")
                .setMessage("Do you wish to tell others who posted this message ?")
                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        forwardMessage(msg, msgType, image, msgDirection, pinger, pingedAt);
                    }
                })
                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        forwardMessage(msg, msgType, image, msgDirection, null, null);
                    }
                });

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * The time is formatted as dd-MM-yyyy HH-mm-ss, or passed as an empty string when unknown.
     */
    private void forwardMessage(String msg, int msgType, byte[] image, int msgDirection, String pinger, Date pingedAt) {
        try {
            String pingedOriginallyAt = pingedAt != null ? (Utils.DateTimeToString(pingedAt, "dd-MM-yyyy HH-mm-ss")) : "";
            selectContactsToSend(msg, msgType, image, msgDirection, pinger, pingedOriginallyAt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears every static reply field, so the next message is sent without a reply.
     */
    private static void resetReplyAttrs() {
        idOfMsgRepliedTo = -1;
        idOfOrigPost = -1;
        userWhoSentMsg = null;

        sendReplyTo = null;
        replyTextAt = null;
        txtOfMsgRepliedTo = null;
        typeofMsgRepliedTo = -1;
    }

    /**
     * Hands the text or attachment to the contact picker, which does the sending. This screen
     * stores ChatMainScreen as the last screen and finishes.
     */
    private void selectContactsToSend(String pingTxtToSend, int msgTypeToFwd, byte[] attachment, int msgDirectionToSend, String pingedBy, String pingedAt) {
        try {
            String attachmentPath = getFilePath(pingTxtToSend, msgTypeToFwd, attachment, msgDirectionToSend);
            // An image, video or file whose path cannot be resolved is not forwarded.
            if (attachmentPath == null && (msgTypeToFwd == MyMessage.MSG_TYPE_IMAGE || msgTypeToFwd == MyMessage.MSG_TYPE_VIDEO || msgTypeToFwd == MyMessage.MSG_TYPE_FILE)) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Attachment not found, please check");
                return;
            }

            Intent sendToOtherContacts = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, com.obvavio.cclib.SelectContactsGridView.class);
            sendToOtherContacts.putExtra("src", 3);      //setting data for next activity
            sendToOtherContacts.putExtra("newpingtxt", pingTxtToSend);
            sendToOtherContacts.putExtra("isimp", isSetAsImportant);
            sendToOtherContacts.putExtra("filetype", msgTypeToFwd);
            sendToOtherContacts.putExtra("filepath", attachmentPath);
            sendToOtherContacts.putExtra("by", pingedBy);
            sendToOtherContacts.putExtra("at", pingedAt);

            isSetAsImportant = false;

            Utils.storeLastScreenName(ChatMainScreen.class.getName());

            startActivity(sendToOtherContacts);
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the SMS app with all group members' numbers joined by ";", for example "sms:111;222".
     * Without numbers only a toast is shown.
     */
    private void sendGroupSms(String rootMsgReceivedString) {
        ArrayList<String> listOfMobileNumbers = DbHelper.getDbHelperInstance().getGroupPhoneNumbers(rootMsgReceivedString);

        if (listOfMobileNumbers.size() > 0) {
            String mobNumbersSemicolonSeparated = TextUtils.join(";", listOfMobileNumbers);
            Intent sndSms = new Intent(Intent.ACTION_VIEW);
            sndSms.setData(Uri.parse("sms:" + mobNumbersSemicolonSeparated));
            startActivity(sndSms);
        } else {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("No one in this group has a Mobile Number listed");
        }
    }

    /**
     * Records AAC audio in a 3GP container to a file named after the current time, then shows the
     * recording label. A failure in prepare or start is only printed.
     */
    private void startAudioRecording() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        File dir = new File(Utils.GetRootDirectory().getAbsolutePath(), "NuWay/Audio/Outgoing");
        if (!dir.exists())
            dir.mkdirs();

        File audioClipFile = new File(dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".3gp");
        // Above API 26 the recorder gets the File and the FileProvider URI is kept; older versions
        // use the absolute path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            mediaRecorder.setOutputFile(audioClipFile);
            Uri uriFromFile = FileProvider.getUriForFile(SecondScreen.this, getResources().getString(R.string.file_provider_authority), audioClipFile);
            audioClipPath = uriFromFile.toString();
        } else {
            mediaRecorder.setOutputFile(audioClipFile.getAbsolutePath());
            audioClipPath = audioClipFile.getAbsolutePath();
        }

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

            TextView lblRecordAudio = findViewById(R.id.lblRecordAudio);
            lblRecordAudio.setVisibility(View.VISIBLE);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * A failing stop, for example after a very short recording, is only printed. The finally block
     * releases the recorder in every case.
     */
    private void stopAudioRecording() {

        try {
            mediaRecorder.stop();
            ((TextView) findViewById(R.id.lblRecordAudio)).setVisibility(View.INVISIBLE);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    /**
     * Asks before sending the recording. Yes sends it as one Attachment of type 3 through
     * SendAttachmentService, and both answers clear the stored path.
     */
    private void sendAudioClip() {

        try {
            final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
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
                                // Up to API 26 the clip path is read as a plain file; from API 27
                                // it is treated as a content URI and its name and size come from
                                // the content resolver instead.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                                    // A file that no longer exists ends the send silently.
                                    File f = new File(uri.getPath());
                                    if (!f.exists()) {
                                        return;
                                    }
                                    sFullFilePath = f.getAbsolutePath() + ":::" + f.getName() + ":::" + Utils.getByteSizeToDisplay(String.valueOf(f.length()));
                                } else {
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
                                    // The attachment is described as "uri:::name:::size"; the name
                                    // and size stay null when the provider returns no such
                                    // columns.
                                    sFullFilePath = uri.toString() + ":::" + fileName + ":::" + fileSize;
                                }
                                List<Attachment> allAttachments = new ArrayList<>();
                                Attachment attachment = new Attachment(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, sFullFilePath,
                                        3, null, null, false);
                                allAttachments.add(attachment);
                                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SendAttachmentService.class);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra("tosend", new Gson().toJson(allAttachments));
                                XMPPConnHelper.getXmppConnInstance().appContext.startService(intent);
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
     * Turns forwarded message details into the path string the contact picker expects. Returns
     * null when an image file is missing or a content lookup finds nothing. Category 1 is handled
     * as an image; 2 and 3 as other files, split by direction.
     */
    private String getFilePath(String allDetails, int nCategory, byte[] thumbNail, int nOGMsg) {

        String sFileName;
        String[] fields;
        String sThumbNail;
        Cursor cursor;

        sFileName = null;
        try {
            if (nCategory == 1) {   //Image
                // A downloaded image is forwarded by its path; otherwise the comma-separated
                // details and the thumbnail bytes are packed into an "xx:::" string.
                if (MessagesHelper.getMessageInstance().isImageAvailable(allDetails, nOGMsg)) {
                    String sImagePath = MessagesHelper.getMessageInstance().getImagePath(allDetails, nOGMsg);
                    //Go further only if the image file exists
                    if (!Utils.fileExists(sImagePath))
                        return null;
                    sFileName = sImagePath;
                } else {
                    //Fall back to the comma separated details together with the thumbnail
                    fields = allDetails.split(",");
                    if (fields.length > 2) {
                        sThumbNail = fields[0];
                        sFileName = "xx:::" + fields[1] + ":::" + sThumbNail + ":::" + fields[2] + ":::" + MessagesHelper.getMessageInstance().convertByteArrayJson(thumbNail,
                                1, sThumbNail, Long.valueOf(fields[2]));
                    }
                }
            }
            else if (nCategory == 2 || nCategory == 3) {


                // Outgoing details are ":::" fields, and ones already starting with "xx" pass
                // through. Otherwise "uri:::doc.pdf:::2048" becomes "uri:::doc.pdf:::<size for
                // display>"; with four fields the second is skipped.
                if (nOGMsg == 1) {
                    if ((fields = allDetails.split(":::"))[0].equalsIgnoreCase("xx")) {
                        return allDetails;
                    }
                    String[] projection = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                    cursor = XMPPConnHelper.getXmppConnInstance().appContext.getContentResolver().query(Uri.parse(fields[0]), projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            if (fields.length == 3)
                                sFileName = fields[0] + ":::" + fields[1] + ":::" + Utils.getByteSizeToDisplay(fields[2]);
                            else if (fields.length == 4)
                                sFileName = fields[0] + ":::" + fields[2] + ":::" + Utils.getByteSizeToDisplay(fields[3]);
                        }

                        cursor.close();
                    }

                    // When the content lookup finds nothing, an existing plain file is used with
                    // its size left unformatted.
                    if (sFileName == null && new File(fields[0]).exists()) {

                        if (fields.length == 3)
                            sFileName = fields[0] + ":::" + fields[1] + ":::" + fields[2];
                        else if (fields.length == 4)
                            sFileName = fields[0] + ":::" + fields[2] + ":::" + fields[3];
                    }
                } else {
                    // split never yields null, so only the count decides: incoming "a,b,c" becomes
                    // "xx:::b:::a:::c".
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
                                if (fields.length > 1)
                                    strFileSize = Utils.getByteSizeToDisplay(fields[1]);
                                else
                                    strFileSize = "TBC";
                                // A missing size becomes "TBC".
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
     * Returns the height of the on-screen navigation bar: real minus usable display height, so
     * 2400 minus 2280 gives 120; 0 when they match or before API 17.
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
        // Sets up the emoji popup after the layout is ready. Its listeners insert emojis, turn
        // backspace into a delete key event, switch the keyboard icon and close the popup with the
        // keyboard.
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The main thread runs at background priority while the popup is built, and
                    // its old priority is restored at the end.
                    final int origPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        final View rootView = findViewById(R.id.root_view_second_screen);
                        final EmojiconEditText emojiconEditText = findViewById(R.id.chatText);
                        emojiconEditText.setEmojiconSize(40);
                        final ImageView emojiButton = findViewById(R.id.emoticon_btn);
                        int softButtons = getSoftButtonsBarHeight();
                        final EmojiconsPopup popup = new EmojiconsPopup(rootView, SecondScreen.this);
                        // The popup is sized with the navigation bar height.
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
                                // Backspace in the popup sends a delete key press to the input
                                // box.
                                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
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
                                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                                emojiconEditText.dispatchKeyEvent(event);
                            }
                        });

                        // To toggle between text keyboard and emoji keyboard keyboard(Popup)
                        emojiButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                //If popup is not showing => emoji keyboard is not visible, we need to show it
                                try {
                                    // The emoji button toggles: an open popup is dismissed;
                                    // otherwise it shows over the open keyboard, or it first
                                    // focuses the box and opens the keyboard.
                                    if (!popup.isShowing()) {

                                        //If keyboard is visible, simply show the emoji popup
                                        if (popup.isKeyBoardOpen()) {
                                            popup.showAtBottom();
                                            changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                                        } else {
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
                    // Restored after the try, so a failure above does not leave the main thread at
                    // background priority.
                    android.os.Process.setThreadPriority(origPriority);
                }
            });
        } catch (Exception ex) {

        }
    }
    //endregion

    @Override
    public void ProfileChanged(MyContact contact) {

        // Only a change to the open contact refreshes the toolbar icon and title.
        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && contact.userName.equalsIgnoreCase(
                MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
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

        // Refreshes the list through the shared runnable when the category names ALL or CONV.
        if (sAllCategory.indexOf("ALL") > -1 || sAllCategory.indexOf("CONV") > -1) {
            runnable.runCategory = MyRunnable.LISTDATACHANGED;
            lstConvList.post(runnable);
        }
    }

    /**
     * Removes the first row whose origin id matches, then refreshes the list.
     */
    @Override
    public void RemoveMsg(long lMessageID, String sAllCategory) {

        if (sAllCategory.indexOf("ALL") > -1 || sAllCategory.indexOf("CONV") > -1) {
            try {
                int nTotalItems = convViewAdapter.getCount();
                ConvRowItem item;
                for (int nI = 0; nI < nTotalItems; nI++) {
                    item = (ConvRowItem) convViewAdapter.getItem(nI);
                    if (item.msgIdFromOrigin == lMessageID) {
                        convViewAdapter.remove(item);
                        break;
                    }
                }
                runnable.runCategory = MyRunnable.LISTDATACHANGED;
                lstConvList.post(runnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //endregion

    private TextWatcher getTextWatcher() {

        // Watches the input box. The first character sends a started-typing notice, hides camera
        // and attach, and turns the button into send. Clearing the box sends a stopped notice,
        // shows them again and turns the button back into the microphone.
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    ImageView btnSendMsg = findViewById(R.id.Send);
                    ImageView btnAttach = findViewById(R.id.launch_camera);
                    ImageView imgAttach = findViewById(R.id.imgAttach);
                    if (s.toString().length() > 0) {


                        //If the contact is online send him typing notification
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && !amTypingSent &&
                                MessagesHelper.getMessageInstance().getCurrentContactProfile().isActive == 1) {
                            // The notice goes out only while no started notice is pending and the
                            // contact's isActive is 1.
                            tStartedTyping = new MyThread();
                            tStartedTyping.callType = MyThread.STARTEDTYPING;
                            tStartedTyping.start();
                        }
                        inAudioMode = false;
                        btnSendMsg.setImageResource(R.drawable.ic_send_msg);
                        // The buttons fade out over 500 ms and are removed from the layout only
                        // when the fade ends.
                        btnAttach.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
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
                            tStoppedTyping.callType = MyThread.STOPPEDTYPING;
                            tStoppedTyping.start();
                        }
                        inAudioMode = true;
                        btnSendMsg.setImageResource(R.drawable.ic_mic);
                        btnAttach.animate().alpha(1.0f).setDuration(1500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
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
    }

    /**
     * Checks the typed PIN on every change; the first value that matches stores the PIN, loads the
     * conversation and closes the dialog.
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

    /**
     * Puts the next older page in front of the rows, raises the batch count and queues another
     * background reload. The posted UI update keeps the user near the same place and then clears
     * the in-progress flag.
     */
    private void loadNextSet() {
        try {
            loadNextSetInProgress = true;
            int countBefore = convRowItems.size();
            convRowItems.addAll(0, getConversations());
            currBatchCount += 1;
            int countAfter = convRowItems.size();
            lstConvList.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (convViewAdapter != null) {
                            convViewAdapter.notifyDataSetChanged();
                        }
                        // With 40 rows before and 62 after, 22 were added; if the scroll offset
                        // were 5, the list jumps to row 22 and then scrolls smoothly to row 17.
                        // Small additions just scroll to the top.
                        if (countAfter - countBefore > MyMessage.SCROLL_UP_AFTER_NEXTSET_LOAD) {
                            lstConvList.setSelection((countAfter - countBefore));
                            int count = (countAfter - countBefore) - MyMessage.SCROLL_UP_AFTER_NEXTSET_LOAD;
                            lstConvList.smoothScrollToPositionFromTop(count, 1, MyMessage.SCROLL_UP_DURATION);
                        } else {
                            lstConvList.smoothScrollToPosition(0);
                        }
                        loadNextSetInProgress = false;
                    } catch (Exception e) {

                    }
                }
            });
            getNextSet();
        } catch (Exception e) {

        }
    }

    /**
     * The single place where event callbacks change rows. Command 1 applies a data change by
     * origin id, command 2 a status change by origin id or local id, and command 3 appends a new
     * message of the open conversation. Each then refreshes the list on the UI thread.
     */
    private void updateRowItem(int command, String userName, long lMsgIdFromorigin, String updatePingInfo, int statusInfo, int updatedStatus, MyMessage convMessage) {
        // Callbacks arrive on different threads, so changes to the row list are serialised on this
        // activity.
        synchronized (this) {
            int lstChatsCount, index;
            ConvRowItem convRowItem = null;
            lstChatsCount = convRowItems.size();
            if (command == 1) { // update the ping status of the row with the given msgIdFromOrigin
                for (index = lstChatsCount - 1; index > -1; index--) {
                    convRowItem = convRowItems.get(index);
                    if (convRowItem.msgIdFromOrigin == lMsgIdFromorigin) {
                        // Status only moves forward here; the uploaded status also replaces the
                        // row text with the supplied info.
                        if (convRowItem.pingStatus <= updatedStatus) {
                            convRowItem.pingStatus = updatedStatus;
                            if (updatedStatus == MyMessage.MSG_TYPE_STATUS_UPLOADED) {
                                convRowItem.message = updatePingInfo;
                            }
                        }
                        runnable.runCategory = MyRunnable.LISTDATACHANGED;
                        lstConvList.post(runnable);
                        break;
                    }
                }
            } else if (command == 2) { // update the status of the row matched by msgIdFromOrigin (statusInfo 0) or by messageid
                for (index = lstChatsCount - 1; index > -1; index--) {
                    convRowItem = convRowItems.get(index);
                    if ((statusInfo == 0 ? convRowItem.msgIdFromOrigin : convRowItem.messageid) == lMsgIdFromorigin) {
                        // A failed recall puts the row back to read; other statuses only move
                        // forward.
                        if (updatedStatus == MyMessage.MSG_TYPE_STATUS_RECALL_FAILED) {
                            convRowItem.pingStatus = MyMessage.MSG_TYPE_STATUS_READ;
                        } else if (convRowItem.pingStatus < updatedStatus) {
                            convRowItem.pingStatus = updatedStatus;
                        }
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            convViewAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            //
                        }
                    }
                });
            } else if (command == 3) {
                // Messages for other conversations are ignored.
                if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && convMessage.getMessageUserName().equalsIgnoreCase(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
                    // new message belongs to the currently open conversation
                    ConvRowItem chatsItem = Utils.MessageToConvRowItem(convMessage);
                    convRowItems.add(chatsItem);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                convViewAdapter.notifyDataSetChanged();
                                lstConvList.smoothScrollToPosition(convViewAdapter.getCount());
                            } catch (Exception e) {
                                //
                            }
                        }
                    });
                    // An incoming sticker also appears in the sticky note. A "user left" message
                    // marks the contact inactive, which blocks sending in groups.
                    if (chatsItem.msgtype == MyMessage.MSG_TYPE_STICKER) {
                        if (chatsItem.msgdirection == 0) {
                            View stickyPadLyt = findViewById(R.id.lytPostItNote);
                            TextView lblPostItNote = findViewById(R.id.lblPostItNote);
                            showStickyNote(chatsItem.message, stickyPadLyt, lblPostItNote);
                        }
                    }
                    if (chatsItem.msgtype == MyMessage.MSG_TYPE_USR_LEFT) {
                        MessagesHelper.getMessageInstance().getCurrentContactProfile().isActive = 0;
                    }

                }
            }
        }
    }

    /**
     * Asks before toggling the conversation lock. Only when MessagesHelper.gdLock is above 0 is
     * the change stored; otherwise the user is told to set a PIN first.
     */
    private void applyGdLock(final MyContact selProfile) {
        StringBuilder gdTitle = new StringBuilder();
        StringBuilder gdMsg = new StringBuilder();

        String title = selProfile.gdLockActive ? "Unlock conversation" : "Lock conversation";
        gdTitle.append(title);
        gdMsg.append(gdTitle.toString()).append(" ?");

        CustomAlertDialogBuilder messageBox = new CustomAlertDialogBuilder(this);
        final AlertDialog alertDialog = messageBox.create();
        messageBox.setTitle(gdTitle.toString()).setMessage(gdMsg.toString())
                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        if (MessagesHelper.getMessageInstance().gdLock > 0) {
                            boolean updated = MessagesHelper.getMessageInstance().updateDgLock(selProfile.userName, !selProfile.gdLockActive);
                            if (updated) {
                                runnable.runCategory = MyRunnable.LISTDATACHANGED;
                                lstConvList.post(runnable);
                                String msg = selProfile.gdLockActive ? "Conversation is locked." : "Conversation is unlocked.";
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(msg);
                            } else {
                                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error occurred, please try again");
                            }
                        } else {
                            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Pin not set yet, please set a Pin in GDLock Screen");
                        }
                    }
                })
                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Asks before joining the conference and launches the Jitsi Meet activity with options from
     * ConfCallUtils; null options launch nothing.
     */
    private void joinConference(final String confUrl) {
        CustomAlertDialogBuilder messageBox = new CustomAlertDialogBuilder(this);
        final AlertDialog alertDialog = messageBox.create();
        messageBox.setTitle("Join a Conference").setMessage("Wish to join this Conference ?\n\n" + confUrl)
                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        try {
                            JitsiMeetConferenceOptions jitsiMeetConferenceOptions = ConfCallUtils.getConfOptions(SecondScreen.this, confUrl);
                            if (jitsiMeetConferenceOptions != null) {
                                JitsiMeetActivity.launch(SecondScreen.this, jitsiMeetConferenceOptions);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    private void sendJustJoinedMsgToGroup(String inviteRefCode) {
        // The code is expected as "...##<encrypted group id>". With fewer than two parts no message
        // is sent.
        String[] confUrlInfo = inviteRefCode.split("##");
        if (confUrlInfo.length < 2) {
            return;
        }
        // The second part, once decrypted, is used both to look up the group and as the recipient
        // of the greeting.
        String groupID = Utils.decryptedValueWithUrlEncoding("INVITE_KEY_PLACEHOLDER", confUrlInfo[1]);
        MyContact selProfile = MessagesHelper.getMessageInstance().getContact(groupID);
        // An unknown group (the one just joined) is fetched from the server and kept as a contact.
        if (selProfile == null) {
            selProfile = XMPPConnHelper.getXmppConnInstance().getGroupContact(groupID);
            if (selProfile != null) MessagesHelper.getMessageInstance().addContact(selProfile);
        }
        if (selProfile == null) {
            return;
        }
        // The greeting is a plain text message: not marked important and carrying no reply
        // details.
        MessagesHelper.getMessageInstance().sendPing(selProfile, groupID, "Hello, I have joined the group", MyMessage.MSG_TYPE_TEXT, false, null, null, -1L,
                -1L, null, null, null, -1);
    }

    /*IEventsAttachments implementatin start*/
    @Override
    public void AttachmentDownloaded(String userName, long lMsgIdFrmOrgn, String filePath, String filesize) { // file saved message
        // Only the open conversation is updated. The adapter learns the file path, and the visible
        // row is updated on the UI thread.
        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && userName.equals(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
            try {
                convViewAdapter.setDownloadedFilePath(lMsgIdFrmOrgn, filePath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadAttachment(lMsgIdFrmOrgn, filePath, filesize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For the open contact it updates the blocked flag and the block item's title.
     */
    @Override
    public void BlockStatusChanged(String blockedUser, boolean isBlocked, String blockedScope) {
        if (blockedScope.indexOf("CONV") > -1 || blockedScope.indexOf("ALL") > -1) {
            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase(blockedUser)) {
                MessagesHelper.getMessageInstance().getCurrentContactProfile().isBlocked = isBlocked;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (menuActionItems != null) {
                                MenuItem blockContact = menuActionItems.findItem(R.id.convScrBlockcontact);
                                if (blockContact != null) {
                                    if (isBlocked) {
                                        blockContact.setTitle(R.string.action_unblock);
                                    } else {
                                        blockContact.setTitle(R.string.action_block);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows an error toast and restores the download icon on the open conversation's row.
     */
    @Override
    public void DownloadCancelled(String userName, long lMsgIdFrmOrgn) {
        try {
            if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null && userName.equals(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while downloading");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadCancelled(lMsgIdFrmOrgn);
                        } catch (Exception e) {
                            //
                        }
                    }
                });
            }
        } catch (Exception e) {
            //
        }
    }

    /*IEventsAttachments implementatin end*/

    @Override
    public void ClearBadgeCount(String counterPartyUserName) {
    }

    @Override
    public void ChatRowChanged(MyMessage message, String userName) {
    }

    @Override
    public void NetworkStatusChanged(int networkStatus) {
    }

    /**
     * Both progress callbacks may come from worker threads, so the toolbar is changed on the UI
     * thread.
     */
    @Override
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    secondScreenToolBar.showProgressBar();
                } catch (Exception e) {
                    //
                }
            }
        });
    }

    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    secondScreenToolBar.hideProgressBar();
                } catch (Exception e) {
                    //
                }
            }
        });
    }

    /**
     * The first ":::" field being true disables sending and attaching, and a third field is shown
     * as a toast: "true:::5:::Closed" disables both and shows "Closed".
     */
    @Override
    public void ResponseCountUpdated(String jidOfFriend, String countInfo) {
        if (countInfo != null) {
            String[] arCompletionStatus = countInfo.split(":::");
            if (Boolean.valueOf(arCompletionStatus[0])) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImageView cmdSendView = findViewById(R.id.Send);
                            cmdSendView.setEnabled(false);
                            View imgView = findViewById(R.id.imgAttach);
                            if (imgView != null) {
                                imgView.setEnabled(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (arCompletionStatus.length > 2) {
                    ShowToast(arCompletionStatus[2]);
                }
            }
        }
    }

    /*IEventsEnquiry implementatin start*/
    @Override
    public void QuestionCountUpdated(String jidOfFriend, String countInfo) {
    }

    @Override
    public void EnquirySent(String enquiryId, boolean success) {
    }

    @Override
    public void replyToEnquiry(int qId) {
    }
    /*IEventsEnquiry implementatin end*/

    private class ItemSelectActionBarCallBack implements ActionMode.Callback {

        /**
         * Returning false reports that the menu was not changed here.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;

        }

        /**
         * Leaving the action mode ends multi-select everywhere, so the next long press can start
         * it again.
         */
        public void onDestroyActionMode(ActionMode mode) {
            try {
                convViewAdapter.multiSelectionMode = false;
                unMarkAllItems();
                menuContextActionItems = null;
                inLongClickMode = false;
            } catch (Exception e) {
            }

        }

        /**
         * Inflates the selection menu and keeps it for the item-click handler's visibility
         * changes. Recall is shown unless the contact is one of two fixed user names.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                getMenuInflater().inflate(R.menu.second_screen_item_select_context_menu, menu);
                menuContextActionItems = menu;

                menu.findItem(R.id.item_reply).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.item_forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem item = menu.findItem(R.id.item_recall);
                if (item != null && MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                    if (!MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase("1800000000"))
                        if (!MessagesHelper.getMessageInstance().getCurrentContactProfile().userName.equalsIgnoreCase("1800000001")) {
                            item.setVisible(true);
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                }

                menu.findItem(R.id.item_copytext).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.item_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.item_copyconv).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            } catch (Exception e) {
            }
            return true;

        }

        /**
         * Runs the chosen action on the checked rows, closes the action mode, and, for a reply,
         * fills the static reply fields and shows the quoted section.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            String msgRepliedTo = null;
            try {
                int id = item.getItemId();
                if (id == R.id.item_forward) {
                    doForward();
                } else if (id == R.id.item_delete) {
                    deleteSelectedItems();
                } else if (id == R.id.item_copytext) {
                    copySelectedItems();
                } else if (id == R.id.item_recall) {
                    // The positions are cloned, because closing the action mode below clears the
                    // list's checks before the worker reads them.
                    selectedItemsList = lstConvList.getCheckedItemPositions();
                    SparseBooleanArray checkedPositions = selectedItemsList.clone();

                    MyThread recallThread = new MyThread();
                    recallThread.callType = MyThread.RECALLMSGS;
                    recallThread.inputObj = checkedPositions;
                    recallThread.start();
                } else if (id == R.id.item_copyconv) {
                    copySelectedConversations();
                } else if (id == R.id.item_convthrd) {
                    showDiscussion();
                } else if (id == R.id.item_reply) {
                    msgRepliedTo = replyToMsg();
                } else if (id == R.id.item_info) {
                    // Info opens the recall status screen for recalled group messages. In an
                    // individual chat it shows the received time, the delivery time, or the sent
                    // time while no delivery receipt has come.
                    try {
                        selectedItemsList = lstConvList.getCheckedItemPositions();

                        if (selectedItemsList.size() > 0) {
                            if (selectedItemsList.valueAt(0)) {
                                ConvRowItem selectedRow = (ConvRowItem) convViewAdapter.getItem(selectedItemsList.keyAt(0));

                                int contactType = MessagesHelper.getMessageInstance().getCurrentContactProfile().contactType;

                                try {
                                    if (contactType == MyContactServerVer.CONTACT_GROUP) {
                                        if (selectedRow.pingStatus == MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS ||
                                                selectedRow.pingStatus == MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT) {
                                            Intent iToShowMsgText = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RecallStatus.class);
                                            iToShowMsgText.putExtra("grpun", selectedRow.user_name);
                                            iToShowMsgText.putExtra("msgid", selectedRow.msgIdFromOrigin);
                                            String whatToShow;
                                            switch (selectedRow.msgtype) {
                                                case MyMessage.MSG_TYPE_TEXT:
                                                    whatToShow = selectedRow.message;
                                                    break;
                                                case MyMessage.MSG_TYPE_IMAGE:
                                                    whatToShow = "Image sent @" + Utils.DateTimeToString(selectedRow.msgDateTime, "dd-MMM-yyyy HH:mm");
                                                    break;
                                                case MyMessage.MSG_TYPE_VIDEO:
                                                    whatToShow = "Video sent @" + Utils.DateTimeToString(selectedRow.msgDateTime, "dd-MMM-yyyy HH:mm");
                                                    break;
                                                case MyMessage.MSG_TYPE_FILE:
                                                    whatToShow = "File sent @" + Utils.DateTimeToString(selectedRow.msgDateTime, "dd-MMM-yyyy HH:mm");
                                                    break;
                                                default:
                                                    whatToShow = "Message sent @ " + Utils.DateTimeToString(selectedRow.msgDateTime, "dd-MMM-yyyy HH:mm");
                                            }
                                            iToShowMsgText.putExtra("msgtxt", whatToShow);
                                            startActivity(iToShowMsgText);
                                        }
                                    } else {
                                        String messageToShow;
                                        if (selectedRow.msgdirection == 0) {
                                            messageToShow = "Received @\n" + Utils.DateTimeToString(selectedRow.msgDateTime, "dd-MMM-yyyy HH:mm");
                                        } else {
                                            Date delTime = DbHelper.getDbHelperInstance().getMsgDeliveredTime(selectedRow.messageid, selectedRow.user_name);
                                            if (delTime != null) {
                                                messageToShow = "Delivered @\n" + Utils.DateTimeToString(delTime, "dd-MMM-yyyy HH:mm");
                                            } else {
                                                messageToShow = "Sent @\n" + Utils.DateTimeToString(selectedRow.msgDateTime, "dd-MMM-yyyy HH:mm") + "Awaiting delivery receipt";
                                            }
                                        }
                                        Intent infoIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                                        infoIntent.putExtra("freetext", messageToShow);
                                        infoIntent.putExtra("justtxt", "y");
                                        startActivity(infoIntent);
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Runs after every action, so the selection ends whatever was chosen.
                try {
                    mode.finish();
                    lstConvList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                    convViewAdapter.multiSelectionMode = false;
                    if (msgRepliedTo != null) {
                        String[] contactDetails = msgRepliedTo.split(":::");
                        int msgType = -1;
                        // Only the seven-field reply string from replyToMsg yields a type;
                        // anything else leaves -1 and opens no section.
                        if (contactDetails.length == 7) {
                            msgType = Integer.valueOf(contactDetails[4]);
                        }

                        typeofMsgRepliedTo = Integer.valueOf(contactDetails[4]);
                        // location replies open a separate conversation screen
                        if (msgType == MyMessage.MSG_TYPE_SVC_ENQ_REQ) {
                            // the enquiry is the original post of the responses to it
                            idOfOrigPost = Long.valueOf(contactDetails[1]);
                            // An enquiry reply is passed to a worker that fills
                            // ReplyToMsgAttributes and calls Utils.openConversationScreen.
                            MyThread replyThread = new MyThread();
                            replyThread.callType = MyThread.REPLYTOMSG;
                            replyThread.inputObj = contactDetails;
                            replyThread.start();
                        } else if (msgType > -1) {
                            // Other replies fill the static fields that sendPing sends along with
                            // the next message.
                            userWhoSentMsg = contactDetails[0];
                            idOfMsgRepliedTo = Long.valueOf(contactDetails[1]);
                            replyTextAt = contactDetails[3];
                            String senderDisplayName = contactDetails[5];
                            idOfOrigPost = Long.valueOf(contactDetails[6]);

                            switch (msgType) {
                                // Each type shows its own part of the reply section and wires the
                                // close button to cancel the reply.
                                case MyMessage.MSG_TYPE_TEXT: {
                                    txtOfMsgRepliedTo = contactDetails[2];
                                    View replyToTextSection = SecondScreen.this.findViewById(R.id.replyToTextSection);
                                    replyToTextSection.setVisibility(View.VISIBLE);

                                    final View lytPostedSection = replyToTextSection.findViewById(R.id.lytPostedSection);
                                    lytPostedSection.setVisibility(View.VISIBLE);

                                    final View postedSectionFinal = replyToTextSection;
                                    View closeSectionButton = SecondScreen.this.findViewById(R.id.closereplysection);
                                    closeSectionButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            closeReplySection(lytPostedSection, postedSectionFinal);
                                        }
                                    });

                                    TextView tv = (TextView) lytPostedSection.findViewById(R.id.txtMsgBeingRespondedTo);
                                    tv.setText(txtOfMsgRepliedTo);
                                    if (userWhoSentMsg != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.replySentBy);
                                        tv.setText(senderDisplayName);
                                    }

                                    if (replyTextAt != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.msgSentAt);
                                        tv.setText(replyTextAt);
                                    }

                                    final View postedSectionFinal1 = replyToTextSection;
                                    lstConvList.post(new Runnable() {
                                        public void run() {
                                            showReplySection(postedSectionFinal1);
                                        }
                                    });

                                    break;
                                }
                                case MyMessage.MSG_TYPE_IMAGE: {
                                    txtOfMsgRepliedTo = contactDetails[2];
                                    String imageString = contactDetails[2];
                                    View replyToImgSection = SecondScreen.this.findViewById(R.id.replyToTextSection);
                                    replyToImgSection.setVisibility(View.VISIBLE);

                                    final View lytPostedSection = replyToImgSection.findViewById(R.id.lytPostedSectionImg);
                                    lytPostedSection.setVisibility(View.VISIBLE);

                                    final View postedSectionFinal = replyToImgSection;
                                    View closeSectionButton = SecondScreen.this.findViewById(R.id.closereplysection);
                                    closeSectionButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            closeReplySection(lytPostedSection, postedSectionFinal);
                                        }
                                    });

                                    ImageView imgPref = (ImageView) lytPostedSection.findViewById(R.id.imageReceived);

                                    // The image quote is the Base64 text built by replyToMsg,
                                    // decoded back into a drawable.
                                    byte[] decodedByte = Base64.decode(imageString, Base64.DEFAULT);
                                    if (decodedByte != null && decodedByte.length > 0) {
                                        Drawable dwImage = Utils.byteToDrawable(decodedByte);
                                        if (dwImage != null) {
                                            imgPref.setImageDrawable(dwImage);
                                        }

                                    }

                                    TextView tv;
                                    if (userWhoSentMsg != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.replySentBy);
                                        tv.setText(senderDisplayName);
                                    }

                                    if (replyTextAt != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.msgSentAt);
                                        tv.setText(replyTextAt);
                                    }

                                    final View postedSectionFinal1 = replyToImgSection;
                                    lstConvList.post(new Runnable() {
                                        public void run() {
                                            showReplySection(postedSectionFinal1);
                                        }
                                    });

                                    break;
                                }
                                case MyMessage.MSG_TYPE_FILE:
                                case MyMessage.MSG_TYPE_VIDEO: {
                                    txtOfMsgRepliedTo = contactDetails[2];
                                    String fileName = contactDetails[2];
                                    View replyToFileSection = SecondScreen.this.findViewById(R.id.replyToTextSection);
                                    replyToFileSection.setVisibility(View.VISIBLE);

                                    final View lytPostedSection = replyToFileSection.findViewById(R.id.lytPostedSectionFile);
                                    lytPostedSection.setVisibility(View.VISIBLE);

                                    final View postedSectionFinal = replyToFileSection;
                                    View closeSectionButton = SecondScreen.this.findViewById(R.id.closereplysection);
                                    closeSectionButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            closeReplySection(lytPostedSection, postedSectionFinal);
                                        }
                                    });

                                    // File quotes have the form "name,xx,size":
                                    // "report.pdf,xx,20480" shows report.pdf, type PDF and the
                                    // size for display.
                                    String[] fileAttributes = fileName.split(",");
                                    if (fileAttributes.length > 2) {
                                        TextView tv = (TextView) lytPostedSection.findViewById(R.id.fileDisplayName);
                                        tv.setText(fileAttributes[0]);

                                        tv = (TextView) lytPostedSection.findViewById(R.id.fileType);

                                        String fileExtn;
                                        if (fileAttributes[0].toLowerCase().endsWith("pdf")) {
                                            fileExtn = "PDF";
                                        } else {
                                            fileExtn = Utils.getFileExtn(fileAttributes[0], true);
                                        }
                                        tv.setText(fileExtn != null ? fileExtn.toUpperCase() : "");

                                        tv = (TextView) lytPostedSection.findViewById(R.id.fileSize);
                                        tv.setText(Utils.getByteSizeToDisplay(fileAttributes[2]));
                                    }

                                    TextView tv;
                                    if (userWhoSentMsg != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.replySentBy);
                                        tv.setText(senderDisplayName);
                                    }

                                    if (replyTextAt != null) {
                                        tv = (TextView) lytPostedSection.findViewById(R.id.msgSentAt);
                                        tv.setText(replyTextAt);
                                    }

                                    final View postedSectionFinal1 = replyToFileSection;
                                    lstConvList.post(new Runnable() {
                                        public void run() {
                                            showReplySection(postedSectionFinal1);
                                        }
                                    });

                                    break;
                                }
                            }
                            // Focus moves to the input box, ready for the reply text.
                            EmojiconEditText chatText = (EmojiconEditText) SecondScreen.this.findViewById(R.id.chatText);
                            chatText.requestFocus();
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
            // Returns false in all cases.
            return false;

        }
    }

    /**
     * Worker for one background action. The caller sets callType and, when needed, inputObj and
     * activity, then calls start(); every use needs a new instance.
     */
    private static class MyThread extends Thread {
        private static final int SETASREAD = 1; //set all messages as read
        private static final int RECALLMSGS = 2; //sends recall ping to server
        private static final int REQONLINESTATUS = 3; //requests online status of the contact
        private static final int SENDPING = 4; //sends ping for the conversation
        private static final int REPLYTOMSG = 5; //reply to a particular message
        private static final int BLOCKCNT = 6; //block contact
        private static final int GETNEXTSET = 7; //reloads the conversation with 100 more messages
        private static final int STARTEDTYPING = 9; //started typing message
        private static final int STOPPEDTYPING = 10; //stopped typing message
        private static final int DELETEFROMDB = 11; //deletes items from db
        private static final int SHOWSTICKYNOTE = 12; //show sticky note if available

        /**
         * Chooses the action in run().
         */
        private int callType;
        /**
         * Action input: the checked positions, the deleted ids or the reply fields.
         */
        private Object inputObj;
        /**
         * Weak reference, so the worker does not keep a closed screen alive.
         */
        private WeakReference<Activity> activity;

        /**
         * Runs the chosen action. Any exception ends the thread quietly.
         */
        public void run() {
            try {
                String origThreadName = Thread.currentThread().getName();
                // While it runs, the thread is named after its action, so SETASREAD shows as
                // "ConvScr:1"; the old name is restored at the end.
                Thread.currentThread().setName("ConvScr:" + String.valueOf(callType));
                switch (callType) {
                    case SETASREAD: {
                        setMessagesAsRead();
                        break;
                    }
                    case RECALLMSGS: {
                        recallMessages((SparseBooleanArray) inputObj);
                        break;
                    }
                    case REQONLINESTATUS: {
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                            requestOnlineStatus(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
                        }
                        break;
                    }
                    // The typing flag is set before the notice is sent, so the text watcher does
                    // not start a second thread.
                    case STARTEDTYPING: {
                        amTypingSent = true;
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, -1L, MyMessage.MSG_TYPE_USER_TYPING_STARTED, null, false);
                        break;
                    }
                    case STOPPEDTYPING: {
                        amTypingSent = false;
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, -1L, MyMessage.MSG_TYPE_USER_TYPING_STOPPED, null, false);
                        break;
                    }
                    case SENDPING: {
                        if (inputObj != null) {
                            sendPing((String) inputObj);
                        }
                        break;
                    }
                    // Builds the reply attributes from the reply fields and opens the conversation
                    // screen through Utils.openConversationScreen.
                    case REPLYTOMSG: {
                        String[] contactDetails = (String[]) inputObj;
                        if (contactDetails != null) {
                            ReplyToMsgAttributes repTo = new ReplyToMsgAttributes();
                            repTo.sendReplyTo = contactDetails[0];
                            repTo.userWhoSentMsg = contactDetails[0];
                            repTo.idOfMsgRepliedTo = Long.valueOf(contactDetails[1]);
                            repTo.txtOfMsgRepliedTo = contactDetails[2];
                            repTo.replyTextAt = Utils.StringToDateTime(contactDetails[3], "dd-MMM-yy HH:mm");
                            repTo.typeofMsgRepliedTo = SecondScreen.typeofMsgRepliedTo;

                            Utils.openConversationScreen(repTo);
                        }
                        break;
                    }
                    case BLOCKCNT: {
                        blockContact();
                        break;
                    }
                    // Reloads the conversation with sizeCurr + 100 passed as the count, so 40
                    // loaded messages request 140. The shared list is swapped on the main thread.
                    case GETNEXTSET: {
                        if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null) {
                            if (messages != null) {
                                try {
                                    int sizeCurr = messages.size();

                                    final ArrayList<MyMessage> target = messages;
                                    final ArrayList<MyMessage> reloaded = new ArrayList<>(DbHelper.getDbHelperInstance().getCurrContactConv(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName, MyMessage.FETCH_NEXT_SET, sizeCurr + 100, 0L));
                                    // The shared list is changed on the UI thread, where it is also read.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            target.clear();
                                            target.addAll(reloaded);
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    }
                    case DELETEFROMDB: {
                        deleteItemsFromDb(activity, (ArrayList<String>) inputObj);
                        break;
                    }
                    case SHOWSTICKYNOTE: {
                        getStickyNote(activity);
                        break;
                    }

                    default:
                        break;
                }
                Thread.currentThread().setName(origThreadName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Main-thread actions, chosen by runCategory. One shared instance is posted; each caller sets
     * the category just before posting.
     */
    private class MyRunnable implements Runnable {
        private static final int LISTDATACHANGED = 1; //refresh the conversation list
        private static final int ATTACHEVENTSONLOAD = 2; //attach all events on load
        private static final int SETBLOCKTITLE = 3; //set the action bar to block
        private static final int SETUNBLOCKTITLE = 4; //set the action bar to unblock
        private static final int SETEDITELEMENTS = 5; //disable compose elements

        private int runCategory;
        private Object inputObj;

        @Override
        public void run() {
            try {
                switch (runCategory) {
                    case LISTDATACHANGED: {
                        convViewAdapter.notifyDataSetChanged();
                        break;
                    }
                    case ATTACHEVENTSONLOAD: {
                        attachAllEventsOnLoad();
                        break;
                    }
                    case SETBLOCKTITLE: {
                        if (menuActionItems != null) {
                            MenuItem blockItem = menuActionItems.findItem(R.id.convScrBlockcontact);
                            if (blockItem != null) {
                                blockItem.setTitle(R.string.action_block);
                            }
                        }
                        break;
                    }
                    case SETUNBLOCKTITLE: {
                        if (menuActionItems != null) {
                            MenuItem blockItem = menuActionItems.findItem(R.id.convScrBlockcontact);
                            if (blockItem != null) {
                                blockItem.setTitle(R.string.action_unblock);
                            }
                        }
                        break;
                    }
                    // Disables the input box, the send button and the attach icon of the
                    // referenced activity.
                    case SETEDITELEMENTS: {
                        if (inputObj != null) {
                            WeakReference<Activity> tempActivity = (WeakReference<Activity>) inputObj;
                            if (tempActivity != null) {
                                EditText chatText = (EditText) tempActivity.get().findViewById(R.id.chatText);
                                chatText.setEnabled(false);
                                ImageView sendButton = (ImageView) tempActivity.get().findViewById(R.id.Send);
                                sendButton.setEnabled(false);
                                View attach = SecondScreen.this.findViewById(R.id.imgAttach);
                                if (attach != null)
                                    attach.setEnabled(false);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
