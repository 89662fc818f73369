/*
 * Holds, in one shared instance, a chat client's in-memory state: the main-screen chat rows, the
 * contact list, a map of outgoing messages and receipts still waiting to go out, an image cache
 * for the open conversation, upload, download and online-notification lists, and the SIP call
 * controls. Contacts load lazily from DbHelper on the first getContact call. sendPing writes a
 * message to the database before it updates the chat row and queues a PendingMessage under a key
 * from genKey. The two getPendingMessages methods pick which queued entries go out next, and
 * updatePendingMsgStatus drops entries as acknowledgments arrive. Call methods drive a lazily
 * built SipdroidEngine through static fields on Receiver, and the poll helpers rewrite a poll
 * string whose sections are separated by ":::".
 */
package com.obvavio.cclib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.aggservices.GMapNearbyPlace;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.model.CallLogRowItem;
import com.obvavio.cclib.model.City;
import com.obvavio.cclib.ops.VolChangeContentObserver;
import com.obvavio.imgutils.RecyclingBitmapDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.sipdroid.codecs.Codecs;
import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.sipua.SipdroidEngine;
import org.sipdroid.sipua.phone.Call;
import org.sipdroid.sipua.ui.Receiver;

/**
 * Locking is limited to getMessageInstance, isANewMessage, the upload-list methods and
 * addToDownloadInProgressList. Every other member reads and writes plain fields and ArrayLists
 * directly, so callers on different threads share the same unguarded lists.
 */
public class MessagesHelper {
    /**
     * Created on first use by getMessageInstance. Instance methods also reach their own state
     * through getMessageInstance(), which returns this same object once it exists.
     */
    private static MessagesHelper messageInstance;
    /**
     * One RowItem per conversation. getChatRow finds rows by user_name, ignoring case. The field
     * stays null until addChatRow or sendPing creates the list, and setChatInfoMainScreen can
     * replace it at any time.
     */
    public ArrayList<RowItem> chatInfoMainScreen = null;
    /**
     * Null until getContact loads it from DbHelper. resetContact, updateGroupStatus, updateDgLock
     * and deleteContact iterate it directly and do not trigger that load.
     */
    public ArrayList<MyContact> contactsInfoMainScreen = null;
    /**
     * Outgoing messages and receipts, keyed by the strings genKey builds. A ConcurrentHashMap is
     * used because several loops below remove or mark entries while they iterate over entrySet.
     */
    public ConcurrentHashMap<String, PendingMessage> hmPendingMessages = null;
    /**
     * Latest page of the open conversation, set by getCurrentConversation. The image cache fill
     * methods read from this list.
     */
    private ArrayList<MyMessage> currContactConvLatestBatch = null;
    /**
     * Maps a message id to its decoded image for the open conversation. setCurrConvImageCache,
     * setCurrConvImageCachefromTb, addImageToCache and addImageToCacheFromTb create it on demand.
     */
    private HashMap<Long, Drawable> imageCache = null;
    /**
     * Replaced as a whole by setCurrContactRowItems, which copies the caller's items into it.
     */
    private ArrayList<ConvRowItem> convRowItems = new ArrayList<>();
    public VolChangeContentObserver volChangeContentObserver;
    /**
     * Message ids stored as decimal strings. indexOf therefore compares by value, and removal goes
     * through the found index.
     */
    private ArrayList<String> uploadInProgressList = new ArrayList<>();
    private ArrayList<String> downloadInProgressList = new ArrayList<>();
    /**
     * User names kept at most once each, compared without regard to case by
     * addUserOnlineNotifList.
     */
    private ArrayList<String> onlineNotifList = new ArrayList<>();
    /**
     * Duplicate checks here use case-sensitive indexOf, while removeUserOnlineNotifReqFromList
     * matches names ignoring case.
     */
    private ArrayList<String> onlineNotifReqList = new ArrayList<>();
    /**
     * Each entry is a three-string array holding sender name, message id and the time it was
     * recorded in milliseconds. isANewMessage reads and prunes this list to recognise messages it
     * has already seen.
     */
    public List<String[]> recentMessageIDList = new ArrayList<String[]>();
    private MyContact currContactProfile = null;
    private RowItem currContactInfo = null;
    /**
     * sendPing updates this and lastMsgTime only for contacts of type 1, setting them to the new
     * database row id and the current time in milliseconds.
     */
    private Long lastMsgID = -1L;
    private Long lastMsgTime = -1L;
    private MyProfile myProfile = null;
    /**
     * setMyProfile copies the profile's userName here. setMyUserName can change it independently
     * of the profile.
     */
    private String myUserName = null;
    public String fbToken = null;
    private Date lastMsgRecd = null;
    private boolean mIsInForegroundMode = false;
    private boolean mIsMainScreenInForegroundMode = false;
    private boolean mIsChatScreenInForegroundMode = false;
    private boolean mIsDisplayOn = false;
    private SipdroidEngine ipCallEngine=null;
    /**
     * MakeIpCall fills this after an outgoing call is placed successfully.
     */
    public CallLogRowItem currCallInfo = new CallLogRowItem();
    public boolean speakerMode=false;
    public boolean isMuted=false;
    public boolean callBeingRecorded=false;
    public boolean isInitiatedByMe=false;
    /**
     * Conference state: 0 means none. transferCall sets 8 for type 4 and 9 for any other type,
     * completeThreeWayConf sets 3, and hangupCall resets it to 0. While it is 9, hangupCall sends
     * "#" instead of ending the call.
     */
    private int confCallStatus=0;
    /**
     * Loaded from the database by fetchEnqRespCount. decrEnqRespCounter does not take it below
     * zero.
     */
    private int enqRespCounter=0;
    /**
     * Stored PIN. checkIfPinMatches loads it from the database only while it is still 0.
     */
    public int gdLock=0;
    /**
     * PIN entered by the user. isGdLockPinSet compares it with gdLock.
     */
    public int userEnteredGdLock=0;

    /**
     * synchronized so that two threads making the first call at the same moment still end up with
     * a single instance.
     */
    public static synchronized MessagesHelper getMessageInstance() {
        if(messageInstance == null) {
            messageInstance = new MessagesHelper();
        }
        return messageInstance;
    }

    /**
     * When the list is null, a fresh empty list is returned and nothing is stored, so rows a
     * caller adds to that list are lost.
     */
    public ArrayList<RowItem> getChatInfoMainScreen() {
        if(chatInfoMainScreen != null)
            return chatInfoMainScreen;
        else
            return new ArrayList<RowItem>();
    }

    public void setChatInfoMainScreen(ArrayList<RowItem> chatInfoMainScreen) {
        this.chatInfoMainScreen = chatInfoMainScreen;
    }

    /**
     * May return null until getContact or setContactsInfoMainScreen has run.
     */
    public ArrayList<MyContact> getContactsInfoMainScreen() {
        return contactsInfoMainScreen;
    }

    public void setContactsInfoMainScreen(ArrayList<MyContact> contactsInfoMainScreen) {
        this.contactsInfoMainScreen = contactsInfoMainScreen;
    }

    /**
     * Builds a main-screen row for each matching contact. Type -1 takes every contact, and any
     * other type takes contacts whose contactType equals it. Type 0 also takes any contact whose
     * userName lacks "1800". The preview text comes from the contact's chat row, or from the phone
     * number when no chat row exists yet.
     */
    public ArrayList<RowItem> getContacts(int type) {
        ArrayList<RowItem> output = new ArrayList<RowItem>();
        RowItem row;
        RowItem chatInfo;
        try {
            if (getMessageInstance().getContactsInfoMainScreen() != null && getMessageInstance().getContactsInfoMainScreen().size() > 0) {
                for (MyContact contact : getMessageInstance().getContactsInfoMainScreen()) {
                    // Example with type 0: contact "alice" of type 1 is included because her name
                    // lacks "1800", while contact "18001234" of type 1 is left out.
                    if(type == -1 || type == contact.contactType || (type == 0 && !contact.userName.contains("1800"))) {
                        row = new RowItem();
                        row.user_name = contact.userName;
                        row.member_name = contact.displayName;
                        row.phoneNumber = contact.phone;
                        row.profile_pic = contact.profile_pic;
                        // getChatRow searches chatInfoMainScreen by user name. Its preview text
                        // and date are copied so that the contacts list shows the latest message.
                        chatInfo = getMessageInstance().getChatRow(contact.userName);
                        if (chatInfo != null) {
                            row.isLocked = chatInfo.isLocked;
                            // A locked conversation shows the placeholder "<Locked>" unless the
                            // PIN the user entered matches the stored one.
                            if(chatInfo.isLocked && !getMessageInstance().isGdLockPinSet())
                                row.setLastMsg("<Locked>");
                            else
                                row.setLastMsg(chatInfo.getLastMsg());
                            row.setLastMsgDate(chatInfo.getLastMsgDate());
                        } else
                            row.setLastMsg(contact.phone);
                        output.add(row);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception, for example a contact with a null userName, stops the loop, and the rows
        // built before it are still returned.
        return output;
    }

    /**
     * Same selection as getContacts(int) plus an activity filter. Chat-row previews are copied
     * without the locked-chat masking the other overload applies.
     */
    public ArrayList<RowItem> getContacts(int type, boolean activeOnly) {
        ArrayList<RowItem> output = new ArrayList<RowItem>();
        RowItem row;
        RowItem chatInfo;
        boolean addToList;
        try {
            if (getMessageInstance().getContactsInfoMainScreen() != null && getMessageInstance().getContactsInfoMainScreen().size() > 0) {
                for (MyContact contact : getMessageInstance().getContactsInfoMainScreen()) {
                    addToList = (type == -1 || type == contact.contactType || (type == 0 && !contact.userName.contains("1800")));
                    if(addToList) {
                        // With activeOnly set, type-1 contacts always pass, type-2 contacts pass
                        // only when isActive is nonzero, and contacts of any other type are
                        // dropped.
                        if (!activeOnly || contact.contactType == 1 || (contact.contactType == 2 && contact.isActive != 0)) {
                            row = new RowItem();
                            row.user_name = contact.userName;
                            row.member_name = contact.displayName;
                            row.phoneNumber = contact.phone;
                            row.profile_pic = contact.profile_pic;
                            chatInfo = getMessageInstance().getChatRow(contact.userName);
                            if (chatInfo != null) {
                                row.setLastMsg(chatInfo.getLastMsg());
                                row.setLastMsgDate(chatInfo.getLastMsgDate());
                            } else
                                row.setLastMsg(contact.phone);
                            output.add(row);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return output;
    }

    public int getConfCallStatus() {
        return confCallStatus;
    }

    public void setConfCallStatus(int confCallStatus) {
        this.confCallStatus = confCallStatus;
    }

    public int getEnqRespCounter() {
        return enqRespCounter;
    }

    public void incrEnqRespCounter() {
        enqRespCounter++;
    }

    /**
     * Floors at zero, so extra decrements leave the counter at 0.
     */
    public void decrEnqRespCounter() {
        if(enqRespCounter > 0) {
            enqRespCounter --;
        }
    }

    public void fetchEnqRespCount() {
        // Replaces the in-memory count with the database's count, discarding local increments and
        // decrements.
        enqRespCounter = DbHelper.getDbHelperInstance().getEnqRespCount();
    }

    /**
     * Fetches the demographics master through Utils, appends a blank item to it, and stores it in
     * the database. The result is whatever the insert returns, or false on an exception.
     */
    public boolean fetchDemographicsMaster() {
        boolean result=false;
        try {
            UserDemographicsMaster master = Utils.getUserDemographicsMaster();
            if (master != null)
                master.addBlankItem();
            // The insert runs even when master is null, so a null fetch still reaches DbHelper.
            result = DbHelper.getDbHelperInstance().insertUserDemogMasterList(master);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the city list and stores it only when the fetch returned a list. Returns false when
     * the fetch gave null or either step threw.
     */
    public boolean fetchCitiesList() {
        List<City> cities;
        boolean result=false;
        try {
            cities = Utils.GetCitiesList();
            if (cities != null)
                result = DbHelper.getDbHelperInstance().updateCitiesList(cities);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Service list counterpart of fetchCitiesList, with the same null and exception handling.
     */
    public boolean fetchServicesList() {
        List<Service> svcs;
        boolean result=false;
        try {
            svcs = Utils.GetServicesList();
            if (svcs != null)
                result = DbHelper.getDbHelperInstance().updateSvcList(svcs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Airport list counterpart of fetchCitiesList. The database is touched only for a non-null
     * list.
     */
    public boolean fetchAirportsList() {
        List<Airport> airports;
        boolean result=false;
        try {
            airports = Utils.GetAirportsList();
            if (airports != null)
                result = DbHelper.getDbHelperInstance().updateAirportsList(airports);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Nearby-places counterpart of fetchCitiesList, with the same null and exception handling.
     */
    public boolean fetchGMapNearbyPlacesList() {
        List<GMapNearbyPlace> places;
        boolean result=false;
        try {
            places = Utils.GetGMapNearbyPlaces();
            if (places != null)
                result = DbHelper.getDbHelperInstance().updateGMapNearbyPlaces(places);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Halts the engine, then clears Receiver's static engine and context references. The next
     * IpCallEngine() call builds a fresh engine.
     */
    public void clearIpCallEngine()
    {
        if(ipCallEngine!=null)
        {
            ipCallEngine.halt();
            ipCallEngine=null;
        }
        Receiver.mSipdroidEngine = null;
        Receiver.mContext = null;
    }

    public boolean IpCallEngineInitialised() {
        return ipCallEngine==null?false:true;
    }

    /**
     * Builds the engine on demand only when XMPPConnHelper already has an application context.
     * Otherwise it returns null, and callers that dereference the result throw.
     */
    public SipdroidEngine IpCallEngine() {
        if(ipCallEngine==null && XMPPConnHelper.getXmppConnInstance().appContext!=null)
        {
            // Login parameters are set before Receiver.engine is called, so the new engine
            // registers with this user name, device id and host.
            Receiver.setLoginParams(MessagesHelper.getMessageInstance().getMyUserName(), Utils.deviceID, Utils.HOST_IP,
                    "android.cclib.sip.CALL", "Nu:");
            Receiver.recordCurrCall=false;
            ipCallEngine = Receiver.engine(XMPPConnHelper.getXmppConnInstance().appContext);
        }
        return ipCallEngine;
    }

    /**
     * Registers only when Receiver.call_state is 0. After registering it runs Codecs.check and
     * reports true. The SIP notification is removed whenever call_state is 0, even if no engine
     * could be built. Exceptions are swallowed and give false.
     */
    public boolean connectToCallServer() {
        boolean result=false;
        try {
            if (Receiver.call_state == 0) {
                if (IpCallEngine() != null) {
                    IpCallEngine().register();
                    Codecs.check();
                    result = true;
                }
                Utils.removeSipNotification();
            }
        }
        catch(Exception ex) {}
        return result;
    }

    /**
     * Catches nothing, so a null engine or a failure in keepAlive propagates to the caller.
     */
    public String keepCallServerConnAlive() {
        return IpCallEngine().keepAlive();
    }

    /**
     * Answers the call on a new thread, then marks the call active at once without waiting for
     * that thread. Code 5 sent to the event handler matches what getCurrentIpCallState returns for
     * an active call.
     */
    public void answerCall(String callerInfo) {
        try {
            new Thread() {
                public void run() {
                    try {
                        IpCallEngine().answercall();
                    } catch(Exception ex) {ex.printStackTrace();}
                }
            }.start();
            if (Receiver.ccCall != null) {
                Receiver.ccCall.setState(Call.State.ACTIVE);
                // base records the answer time on the elapsed-realtime clock, which keeps counting
                // through deep sleep, as the call's starting point.
                Receiver.ccCall.base = SystemClock.elapsedRealtime();
            }
            Utils.sipInCallNotification(callerInfo);
            IEventsHandlerCall.getEventHandlerInstance().IpCallStateChanged(callerInfo,5,"IPCALL");
        } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Removes the call-waiting notification and answers the second call on a background thread.
     * Errors on that thread are only printed.
     */
    public void answerCallOverExisting(String callerInfo) {
        try {
            new Thread() {
                public void run() {
                    try {
                        Utils.removeSipCallOverExistingNotification();
                        IpCallEngine().answercalloverexisting();
                    } catch(Exception ex) {ex.printStackTrace();}
                }
            }.start();
        }catch(Exception ex) {ex.printStackTrace();}
    }

    /**
     * Works only outside a conference. It sets the conference state from type, then sends "*" and
     * "4" through info, each with the value 5. The target number follows one character at a time,
     * each with the value 25. For example, number "12" sends '*','4','1','2'.
     */
    public void transferCall(String number, int type)
    {
        if(confCallStatus==0)//not in conference, proceed
        {
            if(type==4)
                confCallStatus=8;
            else
                confCallStatus=9;
            // charAt takes each of the two characters of "*4" in turn.
            IpCallEngine().info("*4".charAt(0), 5);
            IpCallEngine().info("*4".charAt(1), 5);
            // No check that each character is a digit, so every character of number is sent as
            // given.
            for(int i=0;i< number.length();i++)
                IpCallEngine().info(number.charAt(i), 25);
        }

    }

    /**
     * Sends '0' with the value 250 and marks the conference as state 3.
     */
    public void completeThreeWayConf() {
        IpCallEngine().info("0".charAt(0), 250);
        confCallStatus=3;
    }

    /**
     * Clears the ringing and waiting-call state before refusing, then calls initiateMedia so the
     * call already in progress keeps its media.
     */
    public void rejectCallOverExisting()
    {
        Receiver.stopRingtone();
        Receiver.state_incoming_while_on_call=0;
        Receiver.caller_incoming_while_on_call=null;
        IpCallEngine().refusecall();
        Receiver.msg_incoming_while_on_call = null;
        IpCallEngine().initiateMedia();
        Utils.removeSipCallOverExistingNotification();
    }

    public boolean startCallRecording()
    {
        // callBeingRecorded mirrors the engine's answer, so a failed start also clears the flag.
        boolean output=IpCallEngine().startRecording();
        callBeingRecorded=output;
        return output;
    }

    public boolean stopCallRecording()
    {
        // The flag is cleared only when the engine reports that stopping worked.
        boolean output=IpCallEngine().stopRecording();
        if(output) callBeingRecorded=false;
        return output;
    }

    /**
     * In state 9, set by transferCall for any type other than 4, only "#" is sent and the main
     * call stays up. Otherwise the call is disconnected locally, rejectcall runs on a background
     * thread, and code 9 is sent to the event handler. Either way the conference state returns to
     * 0.
     */
    public void hangupCall() {
        try
        {
            if(confCallStatus==9)
            {
                //hangup the local one
                IpCallEngine().info("#".charAt(0), 5);
            }
            else
            {
                // Only a known ccCall gets its ringtone and waiting-call state cleared.
                if (Receiver.ccCall!=null) {
                    Receiver.stopRingtone();
                    Receiver.ccCall.setState(Call.State.DISCONNECTED);
                    Receiver.state_incoming_while_on_call=0;
                    Receiver.caller_incoming_while_on_call=null;
                }
                new Thread() {
                    public void run() {
                        try {
                            IpCallEngine().rejectcall();
                        } catch(Exception ex) {ex.printStackTrace();}
                    }
                }.start();
                Utils.removeSipNotification();
                // The state-change event is sent straight away, before the background rejectcall
                // finishes.
                IEventsHandlerCall.getEventHandlerInstance().IpCallStateChanged(null,9,"IPCALL");
            }
            confCallStatus=0;
        }
        catch(Exception ex) {ex.printStackTrace();}
    }

    /**
     * Connects with debug mode off and records the current time under the preference key "ipchk"
     * only when registration succeeded.
     */
    public void instantiateSIP() {
        try
        {
            Receiver.inDebugMode=false;
            if(connectToCallServer()) {
                SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                SharedPreferences.Editor editor= prefs.edit();
                editor.putLong("ipchk", System.currentTimeMillis());
                editor.apply();
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places a call. If the engine refuses, it halts the engine, reconnects, and when secondChance
     * is true retries once after 4000 ms with secondChance false, which caps attempts at two.
     * After the second failure a toast explains whether registration was missing.
     */
    public void MakeIpCall(final String userName, boolean secondChance) {
        try {
            // The result is discarded.
            IpCallEngine().isRegistered();
            boolean success=IpCallEngine().call(userName,true);
            if(success)
            {
                MyContact contact=getContact(userName);
                // Falls back to the raw user name when the contact is unknown.
                String name=contact!=null?contact.displayName:userName;
                Receiver.currCallerName = name;
                isInitiatedByMe = true;
                currCallInfo.userName = userName;
                currCallInfo.callTime = Utils.getCurrentDateTime();
                currCallInfo.callType = CallLogRowItem.OUTGOING_TYPE;
                Utils.sipCallingNotification(userName,"Calling .."+name);
            }
            else
            {
                IpCallEngine().halt();
                instantiateSIP();
                if(secondChance)
                {
                    // Create a new HandlerThread and Handler for it
                    final HandlerThread hndThProcess = new HandlerThread("ProcessRetryCall", Process.THREAD_PRIORITY_FOREGROUND);
                    hndThProcess.start();
                    new Handler(hndThProcess.getLooper()).postDelayed(new Runnable() {
                        public void run() {
                            try
                            {
                                MakeIpCall(userName, false);
                                hndThProcess.quitSafely();
                            }
                            catch(Exception ex) { }
                        }
                    }, 4000);
                }
                else
                {
                    // The toast text depends on whether the engine is registered by now.
                    if(!IpCallEngine().isRegistered())
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not place call, not registered");
                    else
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Could not place call, unknown reason");
                }
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Asks the engine for MODE_IN_CALL when the current speaker mode is MODE_NORMAL, and for
     * MODE_NORMAL otherwise. speakerMode is then set from the mode read after the call: true when
     * it is MODE_NORMAL.
     */
    public void toggleSpeaker()
    {
        try
        {
            IpCallEngine().speaker(RtpStreamReceiver.speakermode == AudioManager.MODE_NORMAL?AudioManager.MODE_IN_CALL:AudioManager.MODE_NORMAL);
            if(RtpStreamReceiver.speakermode == AudioManager.MODE_NORMAL) speakerMode=true;
            else speakerMode=false;
        }
        catch(Exception ex) { ex.printStackTrace();}
    }

    public void toggleHold() {
        try
        {
            IpCallEngine().togglehold();
        }
        catch(Exception ex) { ex.printStackTrace();}
    }

    public boolean isInCall() {
        // Only call_state 3 counts as being in a call.
        return Receiver.call_state == 3 ? true : false;
    }

    /**
     * isMuted flips only when togglemute returns without throwing. It is a local mirror and is not
     * read back from the engine.
     */
    public void toggleMute() {
        try {
            IpCallEngine().togglemute();
            isMuted=!isMuted;
        } catch(Exception ex) { ex.printStackTrace();}
    }

    /**
     * Maps Receiver.call_state to the codes this class sends to listeners: 1 becomes 3, 2 becomes
     * 1, 3 becomes 5, and any other value becomes 0.
     */
    public int getCurrentIpCallState() {
        int ipCallState=0;
        switch(Receiver.call_state)
        {
            case 1:
                ipCallState=3;
                break;
            case 2:
                ipCallState=1;
                break;
            case 3:
                ipCallState=5;
                break;
        }
        return ipCallState;
    }

    public void setPendingMessages(ConcurrentHashMap<String, PendingMessage> hmPendingMessages) {
        // The previous map is emptied before the field points at the new one.
        if(this.hmPendingMessages!=null) this.hmPendingMessages.clear();
        this.hmPendingMessages = hmPendingMessages;
    }

    private void setCurrContactConvLatestBatch(ArrayList<MyMessage> currContactConvLatestBatch) {
        this.currContactConvLatestBatch = currContactConvLatestBatch;
    }

    public ArrayList<MyMessage> getCurrContactConvLatestBatch() {
        return currContactConvLatestBatch;
    }

    /**
     * Returns null for an id that is not cached. imageCache must already exist.
     */
    public Drawable getBitmap(Long messageID) {
        return imageCache.get(messageID);
    }

    public boolean isChatContact(String userName) {
        boolean success=false;
        MyContact contact=getContact(userName);
        if(contact!=null) success=true;
        return success;
    }

    public boolean isChatRowContact(String userName) {
        boolean success=false;
        RowItem contact=getChatRow(userName);
        if(contact!=null) success=true;
        return success;
    }

    /**
     * Loads contacts from the database on the first lookup, then scans linearly for the first name
     * that matches ignoring case. A null name, a missing contact or any exception gives null.
     */
    public MyContact getContact(String userName) {
        MyContact found = null;
        try {
            if(userName != null) {
                if (contactsInfoMainScreen == null) {
                    getMessageInstance().setContactsInfoMainScreen(DbHelper.getDbHelperInstance().getContacts());
                }
                if (contactsInfoMainScreen != null) {
                    for (MyContact contact : contactsInfoMainScreen) {
                        if (contact.userName.equalsIgnoreCase(userName)) {
                            found = contact;
                            break;
                        }
                    }
                }
            }
        } catch(Exception ex) {}
        return found;
    }

    /**
     * The input has only whitespace removed, while stored phones are reduced to digits with
     * leading zeros dropped. Matching is a substring test either way, so "+91 9876543210" matches
     * a stored "0 98765-43210". A stored phone with no digits reduces to an empty string and is
     * skipped. The first match in list order wins.
     */
    public MyContact getContactFromPhoneNumber(String phoneNumber) {
        MyContact found = null;
        try {
            if(phoneNumber != null) {
                if (contactsInfoMainScreen != null) {
                    String formattedPhone=phoneNumber.replaceAll("\\s", "");
                    for (MyContact contact : contactsInfoMainScreen) {
                        if(contact.phone!=null) {
                            String contactFormattedPhnumber = contact.phone.replaceAll("[^\\d]", "").replaceAll("^[0]+", "");
                            if (!contactFormattedPhnumber.isEmpty() && (contactFormattedPhnumber.contains(formattedPhone) || formattedPhone.contains(contactFormattedPhnumber))) {
                                found = contact;
                                break;
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {ex.printStackTrace();}
        return found;
    }

    /**
     * Precondition: userName must resolve through getContact, because the contact's fields are
     * read without a null check. The method does not look for an existing row, so callers check
     * getChatRow first to avoid duplicate rows.
     */
    public RowItem addChatRow(String userName,Long msgID,int contentType, String msgText,Date dt,int msgDirection, int pingStatus) {
        MyContact contact = getMessageInstance().getContact(userName);
        RowItem newContact = new RowItem();
        newContact.user_name = userName;
        newContact.member_name = contact.displayName;
        newContact.isLocked = contact.gdLockActive;
        newContact.profile_pic = contact.profile_pic;
        newContact.setFullID(contact.jFullID);
        // Preview text is derived from the content type, so an image row reads "Image" instead of
        // its file path.
        newContact.setLastMsg(getLastMsgText(contentType,msgText,msgDirection));
        newContact.setMessageID(msgID);
        newContact.setMsgDirection(msgDirection);
        newContact.setLastMsgDate(dt);
        newContact.setPingStatus(pingStatus);
        newContact.setBoldDisplay(false);
        if(chatInfoMainScreen==null) chatInfoMainScreen = new ArrayList<RowItem>();
        chatInfoMainScreen.add(newContact);
        return newContact;
    }

    /**
     * Returns the first row whose user_name matches ignoring case. A null userName matches nothing
     * and yields null.
     */
    public RowItem getChatRow(String userName) {
        RowItem match = null;
        if(chatInfoMainScreen!=null) {
            for (RowItem custRow : chatInfoMainScreen) {
                if (custRow.user_name.equalsIgnoreCase(userName)) {
                    match = custRow;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Rebuilds the cache from scratch for the current batch, keeping only image messages with a
     * body. mustExist is true, so unreadable files get the placeholder image. A null batch throws
     * inside the try, which leaves the cache empty.
     */
    public void setCurrConvImageCache() {
        if(imageCache==null) {
            imageCache = new HashMap<>();
        } else
            imageCache.clear();
        try {
            for (MyMessage msg : currContactConvLatestBatch) {
                if (msg.getMsgType() == MyMessage.MSG_TYPE_IMAGE && msg.getMessageBody() != null) {
                    addImageToCache(msg, true);
                }
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Like setCurrConvImageCache, but an image already decoded on the message is reused, and only
     * messages without one are decoded from their path.
     */
    public void setCurrConvImageCachefromTb() {
        if(imageCache==null) {
            imageCache= new HashMap<>();
        } else
            imageCache.clear();
        try {
            for (MyMessage msg : currContactConvLatestBatch) {
                if (msg.getMsgType() == MyMessage.MSG_TYPE_IMAGE) {
                    if(msg.image!=null)
                        addImageToCacheFromTb(msg.getMessageID(),msg.image);
                    else
                    {
                        if(msg.getMessageBody()!=null) addImageToCache(msg, true);
                    }
                }
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Caches one message's image under its id. A non-null msg.image is reused as is. Otherwise the
     * stored path is decoded at full size, because processBitmap receives thumbNail false.
     */
    public void addImageToCache(MyMessage msg, boolean mustExist) {
        if(imageCache==null) {
            imageCache = new HashMap<>();
        }
        String newImgPath=msg.messageBody;
        // For messages with a nonzero direction, the body holds extra parts after ":::". For
        // example, "/x/a.jpg:::meta" yields the path "/x/a.jpg".
        if(msg.msgdirection!=0) newImgPath=newImgPath.split(":::")[0];
        BitmapDrawable newImage=null;
        if(msg.image!=null)
            newImage = (BitmapDrawable) msg.image;
        else
            newImage = processBitmap(newImgPath,false, mustExist);
        if(newImage != null)
            imageCache.put(msg.messageID, newImage);
    }

    private void addImageToCacheFromTb(Long messageID,Drawable image) {
        if(imageCache==null) {
            imageCache= new HashMap<>();
        }
        if(image != null)
            imageCache.put(messageID, image);
    }

    public void clearImageCache() {
        if(this.imageCache!=null) this.imageCache.clear();
    }

    /**
     * Decodes a thumbnail bounded by ShowImage.IMG_MAX_HEIGHT and IMG_MAX_WIDTH, and caches it
     * only when asked. Caching writes straight into imageCache without creating the map first.
     */
    public BitmapDrawable getNewImage(Long messageID, String path, boolean cacheIt, boolean mustExist) {
        BitmapDrawable newImage = processBitmap(path,true, mustExist);
        if(newImage!=null && cacheIt) imageCache.put(messageID, newImage);
        return newImage;
    }

    /**
     * With thumbNail set, the path is parsed as a Uri and scaled by Utils.getBitmapAPI29.
     * Otherwise the file is decoded at full size. When decoding gives nothing and mustExist is
     * true, the bundled not-found image is used. Any exception returns null.
     */
    private BitmapDrawable processBitmap(String imgPath,boolean thumbNail, boolean mustExist) {
        BitmapDrawable newImage=null;
        try {
            Bitmap newBitmap = null;
            if(Utils.fileExists(imgPath)) {
                if (thumbNail)
                    newBitmap = Utils.getBitmapAPI29(Uri.parse(imgPath), ShowImage.IMG_MAX_HEIGHT, ShowImage.IMG_MAX_WIDTH);
                else
                    newBitmap = BitmapFactory.decodeFile(imgPath);
            }
            if(newBitmap==null && mustExist)
                newBitmap = BitmapFactory.decodeResource(XMPPConnHelper.getXmppConnInstance().appContext.getResources(), R.drawable.img_not_found_v2);
            if (newBitmap != null) {
                // Honeycomb and later get a plain BitmapDrawable. Older releases get the recycling
                // wrapper.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    newImage = new BitmapDrawable(XMPPConnHelper.getXmppConnInstance().appContext.getResources(), newBitmap);
                else
                    newImage = new RecyclingBitmapDrawable(XMPPConnHelper.getXmppConnInstance().appContext.getResources(), newBitmap);
            }
        } catch(Exception ex) { }
        return newImage;
    }

    /**
     * Clears the bold flag and unread count on the first row that matches the name ignoring case.
     * Rows for other users are untouched.
     */
    public void setChatRowTextAsNormal(String userName) {
        try {
            if(chatInfoMainScreen!=null) {
                for (RowItem custRow : chatInfoMainScreen) {
                    if (custRow.user_name.equalsIgnoreCase(userName)) {
                        custRow.setBoldDisplay(false);
                        custRow.setUnreadMsgCount(0);
                        break;
                    }
                }
            }
        } catch(Exception ex) { }
    }

    /**
     * Moves the first matching row's delivery status forward, and only when the row still shows
     * that same message id and direction. A lower status never replaces a higher one: a row at 3
     * receiving 2 stays at 3.
     */
    public void setChatRowStatus(String userName, long msgID, int dirn, int pingStatus) {
        try {
            if(chatInfoMainScreen!=null) {
                String details="UserName:"+userName+"\nMsgID:"+msgID+"\nmsgDirection:"+dirn+"\npingStatus:"+pingStatus+"\n";
                for (RowItem custRow : chatInfoMainScreen) {
                    details+="ChatRow:"+userName+":"+custRow.user_name+"\n"+msgID+":"+custRow.getMessageID()+"\n"+dirn+":"+custRow.getMsgDirection()+"\n";
                    if (custRow.user_name.equalsIgnoreCase(userName)) {
                        if(custRow.getMessageID()==msgID && custRow.getMsgDirection() == dirn) {
                            details+="Matched:"+custRow.getPingStatus()+":"+pingStatus;
                            if(custRow.getPingStatus() < pingStatus)
                                custRow.setPingStatus(pingStatus);
                        }
                        // The loop stops at the first row for this user, whether or not the
                        // message id matched, so only one row per user is considered.
                        break;
                    }
                }
            }
        } catch(Exception ex) { }
    }

    /**
     * Public entry to genKey for callers that have the id, name and type but no MyMessage.
     */
    public String getHashMapKey(Long messageId, String receiverName, int messageType) {
        return genKey(messageId,receiverName,messageType);
    }

    /**
     * Status-type messages refer to someone else's message, so their key uses msgIdFromOrigin, the
     * id the message refers to. All other types use their own local id.
     */
    public String getHashMapKey(MyMessage msg) {
        Long messageId;
        switch(msg.msgType)
        {
            case MyMessage.MSG_TYPE_STATUS_DELIVERED:
            case MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:
            case MyMessage.MSG_TYPE_STATUS_READ:
            case MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD:
            case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS_RECD:
            case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED_RECD:
            case MyMessage.MSG_TYPE_PRIVACY_CHANGED_RECD:
            case MyMessage.MSG_TYPE_IS_PHONE_CONTACT_RECD:
                messageId = msg.msgIdFromOrigin;
                break;
            default:
                messageId =msg.getMessageID();
                break;
        }
        return genKey(messageId,msg.messageUserName,msg.msgType);
    }

    /**
     * Builds the pending-map key. Acknowledgment types append their own type, for example id 42,
     * user "bob" and type T give "42bob" followed by T. The recall family shares the
     * recall-request suffix, so a recall request, success and failure for one message occupy a
     * single key. Anything else is id plus name, "42bob". A null id becomes the text "null".
     */
    private String genKey(Long messageId,String receiverName,int messageType) {
        switch(messageType) {
            case MyMessage.MSG_TYPE_USER_STATUS_REQ:// only the latest request per user is kept
                return receiverName + String.valueOf(MyMessage.MSG_TYPE_USER_STATUS_REQ);
            case MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:
            case MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD:
                return messageId + receiverName + messageType;
            case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
            case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
            case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS_RECD:
            case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED:
            case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED_RECD:
                return messageId + receiverName + String.valueOf(MyMessage.MSG_TYPE_STATUS_RECALL_REQ);
            default:
                return messageId + receiverName;
        }
    }

    /**
     * Adds a contact only when getContact finds no match ignoring case. The contact is marked
     * active and inserted into the database. The in-memory list gets it only when the insert
     * returned a positive row id and the list is already loaded.
     */
    public boolean addContact(MyContact newContact) {
        boolean success = false;
        try {
            MyContact contact = getContact(newContact.userName);
            if (contact == null) {
                newContact.isActive=1;
                long insdRowID = DbHelper.getDbHelperInstance().insertDataInUserContacts(newContact);
                if (insdRowID > 0)
                    success = true;
                if (contactsInfoMainScreen != null && success)
                    contactsInfoMainScreen.add(newContact);
                // Groups (contactType 2) are recorded in the profile's group list whether or not
                // the insert succeeded.
                if(newContact.contactType==2)
                    myProfile.addMyGroup(newContact.userName);
            }
        } catch (Exception ex) {}
        return success;
    }

    /**
     * Looks the name up in the global directory and adds the first result. Any type other than 2
     * is forced to 1. Returns true whenever a result was found, even if addContact then declined
     * it as a duplicate or the insert failed.
     */
    public boolean addUnknownContact(String contactUserName) {
        boolean success = false;
        try {
            ArrayList<MyContact> contacts = Utils.searchGlobalContacts("Username",contactUserName,"",false);
            if(contacts!=null && contacts.size()>0) {
                MyContact contact = contacts.get(0);
                if(contact.contactType!=2)
                    contact.contactType=1;
                addContact(contact);
                success=true;
            }
        } catch(Exception ex) {}
        return success;
    }

    /**
     * Clears lastSeenTime on the first contact matching ignoring case. It requires
     * contactsInfoMainScreen to be loaded, since a null list throws here.
     */
    public boolean resetContact(String userName) {
        boolean success = false;
        for(MyContact contact:contactsInfoMainScreen) {
            if(contact.userName.equalsIgnoreCase(userName)) {
                contact.lastSeenTime=null;
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * Writes the database first and changes isActive in memory only when at least one row was
     * updated, so memory never runs ahead of storage.
     */
    public boolean updateGroupStatus(String userName, int status) {
        boolean success = false;
        int updatedRowCount = 0;
        for(MyContact contact:contactsInfoMainScreen) {
            if(contact.userName.equalsIgnoreCase(userName)) {
                updatedRowCount = DbHelper.getDbHelperInstance().updateGroupStatus(userName,status);
                if(updatedRowCount>0) {
                    contact.isActive=status;
                    success = true;
                }
                break;
            }
        }
        return success;
    }

    /**
     * True only when the entered PIN is positive and equals the stored one. Both start at 0, so
     * the result is false until a PIN has been entered.
     */
    public boolean isGdLockPinSet()
    {
        return getMessageInstance().userEnteredGdLock>0 && getMessageInstance().userEnteredGdLock==getMessageInstance().gdLock?true:false;
    }

    /**
     * Accepts only a non-empty, all-digit string, compared as a number: with a stored 1234, the
     * input "01234" matches. Input too long for an int throws NumberFormatException, which is
     * caught and gives false. A null input throws and is also caught.
     */
    public boolean checkIfPinMatches(String gdLockText) {
        boolean pinMatches=false;
        try
        {
            if(gdLockText.trim().length()>0 && TextUtils.isDigitsOnly(gdLockText))
            {
                int newGdLock = Integer.valueOf(gdLockText);
                // The stored PIN is read from the database only while the cached value is 0.
                if(getMessageInstance().gdLock==0) getMessageInstance().gdLock=DbHelper.getDbHelperInstance().getGdLock();
                if(getMessageInstance().gdLock==newGdLock) pinMatches=true;
            }
        }
        catch(Exception ex)
        { ex.printStackTrace(); }
        return pinMatches;
    }

    /**
     * Writes the lock flag to the database first. On success it updates both the contact and its
     * chat row, so the lock placeholder in getContacts follows at once.
     */
    public boolean updateDgLock(String userName, boolean gdLock) {
        boolean success = false;
        int updatedRowCount = 0;
        for(MyContact contact:contactsInfoMainScreen) {
            if(contact.userName.equalsIgnoreCase(userName)) {
                updatedRowCount = DbHelper.getDbHelperInstance().updateContactDgLock(userName,gdLock);
                if(updatedRowCount>0) {
                    contact.gdLockActive=gdLock;
                    RowItem chatRow=getChatRow(contact.userName);
                    if(chatRow!=null) chatRow.isLocked=gdLock;
                    success = true;
                }
                break;
            }
        }
        return success;
    }

    /**
     * Deletes from the database first and touches the list only after success. If the contact is
     * not in the loaded list, the database result true is returned unchanged.
     */
    public boolean deleteContact(String userName) {
        boolean success = DbHelper.getDbHelperInstance().deleteContact(userName);
        if(success) {
            for(MyContact contact:contactsInfoMainScreen) {
                if(contact.userName.equalsIgnoreCase(userName)) {
                    success = contactsInfoMainScreen.remove(contact);
                    break;
                }
            }
        }
        return success;
    }

    public void getCurrentConversation(String userName) {
        // Clearing first means a failure in the database read leaves null rather than the previous
        // contact's messages.
        getMessageInstance().setCurrContactConvLatestBatch(null);
        getMessageInstance().setCurrContactConvLatestBatch(DbHelper.getDbHelperInstance().getCurrContactConv(userName, MyMessage.FETCH_ONLY_LATEST_BATCH,0,0L));
    }

    /**
     * With setDataFromTb set, queued receipts are first reloaded from the database into
     * hmPendingMessages. The map is then filtered by pendingMsgType into a new map. The returned
     * map holds the same PendingMessage objects, so marking one processed here also marks it in
     * hmPendingMessages. Only NumberFormatException is caught, and other exceptions reach the
     * caller.
     */
    public ConcurrentHashMap<String, PendingMessage> getPendingMessages(int pendingMsgType,boolean setDataFromTb) {
        ConcurrentHashMap<String, PendingMessage> hmPendingMsgs = new ConcurrentHashMap<String, PendingMessage>();
        try {
            PendingMessage newPendingMsg;
            // Comma-joined list of receivers that already had a content message picked in this
            // pass. It is matched with indexOf on comma-bounded names, so only whole names
            // match.
            StringBuilder sendersNotToCons=new StringBuilder();
            if(setDataFromTb) {
                if(hmPendingMessages==null) hmPendingMessages=new ConcurrentHashMap<>();
                List<String[]> pendingDataFromTb = DbHelper.getDbHelperInstance().getPendingActionsToSend();
                MyMessage newMsg;
                int count = pendingDataFromTb.size();
                String[] reportInfo;
                for (int i = 0; i < count; i++) {
                    reportInfo = pendingDataFromTb.get(i);
                    // Each database row is {messageID, userName, type}. The type is used both as
                    // the message type and as the ping status. Rows already queued with the same
                    // type are skipped.
                    if (!receiptExists(reportInfo[1],Long.valueOf(reportInfo[0]),Integer.valueOf(reportInfo[2]))) {
                        newPendingMsg = new PendingMessage();
                        // The full id is formed by appending a fixed domain suffix to the user
                        // name.
                        newMsg = new MyMessage(Long.valueOf(reportInfo[0]), reportInfo[1], reportInfo[1] + "@of.chat.example", -1, null, null, Integer.valueOf(reportInfo[2]), null, null, null, null, Long.valueOf(reportInfo[0]), -1L, null, null, null, -1, null, 1, null, false, Integer.valueOf(reportInfo[2]), false, false);
                        newPendingMsg.setMessage(newMsg);
                        newPendingMsg.setContactType(1);
                        newPendingMsg.setPingStatus(Integer.valueOf(reportInfo[2]));
                        // The key is the message id followed by the user name, the form genKey's
                        // default branch produces.
                        hmPendingMessages.put(newMsg.messageID + newMsg.messageUserName, newPendingMsg);
                    }
                }
            }

            if (hmPendingMessages == null) {
                return hmPendingMsgs;
            } else {
                MyMessage msg;
                String msderName;
                MyContact contact;
                for (Map.Entry<String, PendingMessage> pendingMsgEntry : hmPendingMessages.entrySet()) {
                    newPendingMsg = pendingMsgEntry.getValue();
                    // Entries already marked processed are skipped in every mode.
                    if (newPendingMsg.isProcessed()) continue;
                    msg = newPendingMsg.getMessage();
                    msderName=msg.getMessageUserName();
                    switch (pendingMsgType) {
                        // Keeps everything except user content types, leaving receipts, status and
                        // control messages.
                        case MyMessage.PENDING_ALL_RECEIPTS: {
                            switch (msg.getMsgType()) {
                                case MyMessage.MSG_TYPE_TEXT:
                                case MyMessage.MSG_TYPE_IMAGE:
                                case MyMessage.MSG_TYPE_VIDEO:
                                case MyMessage.MSG_TYPE_FILE:
                                case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
                                case MyMessage.MSG_TYPE_GRP_CREATED:
                                case MyMessage.MSG_TYPE_USR_ADDED:
                                case MyMessage.MSG_TYPE_POLL_NEW:
                                case MyMessage.MSG_TYPE_REMINDER:
                                case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                                case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
                                case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
                                case MyMessage.MSG_TYPE_TEXT_REPLY:
                                case MyMessage.MSG_TYPE_IMAGE_REPLY:
                                case MyMessage.MSG_TYPE_VIDEO_REPLY:
                                case MyMessage.MSG_TYPE_FILE_REPLY:
                                case MyMessage.MSG_TYPE_STICKER:
                                case MyMessage.MSG_TYPE_ROUTE:
                                case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                                case MyMessage.MSG_TYPE_ADMIN_ADDED:
                                case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                                case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                                case MyMessage.MSG_TYPE_CONF_INVITE:
                                    break;
                                default:
                                    hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                    break;
                            }
                        }
                        break;
                        // Keeps only delivered and read notices still to be sent.
                        case MyMessage.PENDING_DELIVERY_READ_RECEIPTS: {
                            switch (msg.getMsgType()) {
                                case MyMessage.MSG_TYPE_STATUS_DELIVERED:
                                case MyMessage.MSG_TYPE_STATUS_READ:
                                    hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                    break;
                            }
                        }
                        break;
                        // Media goes only while it is still in the outbox and not uploading.
                        // Recall requests and order-locked messages always go. Content types are
                        // limited to one per one-to-one recipient in each pass.
                        case MyMessage.PENDING_OUTBOX: {
                            switch (msg.getMsgType()) {
                                case MyMessage.MSG_TYPE_IMAGE:
                                case MyMessage.MSG_TYPE_VIDEO:
                                case MyMessage.MSG_TYPE_FILE:
                                    if (msg.getPingStatus() == MyMessage.MSG_TYPE_STATUS_OUTBOX && !getMessageInstance().isUploadInProgress(msg.getMessageID()))
                                        hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                    break;
                                case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED:
                                    hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                    break;
                                case MyMessage.MSG_TYPE_TEXT:
                                case MyMessage.MSG_TYPE_GRP_CREATED:
                                case MyMessage.MSG_TYPE_USR_ADDED:
                                case MyMessage.MSG_TYPE_POLL_NEW:
                                case MyMessage.MSG_TYPE_REMINDER:
                                case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                                case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
                                case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
                                case MyMessage.MSG_TYPE_TEXT_REPLY:
                                case MyMessage.MSG_TYPE_IMAGE_REPLY:
                                case MyMessage.MSG_TYPE_VIDEO_REPLY:
                                case MyMessage.MSG_TYPE_FILE_REPLY:
                                case MyMessage.MSG_TYPE_STICKER:
                                case MyMessage.MSG_TYPE_ROUTE:
                                case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                                case MyMessage.MSG_TYPE_ADMIN_ADDED:
                                case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                                case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                                case MyMessage.MSG_TYPE_CONF_INVITE:
                                    // The contact lookup tells groups (type 2) apart, since groups
                                    // are exempt from the one-per-recipient limit.
                                    contact = getMessageInstance().getContact(msderName);
                                    if (("," + sendersNotToCons).indexOf("," + msderName + ",") >= 0 && !(contact != null && contact.contactType == 2)) {// Only the first message to a sender is taken
                                        break;
                                    }
                                    // Picked when still in the outbox or when isValidCycle says a
                                    // retry is due for its skip count and age. An entry with a
                                    // null body is marked processed instead, so
                                    // clearProcessedMessages later drops it.
                                    if (newPendingMsg.getPingStatus() == MyMessage.MSG_TYPE_STATUS_OUTBOX ||
                                            isValidCycle(newPendingMsg.getMessage().getMsgType(), newPendingMsg.getSkipCounter(),newPendingMsg.getMessage().getMessageDateTime())) {
                                        if (newPendingMsg.getMessage().getMessageBody() != null)
                                            hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                        else
                                            newPendingMsg.setProcessed(true);
                                    }
                                    // The recipient is recorded after the first content message is
                                    // examined, whether or not it was picked. For example, once
                                    // "bob," is present, the test ",bob," blocks bob's later
                                    // messages this pass but not "bobby".
                                    sendersNotToCons.append(msderName+",");
                                    break;
                            }
                        }
                        break;
                        // Timing is decided by canAddPendingMsg. Order-related types skip the
                        // per-recipient test but still record the recipient. The default branch
                        // adds every other type only for PENDING_ALL, which is what keeps receipts
                        // out of PENDING_ALL_EXCEPT_RECEIPTS.
                        case MyMessage.PENDING_ALL:
                        case MyMessage.PENDING_ALL_EXCEPT_RECEIPTS: {
                            switch (msg.getMsgType()) {
                                case MyMessage.MSG_TYPE_IMAGE:
                                case MyMessage.MSG_TYPE_VIDEO:
                                case MyMessage.MSG_TYPE_FILE:
                                case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED:
                                    if (canAddPendingMsg(newPendingMsg))
                                        hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                    break;
                                case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                                    if (canAddPendingMsg(newPendingMsg)) {
                                        hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                        // Recording the recipient here holds back a text message
                                        // to the same one-to-one contact later in this pass.
                                        sendersNotToCons.append(msderName+",");
                                    } else if (newPendingMsg.getMessage().getMessageBody() == null)
                                        newPendingMsg.setProcessed(true);
                                    break;
                                case MyMessage.MSG_TYPE_TEXT:
                                case MyMessage.MSG_TYPE_GRP_CREATED:
                                case MyMessage.MSG_TYPE_USR_ADDED:
                                case MyMessage.MSG_TYPE_POLL_NEW:
                                case MyMessage.MSG_TYPE_REMINDER:
                                case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                                case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
                                case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
                                case MyMessage.MSG_TYPE_TEXT_REPLY:
                                case MyMessage.MSG_TYPE_IMAGE_REPLY:
                                case MyMessage.MSG_TYPE_VIDEO_REPLY:
                                case MyMessage.MSG_TYPE_FILE_REPLY:
                                case MyMessage.MSG_TYPE_STICKER:
                                case MyMessage.MSG_TYPE_ROUTE:
                                case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                                case MyMessage.MSG_TYPE_ADMIN_ADDED:
                                case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                                case MyMessage.MSG_TYPE_CONF_INVITE:
                                    contact = getMessageInstance().getContact(msderName);
                                    if (("," + sendersNotToCons).indexOf("," + msderName + ",") >= 0 && !(contact != null && contact.contactType == 2)) {// Only the first message to a sender is taken
                                        break;
                                    }
                                    if (canAddPendingMsg(newPendingMsg)) {
                                        hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                        sendersNotToCons.append(msderName+",");
                                    } else if (newPendingMsg.getMessage().getMessageBody() == null)
                                        newPendingMsg.setProcessed(true);
                                    break;
                                default:
                                    if (pendingMsgType != MyMessage.PENDING_ALL_EXCEPT_RECEIPTS)
                                        hmPendingMsgs.put(pendingMsgEntry.getKey(), pendingMsgEntry.getValue());
                                    break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        catch(NumberFormatException ex) {
            ex.printStackTrace();
        }
        return hmPendingMsgs;
    }

    /**
     * Per-recipient selection. The user name is matched ignoring case, and result keys are
     * recomputed with getHashMapKey rather than copied from the map. The contact is looked up
     * once; if it is unknown, reaching a content type throws, and the catch returns what was
     * collected so far.
     */
    public ConcurrentHashMap<String, PendingMessage> getPendingMessages(String receiverName, int requestFor) {
        ConcurrentHashMap<String, PendingMessage> hmPendingMsgs = new ConcurrentHashMap<String, PendingMessage>();
        if (hmPendingMessages == null) {
            return hmPendingMsgs;
        }
        try {
            PendingMessage newPendingMsg;
            MyMessage msg;
            MyContact contact = getContact(receiverName);
            for (Map.Entry<String, PendingMessage> pendingMsgEntry:hmPendingMessages.entrySet()) {
                newPendingMsg = pendingMsgEntry.getValue();
                if (receiverName.equalsIgnoreCase(newPendingMsg.getMessage().getMessageUserName())) {
                    if(newPendingMsg.isProcessed()) continue;
                    msg = newPendingMsg.getMessage();
                    switch (requestFor) {
                        // Same exclusion as the all-recipients version: content types are dropped
                        // and the rest kept.
                        case MyMessage.PENDING_ALL_RECEIPTS: {
                            switch (msg.getMsgType()) {
                                case MyMessage.MSG_TYPE_TEXT:
                                case MyMessage.MSG_TYPE_IMAGE:
                                case MyMessage.MSG_TYPE_VIDEO:
                                case MyMessage.MSG_TYPE_FILE:
                                case MyMessage.MSG_TYPE_GRP_CREATED:
                                case MyMessage.MSG_TYPE_USR_ADDED:
                                case MyMessage.MSG_TYPE_POLL_NEW:
                                case MyMessage.MSG_TYPE_REMINDER:
                                case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                                case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
                                case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
                                case MyMessage.MSG_TYPE_TEXT_REPLY:
                                case MyMessage.MSG_TYPE_IMAGE_REPLY:
                                case MyMessage.MSG_TYPE_VIDEO_REPLY:
                                case MyMessage.MSG_TYPE_FILE_REPLY:
                                case MyMessage.MSG_TYPE_STICKER:
                                case MyMessage.MSG_TYPE_ROUTE:
                                case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                                case MyMessage.MSG_TYPE_ADMIN_ADDED:
                                case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                                case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                                case MyMessage.MSG_TYPE_CONF_INVITE:
                                    break;
                                default:
                                    hmPendingMsgs.put(getHashMapKey(msg), newPendingMsg);
                                    break;
                            }
                        }
                        break;
                        case MyMessage.PENDING_DELIVERY_READ_RECEIPTS: {
                            switch (msg.getMsgType()) {
                                case MyMessage.MSG_TYPE_STATUS_DELIVERED:
                                case MyMessage.MSG_TYPE_STATUS_READ:
                                    hmPendingMsgs.put(getHashMapKey(msg), newPendingMsg);
                                    break;
                            }
                        }
                        break;
                        case MyMessage.PENDING_ALL:
                        // Unlike the other overload there is no per-recipient limit and no timing
                        // gate. Media waits only for uploads in progress, and group change notices
                        // always go.
                        case MyMessage.PENDING_USER_MSGS: {
                            switch (msg.getMsgType()) {
                                case MyMessage.MSG_TYPE_IMAGE:
                                case MyMessage.MSG_TYPE_VIDEO:
                                case MyMessage.MSG_TYPE_FILE:
                                    if (!getMessageInstance().isUploadInProgress(msg.getMessageID()))
                                        hmPendingMsgs.put(getHashMapKey(msg), newPendingMsg);
                                    break;
                                case MyMessage.MSG_TYPE_USR_LEFT:
                                case MyMessage.MSG_TYPE_GROUPNAME_CHANGED:
                                case MyMessage.MSG_TYPE_USR_REMOVED:
                                case MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED:
                                case MyMessage.MSG_TYPE_POLL_UPDATE:
                                    hmPendingMsgs.put(getHashMapKey(msg), newPendingMsg);
                                    break;
                                case MyMessage.MSG_TYPE_TEXT:
                                case MyMessage.MSG_TYPE_GRP_CREATED:
                                case MyMessage.MSG_TYPE_USR_ADDED:
                                case MyMessage.MSG_TYPE_POLL_NEW:
                                case MyMessage.MSG_TYPE_REMINDER:
                                case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                                case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
                                case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
                                case MyMessage.MSG_TYPE_TEXT_REPLY:
                                case MyMessage.MSG_TYPE_IMAGE_REPLY:
                                case MyMessage.MSG_TYPE_VIDEO_REPLY:
                                case MyMessage.MSG_TYPE_FILE_REPLY:
                                case MyMessage.MSG_TYPE_STICKER:
                                case MyMessage.MSG_TYPE_ROUTE:
                                case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                                case MyMessage.MSG_TYPE_ADMIN_ADDED:
                                case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                                case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                                case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                                case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                                case MyMessage.MSG_TYPE_CONF_INVITE:
                                    // A content message with a body is selected for either contact
                                    // type. Without a body it is marked processed.
                                    if (contact.contactType == 1) {
                                        if (msg.getMessageBody() != null)
                                            hmPendingMsgs.put(getHashMapKey(msg), newPendingMsg);
                                        else
                                            newPendingMsg.setProcessed(true);
                                    } else {
                                        if (msg.getMessageBody() != null)
                                            hmPendingMsgs.put(getHashMapKey(msg), newPendingMsg);
                                        else
                                            newPendingMsg.setProcessed(true);
                                    }
                                    break;
                                default:
                                    // Types not listed above go out only for PENDING_ALL.
                                    if (requestFor == MyMessage.PENDING_ALL)
                                        hmPendingMsgs.put(getHashMapKey(msg), newPendingMsg);
                                    break;
                            }
                        }
                        break;
                    }
                }
            }
        } catch(Exception ex) { }
        return hmPendingMsgs;
    }

    /**
     * Timing gate keyed on age since messageDateTime, with 60,000 ms as the threshold. A null
     * messageDateTime throws to the caller. Types not listed are refused.
     */
    public boolean canAddPendingMsg(PendingMessage newPendingMsg) {
        boolean result=true;
        long messageID = newPendingMsg.getMessage().getMessageID();
        int msgType = newPendingMsg.getMessage().getMsgType();
        String senderName=newPendingMsg.getMessage().messageUserName;
        int pingStatus = newPendingMsg.getPingStatus();
        String msgBody=newPendingMsg.getMessage().getMessageBody();
        long timeElapsed=System.currentTimeMillis()-newPendingMsg.getMessage().messageDateTime.getTime();

        switch (msgType) {
            case MyMessage.MSG_TYPE_IMAGE:
            case MyMessage.MSG_TYPE_VIDEO:
            case MyMessage.MSG_TYPE_FILE:
                // Example: an outbox image 30 s old with no upload running passes. The same image
                // during an upload is held. At 90 s it passes regardless of status.
                if(timeElapsed <= 60000 && (pingStatus != MyMessage.MSG_TYPE_STATUS_OUTBOX || getMessageInstance().isUploadInProgress(messageID))) result=false;
                else result=true;
                break;
            case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
            case MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED:
                // Within the first minute these need outbox status. After that they always pass.
                if(timeElapsed <= 60000 && pingStatus != MyMessage.MSG_TYPE_STATUS_OUTBOX) result=false;
                else result=true;
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                // Age plays no part here: only outbox status lets these through.
                if(pingStatus == MyMessage.MSG_TYPE_STATUS_OUTBOX) result=true;
                else result=false;
                break;
            case MyMessage.MSG_TYPE_TEXT:
            case MyMessage.MSG_TYPE_USR_LEFT:
            case MyMessage.MSG_TYPE_GROUPNAME_CHANGED:
            case MyMessage.MSG_TYPE_GRP_CREATED:
            case MyMessage.MSG_TYPE_USR_ADDED:
            case MyMessage.MSG_TYPE_USR_REMOVED:
            case MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED:
            case MyMessage.MSG_TYPE_POLL_NEW:
            case MyMessage.MSG_TYPE_POLL_UPDATE:
            case MyMessage.MSG_TYPE_REMINDER:
            case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
            case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
            case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
            case MyMessage.MSG_TYPE_TEXT_REPLY:
            case MyMessage.MSG_TYPE_IMAGE_REPLY:
            case MyMessage.MSG_TYPE_VIDEO_REPLY:
            case MyMessage.MSG_TYPE_FILE_REPLY:
            case MyMessage.MSG_TYPE_STICKER:
            case MyMessage.MSG_TYPE_ROUTE:
            case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
            case MyMessage.MSG_TYPE_ADMIN_ADDED:
            case MyMessage.MSG_TYPE_ADMIN_REMOVED:
            case MyMessage.MSG_TYPE_PHARMA_PRESCP:
            case MyMessage.MSG_TYPE_PHARMA_OFFER:
            case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
            case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
            case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
            case MyMessage.MSG_TYPE_CONF_INVITE:
                // Content and group-change types pass when older than a minute or still in the
                // outbox, and only with a non-null body.
                if(timeElapsed > 60000 || pingStatus == MyMessage.MSG_TYPE_STATUS_OUTBOX)
                    if(msgBody!=null)
                        result=true;
                    else
                        result=false;
                else result=false;
                break;
            default:// Do not send other messages
                result=false;
                break;
        }
        return result;
    }

    /**
     * Reply fields are copied only when the message names an original author. Otherwise the
     * attributes carry a null author and defaults.
     */
    public ReplyToMsgAttributes getReplyAttributes(MyMessage msg) {
        String userName;
        ReplyToMsgAttributes ryAttr=new ReplyToMsgAttributes();
        userName=msg.replyToMsgOf;
        ryAttr.userWhoSentMsg=userName;
        if(userName!=null) {
            ryAttr.userSendingResponse=msg.msgRepliedBy;
            ryAttr.replyTextAt=msg.msgRepliedAt;
            ryAttr.typeofMsgRepliedTo=msg.msgTypeOfMsgRepliedTo;
            ryAttr.txtOfMsgRepliedTo=msg.msgRepliedTo;
        }
        return ryAttr;
    }

    /**
     * True when there is no chat row, or when Utils.CompareDates ranks the last message date
     * before the current date.
     */
    public boolean isFirstMsgofDay(String userName) {
        boolean result=true;
        RowItem lastMsg=getChatRow(userName);
        if(lastMsg!=null)
        {
            int diff=Utils.CompareDates(lastMsg.lastMsgDate,new Date());
            if(diff < 0)
                result=true;
            else
                result=false;
        }
        return result;
    }

    /**
     * True once at least 60,000 ms have passed since lastSent. Sent 30 s ago gives false, and sent
     * 61 s ago gives true.
     */
    public boolean isTimeToSendAmOnline(long lastSent)
    {
        boolean result=true;
        long  curr=System.currentTimeMillis();
        if((curr-lastSent)<1000*60*1) result=false;
        return result;
    }

    /**
     * Retry schedule by skip count and age. A null date makes the gap equal to the current epoch
     * time, large enough to pass every age test. Types not listed get false.
     */
    public boolean isValidCycle(int msgType,int count,Date msgOnDt)
    {
        long gap;
        if(msgOnDt==null)
            gap=System.currentTimeMillis();
        else
            gap=System.currentTimeMillis()-msgOnDt.getTime();
        boolean result=false;
        switch(msgType)
        {
            case MyMessage.MSG_TYPE_TEXT:
            case MyMessage.MSG_TYPE_IMAGE:
            case MyMessage.MSG_TYPE_VIDEO:
            case MyMessage.MSG_TYPE_FILE:
            case MyMessage.MSG_TYPE_AM_ONLINE:
            case MyMessage.MSG_TYPE_USR_LEFT:
            case MyMessage.MSG_TYPE_GROUPNAME_CHANGED:
            case MyMessage.MSG_TYPE_USR_REMOVED:
            case MyMessage.MSG_TYPE_PRIVACY_CHANGED:
            case MyMessage.MSG_TYPE_FBTOKEN_CHANGED:
            case MyMessage.MSG_TYPE_IS_PHONE_CONTACT:
            case MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED:
            case MyMessage.MSG_TYPE_POLL_NEW:
            case MyMessage.MSG_TYPE_POLL_UPDATE:
            case MyMessage.MSG_TYPE_REMINDER:
            case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
            case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
            case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
            case MyMessage.MSG_TYPE_TEXT_REPLY:
            case MyMessage.MSG_TYPE_IMAGE_REPLY:
            case MyMessage.MSG_TYPE_VIDEO_REPLY:
            case MyMessage.MSG_TYPE_FILE_REPLY:
            case MyMessage.MSG_TYPE_STICKER:
            case MyMessage.MSG_TYPE_ROUTE:
            case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
            case MyMessage.MSG_TYPE_ADMIN_ADDED:
            case MyMessage.MSG_TYPE_ADMIN_REMOVED:
            case MyMessage.MSG_TYPE_PHARMA_PRESCP:
            case MyMessage.MSG_TYPE_PHARMA_OFFER:
            case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
            case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
            case MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED:
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
            case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
            case MyMessage.MSG_TYPE_CONF_INVITE:
                // Example: a text at count 2 and 3 minutes old gives false, and at 5 minutes gives
                // true. Counts of 4 and above never pass.
                if((count==0) || (count==1 && gap>=1000*30) || (count==2 && gap>=1000*60*4) || (count==3 && gap>=1000*60*8))
                    result=true;
                break;
            case MyMessage.MSG_TYPE_STATUS_DELIVERED:
            case MyMessage.MSG_TYPE_STATUS_READ:
                // Delivered and read notices retry freely for counts 0 to 2, then need 8 and 10
                // minutes, and stop after count 4.
                if((count<=2) || (count==3 && gap>=1000*60*8) || (count==4 && gap>=1000*60*10))
                    result=true;
                break;
            case MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:
            case MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD:
                // Acknowledgments retry at count 0, after 30 s at count 1 and after 4 minutes at
                // count 2. Later counts are refused.
                if((count==0) || (count==1 && gap>=1000*30) || (count==2 && gap>=1000*60*4))
                    result=true;
                break;
            case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS_RECD:
            case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED_RECD:
            case MyMessage.MSG_TYPE_IS_PHONE_CONTACT_RECD:
                // Age is ignored: only counts 0, 1, 4 and 5 pass.
                if(count<2 || count==4 || count==5)
                    result=true;
                break;
            case MyMessage.MSG_TYPE_ONLINE_STATUS_RECD:
                if(count==0 || count==3)
                    result=true;
                break;
        }
        return result;
    }

    /**
     * Type -1 takes genKey's default branch, so only entries stored as id plus name are found. The
     * pending map must exist, or this throws.
     */
    public PendingMessage getPendingMessage(String userName, long messageID)
    {
        String hashKey = getHashMapKey(messageID, userName, -1);
        return hmPendingMessages.get(hashKey);
    }

    /**
     * Sends a fixed greeting text as an ordinary ping, then the phone-contact status for the same
     * user.
     */
    public void sendJustInstalledMsg(MyContact contact)
    {
        sendPing(contact, contact.userName,"Hi, I just installed NuWay",MyMessage.MSG_TYPE_TEXT,false,null,null,-1,-1,null,null,null,-1);
        XMPPConnHelper.getXmppConnInstance().sendIsPhoneContactStatus(contact.userName,-1,true,true,true);
    }

    /**
     * Order: resolve the contact, build an outbox message, store it, refresh the chat row, notify
     * listeners, queue it, then trigger sending. An unknown contact or a failed insert ends the
     * method without queuing anything. Exceptions are swallowed.
     */
    public void sendPing(MyContact contactIn, String userName, String message, int messageType, boolean important, String postedBy, Date postedAt, long replyToMsID, long origPostMsgId, String replyToAuthor, String repliedToText, String repliedAt, int repliedToMsgType) {
        Utils.userPingUnderProcess = true;
        MyContact contact = contactIn!=null?contactIn:getMessageInstance().getContact(userName);
        if (contact == null) {
            return;
        }
        try {
            Date now=Utils.getCurrentDateTime();
            boolean firstMsgOfNewDay=false,interactionFirstTime=true;
            RowItem lastMsg=getMessageInstance().getChatRow(userName);
            if(lastMsg==null)
            {
                firstMsgOfNewDay=true;
                interactionFirstTime=true;
            }
            else
            {
                // A chat row means this is not the first interaction. It is the first message of
                // the day when the last message date ranks before today.
                firstMsgOfNewDay=Utils.CompareDates(lastMsg.lastMsgDate,new Date())<0?true:false;
                interactionFirstTime=false;
            }
            // repliedAt must use the pattern "dd-MMM-yy HH:mm".
            Date repliedAtDate = repliedAt!=null?Utils.StringToDateTime(repliedAt,"dd-MMM-yy HH:mm"):null;

            // The sender name is filled with the user's own name only for groups (type 2). The
            // message starts with outbox status.
            MyMessage newMsg = new MyMessage(-1L, userName, contact.jFullID, 1, message, null, messageType, contact.contactType == 2?getMessageInstance().getMyUserName():null, null, postedBy, postedAt, replyToMsID, origPostMsgId, replyToAuthor, replyToAuthor!=null?getMessageInstance().getMyUserName():null, repliedAtDate, repliedToMsgType, repliedToText, 1, now, important, MyMessage.MSG_TYPE_STATUS_OUTBOX, interactionFirstTime, firstMsgOfNewDay);
            // The replied-to label is "Me" for the user's own messages. In a one-to-one chat any
            // other author is the contact itself, and in a group the author's display name is
            // looked up, falling back to the raw name.
            if(replyToAuthor!=null) {
                if(contact.contactType==1) {
                    if (replyToAuthor.equalsIgnoreCase(getMessageInstance().getMyUserName()))
                        newMsg.setRepliedToName("Me");
                    else
                        newMsg.setRepliedToName(contact.displayName);
                }
                else
                {
                    if(replyToAuthor.equalsIgnoreCase(getMessageInstance().getMyUserName()))
                        newMsg.setRepliedToName("Me");
                    else
                    {
                        MyContact contactAuthor = getMessageInstance().getContact(replyToAuthor);
                        if(contactAuthor!=null)
                            newMsg.setRepliedToName(contactAuthor.displayName);
                        else
                            newMsg.setRepliedToName(replyToAuthor);
                    }
                }

            }
            long insdRowID = DbHelper.getDbHelperInstance().insertDataInUserMessages(newMsg);
            if (insdRowID > 0) {
                newMsg.setMessageID(insdRowID);
                // Enquiry responses keep the id they answer. Other messages use the reply id when
                // positive, or else the new row id: a fresh text stored as row 120 with
                // replyToMsID -1 gets 120.
                if (messageType == MyMessage.MSG_TYPE_SVC_ENQ_RESP)
                    newMsg.setMsgIdFromOrigin(replyToMsID);
                else
                    newMsg.setMsgIdFromOrigin(replyToMsID > 0 ? replyToMsID : insdRowID);// Set local id as reference id
                newMsg.msgIdOrigPost = origPostMsgId;
                Utils.HasPendingMsg = true;
                if (contact.contactType == 1) {
                    lastMsgID = insdRowID;
                    lastMsgTime = System.currentTimeMillis();
                }
                // Enquiry requests neither change the chat row nor raise the incoming-message
                // event.
                if (messageType != MyMessage.MSG_TYPE_SVC_ENQ_REQ) {
                    if (lastMsg != null) {
                        String lastmsgText = getLastMsgText(newMsg.getMsgType(),newMsg.getMessageBody(),newMsg.msgdirection);
                        lastMsg.setMessageID(newMsg.getMessageID());
                        lastMsg.setMsgDirection(newMsg.getMsgDirection());
                        lastMsg.setLastMsg(lastmsgText);
                        lastMsg.setLastMsgDate(newMsg.getMessageDateTime());
                        lastMsg.setPingStatus(newMsg.getPingStatus());
                        lastMsg.isImportant=newMsg.isImportant;
                        lastMsg.setBoldDisplay(false);
                    } else {
                        newMsg.isFromNewUser=true;
                        newMsg.isFirstMsgOfDay=true;
                        // A first message creates the row with the raw body as preview, not
                        // getLastMsgText, and with msgIdFromOrigin as its message id.
                        RowItem changedContact = new RowItem(contact.userName, contact.displayName, contact.jFullID, 0,
                                contact.profile_pic, newMsg.messageBody, newMsg.getMessageDateTime(), newMsg.getPingStatus());
                        changedContact.setMessageID(newMsg.getMsgIdFromOrigin());// Set reference id as message id
                        changedContact.setMsgDirection(newMsg.getMsgDirection());
                        changedContact.isLocked=contact.gdLockActive;
                        changedContact.isImportant=newMsg.isImportant;
                        changedContact.setBoldDisplay(false);
                        if (chatInfoMainScreen == null) chatInfoMainScreen = new ArrayList<RowItem>();
                        chatInfoMainScreen.add(changedContact);
                    }
                    EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(newMsg, userName);
                }
                PendingMessage newPendingMsg = new PendingMessage();
                newPendingMsg.setMessage(newMsg);
                newPendingMsg.setContactType(contact.contactType);
                newPendingMsg.setPingStatus(newMsg.getPingStatus());
                newPendingMsg.setSkipCounter(0);
                if(interactionFirstTime) newPendingMsg.isFirstMessageToContact = true;
                // addPendingMsg keeps an existing entry with the same key and ignores this one.
                addPendingMsg(newPendingMsg);
                Utils.userPingUnderProcess = false;
                // Zeroing skip counters puts every queued entry for this user back at count 0,
                // which isValidCycle always accepts.
                resetSkipCountPendingMessages(newMsg.getMessageUserName());
                final MyMessage messageToSettle=newMsg;
                // User messages are sent on the calling thread. Pending receipts for the same user
                // follow on a separate thread, renamed while it runs and restored afterwards.
                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(newMsg.getMessageUserName(), MyMessage.PENDING_USER_MSGS, 19);
                new Thread() {
                    public void run() {
                        Thread cThread = Thread.currentThread();
                        String threadName = cThread.getName();
                        cThread.setName("SendAllRecpts");
                        try{
                            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(messageToSettle.getMessageUserName(), MyMessage.PENDING_ALL_RECEIPTS, 20);
                        } catch(Exception ex){}
                        cThread.setName(threadName);
                    }
                }.start();
            }
        }
        catch (Exception eX) {

        }
    }

    /**
     * Chat-row preview text. Media and system types become fixed labels, and split formats keep
     * the readable part. Types not listed return the text unchanged. Types that split text throw
     * on null.
     */
    public String getLastMsgText(int msgType, String msgtext, int msgDirection) {
        switch (msgType) {
            case MyMessage.MSG_TYPE_IMAGE:
                msgtext = "Image";
                break;
            case MyMessage.MSG_TYPE_VIDEO:
                msgtext = "Video";
                break;
            case MyMessage.MSG_TYPE_FILE:
                msgtext = "File";
                break;
            case MyMessage.MSG_TYPE_FIND_ME_COORD:
                msgtext = "Location";
                break;
            case MyMessage.MSG_TYPE_REMINDER:
                msgtext = "Reminder";
                break;
            case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                // Keeps the part before ":::": "Need plumber:::details" gives "Need plumber".
                msgtext = msgtext.split(":::")[0];
                break;
            case MyMessage.MSG_TYPE_GROUPNAME_CHANGED:
                msgtext = "Name changed";
                break;
            case MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED:
                msgtext = "Profile Pic changed";
                break;
            case MyMessage.MSG_TYPE_POLL_NEW:
                msgtext = "Poll";
                break;
            case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
                // Keeps the second ":::" part when present: "ref:::Answer" gives "Answer", and
                // text without a separator is shown whole.
                String[] msgSplitfl = msgtext.split(":::");
                if(msgSplitfl.length>1)
                    msgtext = msgSplitfl[1];
                else
                    msgtext = msgSplitfl[0];
                break;
            case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
                // "A#B" becomes "Price drop alert.: A - B". Text without "#" is left as is.
                String[] msgSplitpd = msgtext.split("#");
                if(msgSplitpd.length>1)
                    msgtext = "Price drop alert.: " + msgSplitpd[0] + " - " + msgSplitpd[1];
                break;
            case MyMessage.MSG_TYPE_TEXT_REPLY:
            case MyMessage.MSG_TYPE_IMAGE_REPLY:
            case MyMessage.MSG_TYPE_VIDEO_REPLY:
            case MyMessage.MSG_TYPE_FILE_REPLY:
                String[] msgSplitvd = msgtext.split(":::");
                if(msgSplitvd.length>1)
                    msgtext = msgSplitvd[1];
                else
                    msgtext = msgSplitvd[0];
                break;
            case MyMessage.MSG_TYPE_STICKER:
                msgtext = "Sticky note";
                break;
            case MyMessage.MSG_TYPE_ROUTE:
            case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                msgtext = "Route";
                break;
            case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                msgtext = "A prescription order";
                break;
            case MyMessage.MSG_TYPE_PHARMA_OFFER:
                msgtext = "Offer for prescription order";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                msgtext = "Order cancelled";
                break;
            case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
                if(msgDirection==1)
                    msgtext = "Accepted offer for prescription";
                else
                {
                    // Incoming acceptances carry an Offer as JSON. When all items are covered by
                    // another pharmacist, the preview says so.
                    Offer offer=new Gson().fromJson(msgtext,Offer.class);
                    if(offer.allItemsCovered && !offer.pharmaUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
                        msgtext = "Order is fulfilled by another Pharmacist";
                    else
                        msgtext = "Accepted your offer for prescription";
                }
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                msgtext = "Order delivered intimation";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                msgtext = "Order closed intimation";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                msgtext = "Order marked Unfulfilled";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                if(msgDirection==1)
                    msgtext = "You sent a rating, thank you for the feedback";
                else
                    msgtext = "Congrats! You received a rating of "+msgtext+" !";
                break;
            case MyMessage.MSG_TYPE_FIND_ME_STOPPED:
                msgtext = "Stopped sharing location";
                break;
            case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                // The text here is a user name. The user's own name becomes a first-person line,
                // and any other name is replaced by the contact's display name when known.
                if (msgtext.equalsIgnoreCase(getMessageInstance().getMyUserName()))
                    msgtext = "I am removed as Admin";
                else{
                    MyContact contactRm = getMessageInstance().getContact(msgtext);
                    if(contactRm!=null)
                        msgtext = contactRm.displayName;
                    msgtext += " is removed as Admin";
                }
                break;
            case MyMessage.MSG_TYPE_ADMIN_ADDED:
                if (msgtext.equalsIgnoreCase(getMessageInstance().getMyUserName()))
                    msgtext = "I am added as Admin";
                else{
                    MyContact contactRm = getMessageInstance().getContact(msgtext);
                    if(contactRm!=null)
                        msgtext = contactRm.displayName;
                    msgtext += " is added as Admin";
                }
                break;
        }
        return msgtext;
    }

    /**
     * Looks up the id followed by the sender name and compares message types. A missing entry
     * makes the dereference throw, and the catch turns that into false.
     */
    private boolean receiptExists(String senderName,long messageID, int msgType)
    {
        boolean result=false;
        try
        {
            String key=String.valueOf(messageID)+senderName;
            MyMessage msgInQueque=hmPendingMessages.get(key).getMessage();
            if(msgInQueque.msgType==msgType)
                result=true;
        }
        catch(Exception ex) { }
        return result;
    }

    public void setCurrContactRowItems(ArrayList<ConvRowItem> dataIn) {
        // Copies the items, so later changes to dataIn do not reach the stored list.
        convRowItems.clear();
        convRowItems.addAll(dataIn);
    }

    /**
     * Removes every status-request entry for this sender. Removal inside the entrySet loop is
     * allowed because the map is a ConcurrentHashMap.
     */
    public void removeAmOnlineReqMsg(String senderName) {
        try {
            if (hmPendingMessages != null) {
                PendingMessage pmsg;
                MyMessage newMsg;
                for (Map.Entry<String, PendingMessage> pendingMsgEntry : hmPendingMessages.entrySet()) {
                    pmsg = pendingMsgEntry.getValue();
                    newMsg = pmsg.getMessage();
                    if (newMsg.getMessageUserName().equalsIgnoreCase(senderName) && newMsg.getMsgType()==MyMessage.MSG_TYPE_USER_STATUS_REQ) {
                        hmPendingMessages.remove(pendingMsgEntry.getKey());
                    }
                }
            }
        } catch(Exception ex) { }
    }

    public ArrayList<String> getOnlineNotifList() {
        return onlineNotifList;
    }

    /**
     * Adds the name only when no existing entry matches ignoring case.
     */
    public void addUserOnlineNotifList(String userName) {
        boolean exists=false;
        try {
            for (String user : onlineNotifList) {
                if (userName.equalsIgnoreCase(user)) {
                    exists = true;
                    break;
                }
            }
            if(!exists)
                onlineNotifList.add(userName);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public boolean onlineNotifAlreadyRequested(String userName) {
        // Case-sensitive, unlike removeUserOnlineNotifReqFromList.
        return onlineNotifReqList.indexOf(userName)>-1;
    }

    /**
     * Takes a comma-separated list and adds each name not already present. "a,b,a" adds "a" and
     * "b" once each. Names are not trimmed, so "a, b" stores " b".
     */
    public void addUserOnlineNotifReqList(String userNames) {
        int index=-1;
        try {
            if(userNames!=null) {
                String[] namesList=userNames.split(",");
                for(int i=0;i<namesList.length;i++) {
                    index=onlineNotifReqList.indexOf(namesList[i]);
                    if(index<0) onlineNotifReqList.add(namesList[i]);
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Removes only the first entry matching ignoring case.
     */
    public void removeUserOnlineNotifReqFromList(String userName) {
        try {
            if(userName!=null) {
                Iterator<String> iterator=onlineNotifReqList.iterator();
                while(iterator.hasNext()) {
                    if(iterator.next().equalsIgnoreCase(userName)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        } catch (Exception ex) { }
    }

    public void loadRecentMessageIDList() {
        try {
            // 1000*60*60 = 3,600,000 ms, so only ids recorded in the last hour are loaded.
            Long maxTime=1000*60*60L;//1 hour
            if(recentMessageIDList==null) recentMessageIDList = new ArrayList<>();
            recentMessageIDList.clear();
            recentMessageIDList.addAll(DbHelper.getDbHelperInstance().getRecentMessageIDList(maxTime));
        } catch (Exception ex) {}
    }

    /**
     * Returns false when this sender and id pair was already recorded, and otherwise records it
     * with the current time. The scan runs newest to oldest, so removing an index never shifts an
     * entry still to be visited. An empty list records the message and returns true.
     */
    public synchronized boolean isANewMessage(Long time,long messageID,String senderName) {
        boolean isNewMessage=true;
        try {
            int recentMsgLen=recentMessageIDList.size()-1;
            String userName,messageIDReference;
            boolean isFound=false;
            String[] idData;
            messageIDReference=String.valueOf(messageID);
            Long now=System.currentTimeMillis();
            for(int i=recentMsgLen;i>-1;i--) {
                idData=recentMessageIDList.get(i);
                userName=idData[0];
                if (userName.equalsIgnoreCase(senderName) && idData[1].equals(messageIDReference)) {
                    isFound = true;
                    break;
                } else {
                    // Entries older than 14,400,000 ms (4 hours) are pruned as the scan passes
                    // them. The scan stops at a match, so older entries beyond it wait for a later
                    // call.
                    if ((now-Long.valueOf(idData[2]))>1000*60*60*4L)
                        recentMessageIDList.remove(i);
                }
            }
            if(!isFound) {
                String[] msgID=new String[3];
                msgID[0]=senderName;msgID[1]=messageIDReference;msgID[2]=String.valueOf(System.currentTimeMillis());
                recentMessageIDList.add(msgID);
            }
            if(isFound) isNewMessage=false;
        }
        catch(Exception ex) { }
        return isNewMessage;
    }

    /**
     * Turns comma-separated full ids into a notice, using the part before "@" and the display name
     * when known. For example "bob@x,carol@x" gives "Bob,Carol  are removed from group". The
     * user's own name anywhere in the input yields the personal notice instead. Exceptions give an
     * empty string.
     */
    public String getRemovedNamesMessage(String namesRemoved) {
        MyContact contact;
        StringBuffer output=new StringBuffer();
        try
        {
            String[] namesList=namesRemoved.split(",");
            StringBuffer memberString=new StringBuffer();
            String[] nameData;
            int count=namesList.length;
            for(int i=0;i<count;i++) {
                nameData=namesList[i].split("@");
                contact=getMessageInstance().getContact(nameData[0]);
                if(contact!=null)
                    memberString.append(contact.displayName+",");
                else
                    memberString.append(nameData[0]+",");
            }
            // Drops the trailing comma the loop appended.
            String memberNames=memberString.substring(0,memberString.length()-1);
            if(namesRemoved.indexOf(myUserName)>-1)
            {
                output.append("You are removed from this group");
            }
            else
            {
                if(namesList.length>1)
                    output.append(memberNames + "  are removed from group");
                else
                    output.append(memberNames + "  is removed from group");
            }
        }
        catch(Exception ex)
        { ex.printStackTrace(); }
        return output.toString();
    }

    public UserDemographicsMaster getUserDemographicsMaster() {
        return DbHelper.getDbHelperInstance().getUserDemogMaster();
    }

    public String getMyUserName() {
        return myUserName;
    }

    public void setMyUserName(String userName) {
        myUserName = userName;
    }

    /**
     * The real name is shown publicly only when the profile allows it, and otherwise the user
     * name. myProfile must be set.
     */
    public String getMyPublicDisplayName() {
        String displayName;
        if(myProfile.properties.isNameVisiblePublic) displayName=myProfile.memberName;
        else displayName=myProfile.userName;
        return displayName;
    }

    /**
     * Same rule as getMyPublicDisplayName, using the contacts-visibility setting.
     */
    public String getMyContactsDisplayName()
    {
        String displayName;
        if(myProfile.properties.isNameVisibleMyContacts) displayName=myProfile.memberName;
        else displayName=myProfile.userName;
        return displayName;
    }

    public Date getLastMsgRecd() {
        return lastMsgRecd;
    }

    public void setLastMsgRecd(Date lastMsgRecd) {
        this.lastMsgRecd = lastMsgRecd;
    }

    public RowItem getCurrentContactInfo() {
        return currContactInfo;
    }

    public void setCurrentContactInfo(RowItem currContactInfo) {
        this.currContactInfo = currContactInfo;
    }

    public MyContact getCurrentContactProfile() {
        return currContactProfile;
    }

    public void setCurrentContactProfile(MyContact currContactProfile) {
        this.currContactProfile = currContactProfile;
    }

    public Long getLastMsgID() {
        return lastMsgID;
    }

    public void setLastMsgID(Long lastMsgID) {
        this.lastMsgID = lastMsgID;
    }

    public Long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(Long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public MyProfile getMyProfile() {
        return myProfile;
    }

    /**
     * Keeps myUserName in step with the profile, and a null profile clears it.
     */
    public void setMyProfile(MyProfile profile) {
        this.myProfile = profile;
        if(this.myProfile!=null)
            this.myUserName=this.myProfile.userName;
        else
            this.myUserName=null;
    }

    /**
     * Builds a type-1 contact from the user's own profile. The properties object is shared with
     * the profile, not copied.
     */
    public MyContact getMyContact() {
        MyContact contact=new MyContact();
        contact.userName=this.myProfile.userName;
        contact.displayName=myProfile.memberName;
        contact.jFullID=this.myProfile.full_ID;
        contact.contactType=1;
        contact.profilePicID=this.myProfile.profilePicID;
        contact.profile_pic=this.myProfile.profilePic;
        contact.email=this.myProfile.email;
        contact.phone=this.myProfile.phoneNumber;
        contact.vehicleRegnNumber=this.myProfile.vehicleRegnNumber;
        contact.privacyLastChanged=this.myProfile.privacyLastChanged;
        contact.properties=this.myProfile.properties;
        return contact;
    }

    /**
     * Runs only with a known phone number and a live connection. The lookup and database write
     * happen on a new thread, and the profile is updated only when a code came back.
     */
    public void fetchMyTelecomOperatorCode() {
        if(myProfile!=null && myProfile.phoneNumber!=null && NetworkUtil.TYPE_NOT_CONNECTED != NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)) {
            new Thread() {
                public void run() {
                    try {
                        OperatorCode code = Utils.GetOperatorCode(Utils.getMobileNumberUnformatted(myProfile.phoneNumber));
                        if(code!=null) {
                            myProfile.myOperatorCode=code;
                            DbHelper.getDbHelperInstance().updateMyOperatorCode(code.operator_code, code.operator_code);
                        }
                    }
                    catch(Exception ex) { ex.printStackTrace(); }
                }
            }.start();
        }
    }

    public boolean getIsAppInForeGround() {
        return mIsInForegroundMode;
    }

    public void setIsAppInForeGround(boolean mIsInForegroundMode) {
        this.mIsInForegroundMode = mIsInForegroundMode;
    }

    public boolean getIsMainScreenInForeground() {
        return mIsMainScreenInForegroundMode;
    }

    public void setIsMainScreenInForeground(boolean mIsMainScreenInForegroundMode) {
        this.mIsMainScreenInForegroundMode = mIsMainScreenInForegroundMode;
    }

    public boolean getIsChatScreenInForeground() {
        return mIsChatScreenInForegroundMode;
    }

    public void setIsChatScreenInForeground(boolean mIsChatScreenInForegroundMode) {
        this.mIsChatScreenInForegroundMode = mIsChatScreenInForegroundMode;
    }

    /**
     * Computed from system services on every call. Above KitKat the display counts as on if any
     * display is not STATE_OFF, and on older releases PowerManager decides.
     */
    public boolean getIsDisplayOn() {
        boolean on=false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            DisplayManager dm = (DisplayManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    on = true;
                    break;
                }
            }
        }
        else {
            PowerManager powerManager = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                on = true;
            }
        }
        return on;
    }

    public void setIsDisplayOn(boolean mIsDisplayOn) {
        this.mIsDisplayOn = mIsDisplayOn;
    }

    /**
     * Type 0 paths containing "," and type 1 paths starting with "xx" count as not downloaded.
     * Otherwise a file kept in the download folder is checked on disk, using the part before
     * ":::". Anything else is treated as downloaded.
     */
    public boolean isFileDownloaded(String path, int msgType, boolean saveInDownloadFolder) {
        boolean isDownloaded=false;
        if(msgType==0 && path.indexOf(",")>-1)
            isDownloaded=false;
        else if(msgType==1 && path.indexOf("xx")==0)
            isDownloaded=false;
        else {
            if(saveInDownloadFolder) {
                String[] pathComps=path.split(":::");
                isDownloaded=Utils.fileExists(pathComps[0]);
            }
            else
                isDownloaded=true;
        }
        return isDownloaded;
    }

    /**
     * Four or more ":::" parts mean uploaded. With fewer, the second part must split on "::" into
     * more than one piece: "p:::u::9" gives true, and "p:::u" gives false. A path with no ":::"
     * throws.
     */
    public boolean isFileUploaded(String path)
    {
        boolean isUploaded=false;
        String[] pathComponents=path.split(":::");
        if(pathComponents.length<4)
        {
            String[] meRetainComps=pathComponents[1].split("::");
            if(meRetainComps.length>1)
                isUploaded=true;
        }
        else
            isUploaded=true;
        return isUploaded;
    }

    /**
     * Produces "user::ddMMyyHHmmss::fileName" from the user's own name and the current time.
     */
    public String getFileNameFormatForUpload(String fileName) {
        Date dt=Utils.getCurrentDateTime();
        String formattedFileName=MessagesHelper.getMessageInstance().getMyUserName()+"::"+Utils.DateTimeToString(dt,"ddMMyyHHmmss")+"::"+fileName;
        return formattedFileName;
    }

    /**
     * Wraps the bytes as Base64 in a JSON object together with sender, name and size. File types
     * 1, 2 and 3 set the attachment type, and other values leave that property out. Returns null
     * on failure.
     */
    public String convertByteArrayJson(byte[] bytearray, int fileType, String fileName, long fileSize) {
        String fileJson="";
        Gson gson=new Gson();
        try {
            String fileDataString = Base64.encodeToString(bytearray, Base64.DEFAULT);
            JsonObject filedata = new JsonObject();
            filedata.addProperty("attachmentstring", fileDataString);
            switch (fileType) {
                case 1:
                    filedata.addProperty("attachmenttype", "attachimage");
                    break;
                case 2:
                    filedata.addProperty("attachmenttype", "attachvideo");
                    break;
                case 3:
                    filedata.addProperty("attachmenttype", "attachfile");
                    break;
            }
            filedata.addProperty("senderusername", MessagesHelper.getMessageInstance().getMyUserName());
            filedata.addProperty("filename", fileName);
            filedata.addProperty("filesize", String.valueOf(fileSize));
            fileJson = gson.toJson(filedata);
        }
        catch(Exception ex) { ex.printStackTrace(); fileJson=null; }
        return fileJson;
    }

    /**
     * Reverses convertByteArrayJson by reading only the Base64 field. Empty input, bad JSON or bad
     * Base64 gives null.
     */
    public byte[] convertJsonToByteArray(String fileJsonString) {
        try
        {
            String fileData;
            byte[] imgarray = null;
            if (fileJsonString.length() > 0) {
                JSONObject fileJson = new JSONObject(fileJsonString);
                fileData = fileJson.getString("attachmentstring");
                imgarray = Base64.decode(fileData, Base64.DEFAULT);
            }
            return imgarray;
        }
        catch(JSONException ex)
        { ex.printStackTrace(); }
        catch(Exception ex)
        { ex.printStackTrace(); }
        return null;
    }

    /**
     * Creates the map on first use. A key already present keeps its old entry, and the method
     * reports false.
     */
    public boolean addPendingMsg(PendingMessage pndgMsg) {
        boolean added=false;
        try {
            if(hmPendingMessages==null) hmPendingMessages=new ConcurrentHashMap<>();
            String key = MessagesHelper.getMessageInstance().getHashMapKey(pndgMsg.getMessage());
            if(hmPendingMessages.get(key) == null)
            {
                hmPendingMessages.put(key, pndgMsg);
                added=true;
            }
        } catch(Exception ex) {}
        return added;
    }

    /**
     * Applies an acknowledgment to the queued entry it refers to, usually by removing it. Received
     * receipts are mapped to delivered or read before building the key, so genKey takes its
     * default branch. A delivery receipt for message 42 from bob therefore looks up "42bob".
     * Unknown keys are ignored.
     */
    public void updatePendingMsgStatus(String userName, long messageID, int pingStatusValue) {
        try {
            if(hmPendingMessages == null) return;

            PendingMessage pMsg;
            int messageType=pingStatusValue;
            switch (pingStatusValue) {
                case MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:
                    messageType = MyMessage.MSG_TYPE_STATUS_DELIVERED;
                    break;
                case MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD:
                    messageType = MyMessage.MSG_TYPE_STATUS_READ;
                    break;
            }
            String hashKey = getHashMapKey(messageID, userName, messageType);
            pMsg = hmPendingMessages.get(hashKey);
            if (pMsg == null) return;
            MyMessage msg = pMsg.getMessage();
            // Each control acknowledgment removes only the matching outgoing type for the same
            // user, so a stray acknowledgment cannot drop an unrelated entry stored under the same
            // key.
            if (pingStatusValue == MyMessage.MSG_TYPE_ONLINE_STATUS_RECD) {
                if (msg.getMessageUserName().equalsIgnoreCase(userName) && msg.getMsgType() == MyMessage.MSG_TYPE_AM_ONLINE) {
                    hmPendingMessages.remove(hashKey);
                }
            }
            else if (pingStatusValue == MyMessage.MSG_TYPE_USER_STATUS_REQ) {
                if (msg.getMessageUserName().equalsIgnoreCase(userName) && msg.getMsgType() == MyMessage.MSG_TYPE_USER_STATUS_REQ) {
                    hmPendingMessages.remove(hashKey);
                }
            }
            else if (pingStatusValue == MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD) {
                // A delivery acknowledgment removes the entry only while its status is below read.
                if (msg.getPingStatus() < MyMessage.MSG_TYPE_STATUS_READ) {
                    hmPendingMessages.remove(hashKey);
                }
            }
            else if (pingStatusValue == MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD) {
                hmPendingMessages.remove(hashKey);
            }
            else if (pingStatusValue == MyMessage.MSG_TYPE_PRIVACY_CHANGED_RECD) {
                if (msg.getMessageUserName().equalsIgnoreCase(userName) && msg.getMsgType() == MyMessage.MSG_TYPE_PRIVACY_CHANGED) {
                    hmPendingMessages.remove(hashKey);
                }
            }
            else if (pingStatusValue == MyMessage.MSG_TYPE_FBTOKEN_CHANGED_RECD) {
                if (msg.getMessageUserName().equalsIgnoreCase(userName) && msg.getMsgType() == MyMessage.MSG_TYPE_FBTOKEN_CHANGED) {
                    hmPendingMessages.remove(hashKey);
                }
            }
            else if (pingStatusValue == MyMessage.MSG_TYPE_IS_PHONE_CONTACT_RECD) {
                if (msg.getMessageUserName().equalsIgnoreCase(userName) && msg.getMsgType() == MyMessage.MSG_TYPE_IS_PHONE_CONTACT) {
                    hmPendingMessages.remove(hashKey);
                }
            }
            else if ((msg.getMessageID() == messageID && msg.getMessageUserName().equalsIgnoreCase(userName)) || (msg.getMsgType() == MyMessage.MSG_TYPE_SVC_ENQ_RESP && msg.getMsgIdFromOrigin() == messageID && msg.getMessageUserName().equalsIgnoreCase(userName))) {
                switch (pingStatusValue) {
                    case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
                    case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED:
                        // Recall replies clear the pending recall request. The received forms
                        // clear our success or failure notices.
                        if(msg.msgType==MyMessage.MSG_TYPE_STATUS_RECALL_REQ)
                            hmPendingMessages.remove(hashKey);
                        break;
                    case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS_RECD:
                        if(msg.getMsgType()==MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS)
                            hmPendingMessages.remove(hashKey);
                        break;
                    case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED_RECD:
                        if(msg.getMsgType()==MyMessage.MSG_TYPE_STATUS_RECALL_FAILED)
                            hmPendingMessages.remove(hashKey);
                        break;
                    default:
                        // The new status is always recorded. One-to-one entries are removed once
                        // they pass the sent status, or on read after a recall request was sent,
                        // while group entries stay queued.
                        pMsg.setPingStatus(pingStatusValue);
                        if (pMsg.getContactType() == 1) {
                            if (pingStatusValue == MyMessage.MSG_TYPE_STATUS_READ && msg.getPingStatus() == MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT)
                                hmPendingMessages.remove(hashKey);
                            else if (pingStatusValue > MyMessage.MSG_TYPE_STATUS_SENT)
                                hmPendingMessages.remove(hashKey);
                        }
                        break;
                }
            }
        }
        catch(Exception ex){}
    }

    public boolean amGroupAdmin(String groupName) {
        return Utils.IsGroupAdmin(groupName,MessagesHelper.getMessageInstance().myUserName);
    }

    /**
     * Copies the message into the chat row. Incoming messages (direction 0) are shown bold.
     */
    public void updateLastMsgAndTime(MyMessage msg) {
        RowItem chatInf = getChatRow(msg.getMessageUserName());
        if(chatInf!=null) {
            chatInf.setLastMsg(getMessageInstance().getLastMsgText(msg.getMsgType(), msg.getMessageBody(),msg.msgdirection));
            chatInf.setLastMsgDate(msg.getMessageDateTime());
            chatInf.setMessageID(msg.getMessageID());
            chatInf.setMsgDirection(msg.getMsgDirection());
            chatInf.setPingStatus(msg.getPingStatus());
            chatInf.setBoldDisplay((msg.getMsgDirection()==0?true:false));
        }
    }

    /**
     * Adds the id only when absent, so an id appears at most once.
     */
    public void addToUploadInProgressList(long messageID) {
        synchronized(this) {
            String msgKey = String.valueOf(messageID);
            int index = uploadInProgressList.indexOf(msgKey);
            if (index < 0) {
                uploadInProgressList.add(msgKey);
            }
        }
    }

    /**
     * Removes the single stored copy of the id when present.
     */
    public void removeFromUploadInProgressList(long messageID) {
        synchronized(this) {
            String msgKey=String.valueOf(messageID);
            int index = uploadInProgressList.indexOf(msgKey);
            if(index > -1) {
                uploadInProgressList.remove(index);
            }
        }
    }

    /**
     * Synchronized like the add and remove methods, so the answer reflects a completed change.
     */
    public boolean isUploadInProgress(long messageID) {
        synchronized(this) {
            return uploadInProgressList.indexOf(String.valueOf(messageID)) > -1;
        }
    }

    public void addToDownloadInProgressList(long messageID) {
        synchronized(this) {
            String msgKey = String.valueOf(messageID);
            int index = downloadInProgressList.indexOf(msgKey);
            if (index < 0) {
                downloadInProgressList.add(msgKey);
            }
        }
    }

    public void removeFromDownloadInProgressList(long messageID) {
        String msgKey=String.valueOf(messageID);
        int index = downloadInProgressList.indexOf(msgKey);
        if(index > -1) {
            downloadInProgressList.remove(index);
        }
    }

    public boolean isDownloadInProgress(long messageID) {
        return downloadInProgressList.indexOf(String.valueOf(messageID))>-1;
    }

    /**
     * Drops every entry marked processed. Removal inside the loop is allowed by the concurrent
     * map.
     */
    public void clearProcessedMessages() {
        try {
            PendingMessage pmsg;
            if (hmPendingMessages != null) {
                for (Map.Entry<String, PendingMessage> pendingMsgEntry : hmPendingMessages.entrySet()) {
                    pmsg = pendingMsgEntry.getValue();
                    if(pmsg.isProcessed()) {
                        hmPendingMessages.remove(pendingMsgEntry.getKey());
                    }
                }
            }
        } catch(Exception ex) { }
    }

    /**
     * Counters above 2 go back to 0, giving those entries a new retry schedule under isValidCycle.
     */
    public void resetSkipCountPendingMessages() {
        try {
            PendingMessage pmsg;
            if (hmPendingMessages != null) {
                for (Map.Entry<String, PendingMessage> pendingMsgEntry : hmPendingMessages.entrySet()) {
                    pmsg = pendingMsgEntry.getValue();
                    if(pmsg.getSkipCounter()>2) {
                        pmsg.setSkipCounter(0);
                    }
                }
            }
        } catch(Exception ex) { }
    }

    /**
     * Zeroes the counters of every entry for this user, compared ignoring case.
     */
    public void resetSkipCountPendingMessages(String senderName)
    {
        try {
            PendingMessage pmsg;
            if (hmPendingMessages != null) {
                for (Map.Entry<String, PendingMessage> pendingMsgEntry : hmPendingMessages.entrySet()) {
                    pmsg = pendingMsgEntry.getValue();
                    if(pmsg.getMessage().getMessageUserName().equalsIgnoreCase(senderName)) {
                        pmsg.setSkipCounter(0);
                    }
                }
            }
        } catch(Exception ex) { }
    }

    /**
     * Notification text. It differs from getLastMsgText in wording, and enquiry requests show the
     * second ":::" part here. Text, replies, enquiry responses and price alerts pass through
     * unchanged.
     */
    public String getMsgText(int msgType, String msgText, int msgDirection) {
        String output=msgText;
        switch (msgType) {
            case MyMessage.MSG_TYPE_FIND_ME_COORD:
                output = "Sent you a Location";
                break;
            case MyMessage.MSG_TYPE_VIDEO:
                output = "Sent you a Video";
                break;
            case MyMessage.MSG_TYPE_GROUPNAME_CHANGED:
                output = "Group Name changed";
                break;
            case MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED:
                output = "Profile Pic changed";
                break;
            case MyMessage.MSG_TYPE_IMAGE:
                output = "Sent you an Image";
                break;
            case MyMessage.MSG_TYPE_POLL_NEW:
                output = "Started a Poll";
                break;
            case MyMessage.MSG_TYPE_FILE:
                output = "Sent you a File";
                break;
            case MyMessage.MSG_TYPE_REMINDER:
                output = "Set a Reminder for you";
                break;
            case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                // "ref:::Body" gives "Body", and text without a separator is shown whole.
                String[] msgSplit=msgText.split(":::");
                if(msgSplit.length>1)
                    output=msgSplit[1];
                else
                    output=msgSplit[0];
                break;
            case MyMessage.MSG_TYPE_STICKER:
                output = "Sent you a Sticky note";
                break;
            case MyMessage.MSG_TYPE_ROUTE:
            case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                output = "Sent you a route";
                break;
            case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                output = "Sent a prescription order";
                break;
            case MyMessage.MSG_TYPE_PHARMA_OFFER:
                output = "Offer for prescription order";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                output = "Order cancelled";
                break;
            case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
            {
                if(msgDirection==1)
                    output = "Accepted offer for prescription";
                else
                {
                    Offer offer=new Gson().fromJson(msgText,Offer.class);
                    if(offer.allItemsCovered && !offer.pharmaUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
                        output = "Order is fulfilled by another Pharmacist";
                    else
                        output = "Accepted your offer for prescription";
                }
            }
            break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                output = "Order delivered intimation";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                output = "Order closed intimation";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                output = "Order marked Unfulfilled";
                break;
            case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                if(msgDirection==1)
                    output = "You sent a rating, thank you for the feedback";
                else
                    output = "Congrats! You received a rating of "+msgText+" !";
                break;
            case MyMessage.MSG_TYPE_FIND_ME_STOPPED:
                output = "Stopped sharing location";
                break;
            case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                if (msgText.equalsIgnoreCase(getMessageInstance().getMyUserName()))
                    output = "I am removed as Admin";
                else{
                    MyContact contactRm = getMessageInstance().getContact(msgText);
                    if(contactRm!=null)
                        msgText = contactRm.displayName;
                    output = msgText + " is removed as Admin";
                }
                break;
            case MyMessage.MSG_TYPE_ADMIN_ADDED:
                if (msgText.equalsIgnoreCase(getMessageInstance().getMyUserName()))
                    output = "I am added as Admin";
                else{
                    MyContact contactRm = getMessageInstance().getContact(msgText);
                    if(contactRm!=null)
                        msgText = contactRm.displayName;
                    output = msgText + " is added as Admin";
                }
                break;
        }
        return output;
    }

    /**
     * Marks online announcements processed rather than removing them, so the next
     * clearProcessedMessages call drops them and selection skips them meanwhile.
     */
    public void clearOldOnlineNotificationPings() {
        try {
            if (hmPendingMessages != null) {
                PendingMessage pmsg;
                MyMessage newMsg;
                for (Map.Entry<String, PendingMessage> pendingMsgEntry : hmPendingMessages.entrySet()) {
                    pmsg = pendingMsgEntry.getValue();
                    newMsg=pmsg.getMessage();
                    if (newMsg.getMsgType()==MyMessage.MSG_TYPE_AM_ONLINE) {
                        pmsg.setProcessed(true);
                    }
                }
            }
        } catch(Exception ex) { }
    }

    public List<IMyEnqListRowItem> getEnqCat(boolean repeatCateg, boolean doSort) {
        return DbHelper.getDbHelperInstance().getServicesList(repeatCateg,doSort);
    }

    /**
     * Maps each category id to its description. A repeated id keeps the last description read.
     */
    public HashMap<String, String> getEnqCatHash(boolean repeatCateg, boolean doSort) {
        List<IMyEnqListRowItem> categories = DbHelper.getDbHelperInstance().getServicesList(repeatCateg,doSort);
        HashMap<String,String> enqCatList=new HashMap<String,String>();
        for(IMyEnqListRowItem enq:categories)
        {
            enqCatList.put(enq.getID(),enq.getDesc());
        }
        return enqCatList;
    }

    public List<IMyEnqListRowItem> getEnqCities(boolean repeatCities, boolean doSort) {
        return DbHelper.getDbHelperInstance().getCitiesList(repeatCities,doSort);
    }

    /**
     * City counterpart of getEnqCatHash, with the same rule for repeated ids.
     */
    public HashMap<String, String> getEnqCitiesHash(boolean repeatCities, boolean doSort) {
        List<IMyEnqListRowItem> cities = DbHelper.getDbHelperInstance().getCitiesList(repeatCities,doSort);
        HashMap<String,String> enqCities=new HashMap<String,String>();
        for(IMyEnqListRowItem enq:cities)
        {
            enqCities.put(enq.getID(),enq.getDesc());
        }
        return enqCities;
    }

    public boolean isInMyPref(int prefType, String prefValue)
    {
        return DbHelper.getDbHelperInstance().isInMyPref(prefType,prefValue);
    }

    /**
     * Refreshes ratings at most once per 28,800,000 ms (8 hours). The check time is saved only
     * when some row was updated, so a refresh that changes nothing is retried on the next call.
     */
    public void updateRatingsOfServiceProviders() {
        final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        final SharedPreferences.Editor editor= prefs.edit();
        long lastCheck=prefs.getLong("lastrchk",0);
        final long now=System.currentTimeMillis();
        long elapsed=now-lastCheck;
        if(elapsed>1000*60*60*8L) {// 8 hrs.
            new Thread() {
                public void run() {
                    try {
                        String[] splits;
                        List<String> userData = Utils.getRatingsOfServiceProviders();
                        if (userData == null) return;
                        int rowsUpdated = 0;
                        for (String usr : userData) {
                            // Each line holds three comma-separated fields, passed to the database
                            // in order. A line with fewer fields throws and ends the loop.
                            splits = usr.split(",");
                            rowsUpdated = DbHelper.getDbHelperInstance().updateUserRating(splits[0], splits[1], splits[2]);
                            if (rowsUpdated > 0) {
                                editor.putLong("lastrchk", now);
                                editor.apply();
                            }
                        }
                    } catch (Exception ex) { }
                }
            }.start();
        }
    }

    /**
     * Marks entries for this sender with the given status as processed. Names are compared with
     * case here.
     */
    public void clearOldPendingReceipts(String senderName, int msgPingStatus) {
        try {
            if (hmPendingMessages != null) {
                PendingMessage pmsg;
                for (Map.Entry<String, PendingMessage> pendingMsgEntry : hmPendingMessages.entrySet()) {
                    pmsg = pendingMsgEntry.getValue();
                    if (senderName.equals(pmsg.getMessage().getMessageUserName()) && pmsg.getPingStatus() == msgPingStatus) {
                        pmsg.setProcessed(true);
                    }
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Type 0 separates the path with ",", and other types with ":::". The first part is checked on
     * disk.
     */
    public boolean isImageAvailable(String imgPath,int contentType) {
        String[] pathComps=imgPath.split(contentType==0?",":":::");
        return Utils.fileExists(pathComps[0]);
    }

    /**
     * Same path extraction as isImageAvailable, without the disk check.
     */
    public String getImagePath(String imgPath,int contentType) {
        String[] pathComps=imgPath.split(contentType==0?",":":::");
        return pathComps[0];
    }

    /**
     * Builds the poll string "question:::options:::counts:::mine". Each option's likes and
     * dislikes are written as "L%D" and joined by "!!". Question "Q" with choices "A,B" gives
     * "Q:::A,B:::0%0!!0%0:::0%0!!0%0".
     */
    public String getPollMessageText(String question, String choices) {
        StringBuilder counters=new StringBuilder();
        StringBuilder myChoices=new StringBuilder();
        counters.append(question+":::"+choices+":::");
        String[] choicesList=choices.split(",");
        int choicesCount=choicesList.length;
        for(int i=0;i<choicesCount;i++)
        {
            counters.append("0%0!!");
        }
        // Cuts the last "!!" separator before the fourth section is appended.
        myChoices.append(counters.substring(0,counters.lastIndexOf("!!")));
        myChoices.append(":::");
        for(int i=0;i<choicesCount;i++)
        {
            myChoices.append("0%0!!");
        }
        return myChoices.substring(0,myChoices.lastIndexOf("!!"));
    }

    /**
     * Queues a poll-update notice to the poll's creator with the poll id as body, then sends it at
     * once. An unknown creator stops here.
     */
    public void sendPollUpateNotification(String pollCreator, long msgIdAtOrigin) {
        MyContact userContact = getMessageInstance().getContact(pollCreator);
        if (userContact == null) return;
        MyMessage userMessage = null;
        userMessage = new MyMessage(msgIdAtOrigin, pollCreator, userContact.jFullID, 1, String.valueOf(msgIdAtOrigin), null, MyMessage.MSG_TYPE_POLL_UPDATE, MessagesHelper.getMessageInstance().getMyUserName(), null, null, null, msgIdAtOrigin, -1L, null, null, null, -1, null, 1, Utils.getCurrentDateTime(), false, MyMessage.MSG_TYPE_STATUS_OUTBOX, false, false);
        PendingMessage pPendingMsg = new PendingMessage();
        pPendingMsg.setMessage(userMessage);
        pPendingMsg.setContactType(userContact.contactType);
        pPendingMsg.setPingStatus(userMessage.getPingStatus());
        pPendingMsg.setSkipCounter(0);
        MessagesHelper.getMessageInstance().addPendingMsg(pPendingMsg);
        XMPPConnHelper.getXmppConnInstance().sendMessage(pPendingMsg, true);
    }

    public String getPollQuestion(String pollText) {
        String question=null;
        if(pollText!=null) {
            // Section 0 of the poll string.
            question=pollText.split(":::")[0];
        }
        return question;
    }

    public String getPollOptions(String pollText) {
        String options=null;
        if(pollText!=null) {
            // Section 1, the comma-separated options. A string without ":::" throws.
            options=pollText.split(":::")[1];
        }
        return options;
    }

    public String[] getPollOptionsArray(String pollText) {
        String[] options=null;
        if(pollText!=null) {
            // Section 1 split into single options. Their count drives every loop below.
            options=pollText.split(":::")[1].split(",");
        }
        return options;
    }

    /**
     * Rebuilds the user's own like or dislike section. selection is the earlier choice and
     * selected the new one, both 1-based with 0 for none. With three options, liking, earlier 1
     * and now 2 gives "-1%0!!1%0!!0%0". The other column is written as 0.
     */
    public String getPollResponseString(String pollText,int selection,int selected,boolean likes)
    {
        StringBuilder summary=new StringBuilder();
        String[] options=getPollOptionsArray(pollText);
        List<String[]> myResponse=getPollMyChoiceList(pollText);
        int optionsCount=options.length;
        if(likes) {
            for (int i = 0; i < optionsCount; i++) {
                if (selection == 0) {
                    if (selected == i + 1) {
                        myResponse.get(i)[1] = "1";
                    } else
                        myResponse.get(i)[1] = "0";
                } else if (selection != selected) {
                    if (i + 1 == selected)
                        myResponse.get(i)[1] = "1";
                    else {
                        if (i + 1 == selection)
                            myResponse.get(i)[1] = "-1";
                        else
                            myResponse.get(i)[1] = "0";
                    }
                }
                summary.append(myResponse.get(i)[1] + "%0" + "!!");
            }
        }
        else {
            for (int i = 0; i < optionsCount; i++) {
                if (selection == 0) {
                    if (selected == i + 1) {
                        myResponse.get(i)[2] = "1";
                    } else
                        myResponse.get(i)[2] = "0";
                } else if (selection != selected) {
                    if (i + 1 == selected)
                        myResponse.get(i)[2] = "1";
                    else {
                        if (i + 1 == selection)
                            myResponse.get(i)[2] = "-1";
                        else
                            myResponse.get(i)[2] = "0";
                    }
                }
                summary.append("0%" + myResponse.get(i)[2] + "!!");
            }
        }
        return summary.substring(0,summary.lastIndexOf("!!"));
    }

    /**
     * Parses section 2 into {option, likes, dislikes} per option. Fewer count entries than options
     * throws.
     */
    public List<String[]> getPollOptionsChoicesList(String pollText) {
        String[] options;
        List<String[]> choiceList=new ArrayList<String[]>();
        if(pollText!=null) {
            options = getPollOptionsArray(pollText);
            String[] choices = pollText.split(":::")[2].split("!!");
            for(int i=0;i<options.length;i++) {
                String[] oneChoice = choices[i].split("%");
                String[] optionEntry = {options[i], oneChoice[0], oneChoice[1]};
                choiceList.add(optionEntry);
            }
        }
        return choiceList;
    }

    /**
     * Same shape as getPollOptionsChoicesList, read from section 3, the user's own flags.
     */
    private List<String[]> getPollMyChoiceList(String pollText) {
        String[] options;
        List<String[]> choiceList=new ArrayList<String[]>();
        if(pollText!=null) {
            options = getPollOptionsArray(pollText);
            String[] choices = pollText.split(":::")[3].split("!!");
            for(int i=0;i<options.length;i++) {
                String[] oneChoice = choices[i].split("%");
                String[] optionEntry = {options[i], oneChoice[0], oneChoice[1]};
                choiceList.add(optionEntry);
            }
        }
        return choiceList;
    }

    /**
     * Returns the 1-based position of the first option the user liked, or 0 when none.
     */
    public int getMyPollOptionLiked(String pollText) {
        List<String[]> myChoices;
        int myOption=0;
        try {
            myChoices=getPollMyChoiceList(pollText);
            String[] choiceData;
            if(myChoices!=null && myChoices.size()>0) {
                for (int i = 0; i < myChoices.size(); i++) {
                    choiceData = myChoices.get(i);
                    if (Integer.valueOf(choiceData[1]) > 0) {
                        myOption = i + 1;
                        break;
                    }
                }
            }
        } catch(NumberFormatException ex) { ex.printStackTrace(); }
        return myOption;
    }

    /**
     * Dislike counterpart of getMyPollOptionLiked.
     */
    public int getMyPollOptionDisliked(String pollText) {
        List<String[]> myChoices;
        int myOption=0;
        try {
            myChoices=getPollMyChoiceList(pollText);
            String[] choiceData;
            if(myChoices!=null && myChoices.size()>0) {
                for (int i = 0; i < myChoices.size(); i++) {
                    choiceData = myChoices.get(i);
                    if (Integer.valueOf(choiceData[2]) > 0) {
                        myOption = i + 1;
                        break;
                    }
                }
            }
        } catch(NumberFormatException ex) { ex.printStackTrace(); }
        return myOption;
    }

    /**
     * Updates the totals for a new choice. With no earlier choice the chosen option gains 1. A
     * change moves one vote from the old option to the new, and the same choice leaves totals
     * alone. For example "2%0!!1%0" with an earlier like on 1 and a new choice of 2 gives
     * "1%0!!2%0".
     */
    public String getUpdatedPollOptionChoices(String pollText,int selection,boolean likes) {
        StringBuilder summary=new StringBuilder();
        String[] options=getPollOptionsArray(pollText);
        int selected=getMyPollOptionLiked(pollText);
        int dislikedOption=getMyPollOptionDisliked(pollText);
        List<String[]> choices=getPollOptionsChoicesList(pollText);
        int optionsCount=options.length;
        if(likes) {
            for (int i = 0; i < optionsCount; i++) {
                if (selected == 0) {
                    if (selection == i + 1) {
                        choices.get(i)[1] = String.valueOf(Integer.valueOf(choices.get(i)[1]) + 1);
                    }
                } else if (selected != selection) {
                    if (i + 1 == selected)
                        choices.get(i)[1] = String.valueOf(Integer.valueOf(choices.get(i)[1]) - 1);
                    else {
                        if (i + 1 == selection)
                            choices.get(i)[1] = String.valueOf(Integer.valueOf(choices.get(i)[1]) + 1);
                    }
                }
                summary.append(choices.get(i)[1] + "%" + choices.get(i)[2] + "!!");
            }
        }
        else
        {
            for (int i = 0; i < optionsCount; i++) {
                if (dislikedOption == 0) {
                    if (selection == i + 1) {
                        choices.get(i)[2] = String.valueOf(Integer.valueOf(choices.get(i)[2]) + 1);
                    }
                } else if (dislikedOption != selection) {
                    if (i + 1 == dislikedOption)
                        choices.get(i)[2] = String.valueOf(Integer.valueOf(choices.get(i)[2]) - 1);
                    else {
                        if (i + 1 == selection)
                            choices.get(i)[2] = String.valueOf(Integer.valueOf(choices.get(i)[2]) + 1);
                    }
                }
                summary.append(choices.get(i)[1] + "%" + choices.get(i)[2] + "!!");
            }
        }
        return summary.substring(0,summary.lastIndexOf("!!"));
    }

    /**
     * Rewrites the user's own flags so that only the new choice is 1 in the chosen column. The
     * other column is kept as stored, and choosing the same option again leaves the flags
     * unchanged.
     */
    public String getUpdatedMyChoices(String pollText,int selection,boolean likes) {
        StringBuilder summary=new StringBuilder();
        String[] options=getPollOptionsArray(pollText);
        int selected=getMyPollOptionLiked(pollText);
        int dislikedOption=getMyPollOptionDisliked(pollText);
        List<String[]> previousChoices=getPollMyChoiceList(pollText);
        int optionsCount=options.length;
        if(likes) {
            for (int i = 0; i < optionsCount; i++) {
                if (selected == 0) {
                    if (selection == i + 1) {
                        previousChoices.get(i)[1] = "1";
                    } else
                        previousChoices.get(i)[1] = "0";
                } else if (selected != selection) {
                    if (i + 1 == selection)
                        previousChoices.get(i)[1] = "1";
                    else
                        previousChoices.get(i)[1] = "0";
                }
                summary.append(previousChoices.get(i)[1] + "%" + previousChoices.get(i)[2] + "!!");
            }
        }
        else
        {
            for (int i = 0; i < optionsCount; i++) {
                if (dislikedOption == 0) {
                    if (selection == i + 1) {
                        previousChoices.get(i)[2] = "1";
                    } else
                        previousChoices.get(i)[2] = "0";
                } else if (dislikedOption != selection) {
                    if (i + 1 == selection)
                        previousChoices.get(i)[2] = "1";
                    else
                        previousChoices.get(i)[2] = "0";
                }
                summary.append(previousChoices.get(i)[1] + "%" + previousChoices.get(i)[2] + "!!");
            }
        }
        return summary.substring(0,summary.lastIndexOf("!!"));
    }

    /**
     * Replaces sections 2 and 3 and rejoins with ":::". A poll with fewer than four sections gives
     * null.
     */
    public String updatedPollMsg(String poll,String chosen,String myChoice) {
        String updatedChoices=null;
        String[] pollData=poll.split(":::");
        if(pollData.length>3)
        {
            try {
                pollData[2] = chosen;
                pollData[3] = myChoice;
                updatedChoices = TextUtils.join(":::", pollData);
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return updatedChoices;
    }

    /**
     * Converts stored polls to rows and inserts a separator row, with id -1, before each message
     * flagged first of its day.
     */
    public List<ConvRowItem> getPolls(String contactName) {
        List<ConvRowItem> output=new ArrayList<>();
        List<MyMessage> instantMessages=DbHelper.getDbHelperInstance().getPolls(contactName);
        ConvRowItem row;
        for(MyMessage msg:instantMessages) {
            row = Utils.MessageToConvRowItem(msg);
            if(row.isFirstMsgOfDay)
                output.add(new ConvRowItem(row.user_name, -1L, row.msgDateTime, true));
            output.add(row);
        }
        return output;
    }

    /**
     * Reminder counterpart of getPolls, with the same separator rows.
     */
    public List<ConvRowItem> getMyReminders() {
        List<ConvRowItem> output=new ArrayList<>();
        List<MyMessage> myReminders=DbHelper.getDbHelperInstance().getMyReminders();
        ConvRowItem row;
        for(MyMessage msg:myReminders) {
            row = Utils.MessageToConvRowItem(msg);
            if(row.isFirstMsgOfDay)
                output.add(new ConvRowItem(row.user_name, -1L, row.msgDateTime, true));
            output.add(row);
        }
        return output;
    }

    /**
     * Each stored reminder is {id, text, time}, joined into "text###time" for addReminder. Any
     * failure stops scheduling the rest.
     */
    public void scheduleAllReminders()
    {
        try
        {
            List<String[]> reminders = DbHelper.getDbHelperInstance().getAllActiveReminders();
            for(String[] reminder:reminders) {
                addReminder(Long.valueOf(reminder[0]), reminder[1]+"###"+reminder[2]);
            }
        }
        catch(Exception ex)
        {}
    }

    /**
     * Expects "text###time" with the time as "dd-MM-yyyy HH-mm-ss". Fewer than two parts returns
     * at once. More than two parts schedule nothing.
     */
    public void addReminder(long msgID,String msgText) {
        int reminderID;
        String[] splits=msgText.split("###");
        if(splits.length<2) return;
        try
        {
            reminderID=getReminderReqCode(msgID);
            if(splits.length==2) {
                Date dt=getReminderScheduledTime(msgText);
                Utils.setupReminderAlarm(reminderID, splits[0], dt.getTime());
            }
        }
        catch(Exception ex)
        {  ex.printStackTrace(); }
    }

    /**
     * Alarm request code derived from the whole id, so reminders made a moment apart keep their own
     * alarms.
     */
    public int getReminderReqCode(long messageID)
    {
        // Long.hashCode XORs the high and low 32-bit halves, so ids below 2^31 map to themselves:
        // 120 gives 120.
        return Long.hashCode(messageID);
    }

    /**
     * Null when there is no "###" part, or when the time does not parse with "dd-MM-yyyy
     * HH-mm-ss".
     */
    public Date getReminderScheduledTime(String msgText)
    {
        Date dt=null;
        try
        {
            String[] splits=msgText.split("###");
            if(splits.length>1)
                dt=Utils.StringToDateTime(splits[1],"dd-MM-yyyy HH-mm-ss");
        }
        catch(Exception ex)
        { ex.printStackTrace(); }
        return dt;
    }

    /**
     * Without the dialog, cancellation runs at once on the calling thread. With it, the dialog is
     * posted to the main looper so that it can be built from any thread.
     */
    public void cancelReminder(final int reminderID, final Activity activity, final View rowView, final long msgIDFromOrigin, final String userName, boolean showAlertDialog) {
        if(showAlertDialog)
        {
            Handler mainHandlerInst = new Handler(Looper.getMainLooper());
            mainHandlerInst.post(new Runnable() {
                @Override
                public void run() {
                    final CustomAlertDialogBuilder alertDiag=new CustomAlertDialogBuilder(activity);
                    final AlertDialog alrtDiag =alertDiag.create();
                    alertDiag.setTitle("Cancel Reminder ?")
                            .setMessage("Do you wish to cancel this Reminder ?")
                            .setRightButton(activity.getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alrtDiag.dismiss();
                                    executeReminderCancellation(reminderID,rowView,msgIDFromOrigin,userName);
                                }
                            })
                            .setLeftButton(activity.getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alrtDiag.dismiss();
                                }
                            });
                    // A transparent window background lets the custom dialog layout show without
                    // the default frame.
                    alrtDiag.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    alrtDiag.show();
                }
            });
        }
        else
            executeReminderCancellation(reminderID,rowView,msgIDFromOrigin,userName);
    }

    /**
     * The message is marked cancelled only after the alarm was dismissed and when an origin id is
     * given. The row is hidden only when the database reports changed rows.
     */
    private void executeReminderCancellation(final int reminderID, final View rowView, final long msgIDFromOrigin, final String userName) {
        try
        {
            boolean cancelledOk=Utils.dismissReminder(reminderID);
            if(cancelledOk)
            {
                if(msgIDFromOrigin>-1)
                {
                    int rowsUpdated=DbHelper.getDbHelperInstance().updateUserMessageStatus(msgIDFromOrigin,null,MyMessage.MSG_TYPE_STATUS_REMINDER_CANCELLED,0,userName,false,-1L);
                    if(rowsUpdated>0) {
                        if(rowView!=null) rowView.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Delay in milliseconds as computed here. A check never made or more than 24 hours old gives
     * 1. Otherwise 86,400,000 minus the time since the last check applies, so a check 6 hours ago
     * gives 64,800,000. That fits in an int.
     */
    public void scheduleVerChecks() {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        long lastVerChk = prefs.getLong("verchk", 0);
        long delayTime = 1;
        if(lastVerChk >= 1) {
            if (lastVerChk >= System.currentTimeMillis() - 1000 * 60 * 60 * 24) {
                try {
                    // checked within the last 24 hours, schedule the next one 24 hours after it
                    delayTime = (int) (1000 * 60 * 60 * 24 - (System.currentTimeMillis() - lastVerChk));
                }
                catch(Exception ex)
                {}
            }
        }
        com.obvavio.cclib.aggservices.Utils.scheduleRechargeInfoVerCheck((int)delayTime);
    }

    /**
     * Schedules one exact wake-up alarm with the delay counted in seconds. A last check 10 hours
     * ago gives 86,400 − 36,000 = 50,400 s. Reusing the same request code with FLAG_UPDATE_CURRENT
     * means each call replaces the previously set alarm.
     */
    public void scheduleUsageStatisticsUpdate() {
        try {
            AlarmManager mgr = (AlarmManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, UsageStatisticsReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(XMPPConnHelper.getXmppConnInstance().appContext, 83756, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Long delayTime = 0L;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            Long lastUsageStatChk= prefs.getLong("usgstatchk", 0);
            if (lastUsageStatChk < 1) // Never checked, check in 24 hours
                delayTime = 60*60*24L;
            else {
                if (System.currentTimeMillis() - lastUsageStatChk > 1000 * 60 * 60 * 24) // Last check more than 24 hours ago, check now
                    delayTime = 1L;
                else // Check 24 hours after the last check
                    delayTime = 60 * 60 * 24L - (System.currentTimeMillis() - lastUsageStatChk) / 1000;
            }
            // intValue is enough because the delay never exceeds 86,400 seconds.
            calendar.add(Calendar.SECOND, delayTime.intValue());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Wakes up the device in Doze Mode
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            } else {
                mgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Fetches the service details on a new thread and needs at least six ":::" fields. Fields 1
     * and 5 must parse as integers, or the store is skipped. Only fields 0 and 3 are written to
     * the database.
     */
    public void restoreServices(String userName) {
        new Thread()  {
            public void run() {
                try {
                    String details= Utils.GetPharmaInfo(userName);
                    if(!details.isEmpty()) {
                        String[] detailsArr = details.split(":::");
                        if (detailsArr.length>5) {
                            String verStr = detailsArr[0];
                            int majorServicesVersion = Integer.valueOf(detailsArr[1]);
                            String basesVerStr = detailsArr[2];
                            String bases = detailsArr[3];
                            String operatorCode = detailsArr[4];
                            int bridgeBatchCount = Integer.valueOf(detailsArr[5]);

                            DbHelper.getDbHelperInstance().updateMyBaseLocation(verStr, bases);
                        }
                    }
                } catch (Exception ex) {}
            }
        }.start();
    }

    /**
     * Checks that high-accuracy location at 5000 ms, fastest 2500 ms, is possible. When it is,
     * location updates start. When the user can fix the settings, the system dialog opens with
     * request code 1240, which needs context to be an Activity. Other results are ignored, and the
     * client disconnects once any result arrives.
     */
    public void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2500);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // Disconnecting first releases the client whatever the outcome.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        if(GoogleMapUtils.myLocationObj==null) GoogleMapUtils.myLocationObj=new GetMyCoord();
                        GoogleMapUtils.myLocationObj.startUpdate();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult((Activity)context,1240);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }
}
