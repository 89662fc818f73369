/*
 * Receives chat traffic from two sources and turns it into stored messages, receipts,
 * notifications and listener callbacks. XMPP stanzas arrive through the stanza listener set by
 * setTextMessageListener, and push data maps arrive through direct calls to
 * receivedIncomingMessage. Both paths build a MyMessage. processReceivedPacket drops repeat
 * deliveries on the caller's thread and queues the rest on one background executor, which switches
 * on msgType into the process* methods. Those methods write through DbHelper, reply through
 * XMPPConnHelper and report to screens through the invoke* methods, which read the listener
 * registry kept by RegisterForEvent and UnregisterEvent. setConnectionListener and
 * setTextMessageListener do nothing until XMPPConnHelper has a connection, and
 * registerAllReceivers needs its appContext to be set.
 */
package com.obvavio.cclib;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.OrderRowItem;
import com.obvavio.cclib.heathcare.Prescription;
import com.obvavio.cclib.ops.NuWayContentObserver;
import com.obvavio.cclib.ops.SimStateChangedReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.sipdroid.sipua.ui.LoopAlarm;
import org.sipdroid.sipua.ui.LoopLocation;
import org.sipdroid.sipua.ui.OneShotAlarm2;
import org.sipdroid.sipua.ui.OneShotLocation;
import org.sipdroid.sipua.ui.OwnWifi;
import org.sipdroid.sipua.ui.PhoneStart;
import org.sipdroid.sipua.ui.Receiver;

public class EventsHandler {
    /**
     * Shared instance returned by getEventHandlerInstance. It is created on the first call and
     * kept for the rest of the process.
     */
    private static EventsHandler eventHandlerInstance=null;
    /**
     * Listener registry: event name mapped to a map of listener class simple name to listener.
     * Writers never change a map that is already published. They build copies and assign a new
     * outer map, and volatile makes that assignment visible to the invoke* methods, which read
     * without a lock. Because the inner key is the simple class name, only one listener per class
     * can be registered for an event name.
     */
    private volatile HashMap<String,HashMap> eventReqList = new HashMap<String,HashMap>();
    // received messages are handled one after another, in the order they arrive
    private final ExecutorService receivedQueue = Executors.newSingleThreadExecutor();

    /**
     * synchronized so that two threads calling this at the same moment cannot each create an
     * instance.
     */
    public static synchronized EventsHandler getEventHandlerInstance(){

        if(eventHandlerInstance == null){
            eventHandlerInstance=new EventsHandler();
        }
        return eventHandlerInstance;
    }
    /**
     * Adds reqSource under eventName unless a listener with the same class simple name is already
     * there. In that case the first instance stays and the new one is ignored. For example, if a
     * screen class registers for "RefreshView", is recreated, and registers again before
     * unregistering, the old object still receives the calls.
     */
    public synchronized void RegisterForEvent(Events reqSource,String eventName){
        // Copies the outer map so that an invoke* loop running over the current snapshot never
        // sees it change mid-iteration.
        HashMap<String,HashMap> newReqList = new HashMap<String,HashMap>(eventReqList);
        if (newReqList.get(eventName)==null){
            HashMap<String,Events> eventReqLst = new HashMap<String, Events>();
            eventReqLst.put(reqSource.getClass().getSimpleName(),reqSource);
            newReqList.put(eventName,eventReqLst);
        }
        else{
            // Copies the inner map as well, because the published inner map may be iterated at
            // this moment by another thread.
            HashMap<String,Events> eventReqLst=new HashMap<String,Events>(newReqList.get(eventName));
            if (eventReqLst.get(reqSource.getClass().getSimpleName())==null){
                eventReqLst.put(reqSource.getClass().getSimpleName(),reqSource);
                newReqList.put(eventName,eventReqLst);
            }
        }
        // Publishes the new registry in one volatile write, so readers see either the old state or
        // the new state and nothing in between.
        eventReqList=newReqList;
    }
    /**
     * Removes whichever listener is stored under the class simple name of reqSource. It can
     * therefore remove a different instance of the same class. An event name that was never
     * registered is ignored. The last removal leaves an empty inner map in place, so invoke* calls
     * for that event loop over nothing.
     */
    public synchronized void UnregisterEvent(Events reqSource,String eventName){
        HashMap<String,Events> eventReqLst=eventReqList.get(eventName);
        if (eventReqLst==null){
            return;
        }
        // Copies the inner map before removing from it, because a dispatch may be iterating the
        // published one.
        eventReqLst=new HashMap<String,Events>(eventReqLst);
        eventReqLst.remove(reqSource.getClass().getSimpleName());
        HashMap<String,HashMap> newReqList = new HashMap<String,HashMap>(eventReqList);
        newReqList.put(eventName,eventReqLst);
        eventReqList=newReqList;
    }
    /**
     * Attaches a connection listener to the current XMPP connection, if one exists. Only the two
     * close callbacks do anything. Any exception, including a missing connection helper, is
     * swallowed, and no listener is added in that case.
     */
    public void setConnectionListener(){
        try{
            XMPPConnection conn = XMPPConnHelper.getXmppConnInstance().getConnection();
            if(conn != null){
                ConnectionListener connListener = new ConnectionListener() {
                    @Override
                    public void connected(XMPPConnection xmppConnection) {
                    }

                    @Override
                    public void authenticated(XMPPConnection xmppConnection, boolean b) {
                    }

                    @Override
                    public void connectionClosed() {
                        // A close is followed by a restart of the message service only for a
                        // device that XMPPConnHelper has marked as authorised. The arguments are
                        // passed to Utils.runMessageService as they stand.
                        if(XMPPConnHelper.getXmppConnInstance().isAuthorisedDevice) {
                            Utils.runMessageService(-1,-1,300);
                        }

                    }

                    @Override
                    public void connectionClosedOnError(Exception e) {
                        // Same handling as an orderly close: a close caused by an error also
                        // restarts the message service for an authorised device.
                        if(XMPPConnHelper.getXmppConnInstance().isAuthorisedDevice) {
                            Utils.runMessageService(-1,-1,300);
                        }

                    }

                    @Override
                    public void reconnectingIn(int i) {
                    }

                    @Override
                    public void reconnectionSuccessful() {
                    }

                    @Override
                    public void reconnectionFailed(Exception e) {
                    }
                };
                conn.addConnectionListener(connListener);
            }
        }
        catch (Exception ex){}
    }

    /**
     * Hooks the stanza listener into the connection helper, so every stanza it passes on goes to
     * receivedIncomingMessage. This does nothing when there is no connection yet, and exceptions
     * are swallowed.
     */
    public void setTextMessageListener(){
        try{
            if(XMPPConnHelper.getXmppConnInstance().getConnection() != null){
                XMPPConnHelper.getXmppConnInstance().addPacketListener(getPacketListener());
            }
        }
        catch (Exception ex){}
    }
    private StanzaListener getPacketListener() {
        return new StanzaListener() {
            public void processPacket(Stanza packet) {
                // Passes null data, so receivedIncomingMessage takes its stanza branch.
                receivedIncomingMessage(packet, null);
            }
        };
    }
    /**
     * Converts one incoming item into a MyMessage. A non-null packet is read from Jive properties.
     * Otherwise a non-null data map from a push is read from string keys. If both are null,
     * nothing happens. When both are given, the packet wins, but isSrcPush is still derived from
     * data. A bad number, a property of an unexpected type, or a stanza that is not a Message
     * throws inside the try. The exception is logged here and the item is dropped, so it never
     * reaches processReceivedPacket.
     */
    public void receivedIncomingMessage(Stanza packet, Map<String,String> data) {
        try {
            MyMessage incomingMsg =null;
            if(packet != null) {
                incomingMsg = new MyMessage();
                // The user name is the part of the sender address before the first '@'. For
                // example, "12345@host/res" gives "12345".
                incomingMsg.messageUserName = packet.getFrom().split("@")[0];
                // MTP carries the message type as a numeric string. If it is absent, the message
                // is treated as web-client text. A non-numeric MTP throws NumberFormatException,
                // which the first catch logs.
                incomingMsg.msgType = JivePropertiesManager.getProperty(packet, "MTP") != null ? Integer.valueOf((String) JivePropertiesManager.getProperty(packet, "MTP")) : MyMessage.MSG_TYPE_TEXT_WEB_CLIENT;
                if(incomingMsg.msgType==MyMessage.MSG_TYPE_TEXT){
                    System.out.println("MsgID:"+incomingMsg.messageID+":"+incomingMsg.msgIdFromOrigin+":"+incomingMsg.msgIdOrigPost);
                }
                // String.valueOf turns a missing MID into the text "null", which fails the digit
                // pattern below, so no null check is needed.
                String strMsgID=String.valueOf(JivePropertiesManager.getProperty(packet, "MID"));
                String strPcktID=packet.getPacketID();
                // The packet ID is preferred over MID. Either one must be digits, optionally
                // followed by a dot and more digits, and only the part before the dot is kept. For
                // example, "1712345.67" gives 1712345. A digit string too long for a long throws
                // NumberFormatException and drops the message.
                if(strPcktID!=null && strPcktID.length()>0 && strPcktID.matches("\\d+(?:\\.\\d+)?")) {
                    incomingMsg.messageID = Long.valueOf(strPcktID.split("\\.")[0]);
                }
                else if(strMsgID!=null && strMsgID.length()>0 && strMsgID.matches("\\d+(?:\\.\\d+)?")) {
                    incomingMsg.messageID = Long.valueOf(strMsgID.split("\\.")[0]);
                }
                else{
                    // Without a usable ID, web-client text gets the current time in milliseconds
                    // as its ID, and every other type gets 0.
                    if(incomingMsg.msgType==MyMessage.MSG_TYPE_TEXT_WEB_CLIENT){
                        incomingMsg.messageID = System.currentTimeMillis();
                    }
                    else{
                        incomingMsg.messageID = 0;
                    }
                }

                if (JivePropertiesManager.getProperty(packet, "IDORG") != null) {
                    // IDORG must have been sent as a long property. Any other type throws
                    // ClassCastException, which the second catch logs. When IDORG is absent, the
                    // sender's ID for this message serves as its origin ID.
                    incomingMsg.msgIdFromOrigin = (Long) JivePropertiesManager.getProperty(packet, "IDORG");
                } else {
                    incomingMsg.msgIdFromOrigin = incomingMsg.messageID;
                }
                if (JivePropertiesManager.getProperty(packet, "IDORGPT") != null) {
                    incomingMsg.msgIdOrigPost = (Long) JivePropertiesManager.getProperty(packet, "IDORGPT");
                } else {
                    // -1 marks a message that does not refer to an earlier post. Offers later read
                    // this field as the ID of the prescription they answer.
                    incomingMsg.msgIdOrigPost=-1;
                }

                // Casting to Message means any other stanza kind ends in the second catch.
                incomingMsg.messageBody = ((Message) packet).getBody();

                incomingMsg.isImportant=false;
                // Only the text "HI", in any letter case, marks the message as important.
                String strImp=(String) JivePropertiesManager.getProperty(packet, "IMPLVL");
                if(strImp!=null && strImp.equalsIgnoreCase("HI"))
                    incomingMsg.isImportant=true;

                incomingMsg.origUserNameFromSupport=JivePropertiesManager.getProperty(packet, "MU") != null ? (String) JivePropertiesManager.getProperty(packet, "MU") : null;
                incomingMsg.msgPostedBy= JivePropertiesManager.getProperty(packet, "by") != null ? (String) JivePropertiesManager.getProperty(packet, "by") : null;
                // The post time travels as text in the "dd-MM-yyyy HH-mm-ss" pattern. The same
                // pattern is used for the reply time below and in the push branch.
                incomingMsg.msgPostedAt= JivePropertiesManager.getProperty(packet, "at") != null ?  Utils.StringToDateTime((String) JivePropertiesManager.getProperty(packet, "at"),"dd-MM-yyyy HH-mm-ss") : null;

                // Group sender fields are read only for groupchat stanzas. Later code treats a
                // non-null grpPingSenderUserName as the sign of a group message.
                if(((Message) packet).getType()== Message.Type.groupchat) {
                    incomingMsg.grpPingSenderUserName=(String) JivePropertiesManager.getProperty(packet, "GRPSUN");
                    incomingMsg.grpPingSenderName=(String) JivePropertiesManager.getProperty(packet, "SNPUB");
                }

                if(JivePropertiesManager.getProperty(packet,"ISC")!=null){
                    // ISC goes through String.valueOf, so both an Integer and a String property
                    // parse. The value -1 means "not sent", and processUserIsOnlineEvent skips its
                    // phone-contact check for it.
                    incomingMsg.isPhoneContact = Integer.valueOf(String.valueOf(JivePropertiesManager.getProperty(packet,"ISC")));
                }
                else{
                    incomingMsg.isPhoneContact=-1;
                }
                if(JivePropertiesManager.getProperty(packet,"LCH")!=null){
                    // LCH is the privacy change time that processUserPrivacyChanged compares
                    // against. The value 0 means it was not sent.
                    incomingMsg.lastChanged=(Long)JivePropertiesManager.getProperty(packet,"LCH");
                }
                else{
                    incomingMsg.lastChanged=0;
                }
                if(JivePropertiesManager.getProperty(packet,"FBT")!=null){
                    // FBT replaces the message body. It must come after the body is read above, or
                    // the body read would overwrite it.
                    incomingMsg.messageBody=(String) JivePropertiesManager.getProperty(packet,"FBT");
                }
                if(JivePropertiesManager.getProperty(packet,"USRLEFT")!=null){
                    incomingMsg.userNameOfLeavingPerson =(String) JivePropertiesManager.getProperty(packet,"USRLEFT");
                }

                incomingMsg.replyToMsgOf=JivePropertiesManager.getProperty(packet, "rwho") != null ? (String) JivePropertiesManager.getProperty(packet, "rwho") : null;
                // Reply details are read only when rwho names the author of the quoted message. A
                // missing rtyp becomes -1. A present rtyp must be an Integer.
                if(incomingMsg.replyToMsgOf!=null) {
                    incomingMsg.msgRepliedBy=JivePropertiesManager.getProperty(packet, "rby") != null ? (String) JivePropertiesManager.getProperty(packet, "rby") : null;
                    incomingMsg.msgRepliedAt=JivePropertiesManager.getProperty(packet, "rat") != null ? Utils.StringToDateTime((String) JivePropertiesManager.getProperty(packet, "rat"), "dd-MM-yyyy HH-mm-ss") : null;
                    incomingMsg.msgTypeOfMsgRepliedTo = JivePropertiesManager.getProperty(packet, "rtyp") != null ? ((Integer) JivePropertiesManager.getProperty(packet, "rtyp")).intValue() : -1;
                    incomingMsg.msgRepliedTo=JivePropertiesManager.getProperty(packet, "rmsg") != null ? (String) JivePropertiesManager.getProperty(packet, "rmsg") : null;
                }

                // ADMIN must be a Boolean property. It is later passed to the database when a
                // recall request is applied.
                incomingMsg.isFromGroupAdmin=JivePropertiesManager.getProperty(packet, "ADMIN") == null ? false : ((Boolean) JivePropertiesManager.getProperty(packet, "ADMIN")).booleanValue();

            }
            else if(data != null){
                incomingMsg = new MyMessage();
                // Push branch: frm, msg, MID and MTP are read first. A missing or non-numeric MID
                // or MTP throws NumberFormatException, and the push is dropped.
                incomingMsg.messageUserName = data.get("frm");
                incomingMsg.messageBody = data.get("msg");
                incomingMsg.messageID =Long.valueOf(data.get("MID"));
                incomingMsg.msgType =Integer.valueOf(data.get("MTP"));
                // In the push path, web-client text gets the current time as its origin ID, and
                // IDORG and IDORGPT are not read at all for that type.
                if(incomingMsg.msgType==MyMessage.MSG_TYPE_TEXT_WEB_CLIENT){
                    incomingMsg.msgIdFromOrigin =System.currentTimeMillis();
                }
                else{
                    if(data.get("IDORG")!=null) {
                        incomingMsg.msgIdFromOrigin = Long.valueOf(data.get("IDORG"));
                    }
                    else{
                        incomingMsg.msgIdFromOrigin =incomingMsg.messageID;
                    }
                    if(data.get("IDORGPT")!=null) {
                        incomingMsg.msgIdOrigPost = Long.valueOf(data.get("IDORGPT"));
                    }
                    else{
                        incomingMsg.msgIdOrigPost=-1;
                    }
                }
                if(data.get("ADMIN")!=null) {
                    // Boolean.valueOf is true only for the text "true", in any letter case. Any
                    // other value, and a missing key, leaves the flag as MyMessage set it.
                    incomingMsg.isFromGroupAdmin = Boolean.valueOf(data.get("ADMIN"));
                }
                if(data.get("ISC")!=null){
                    incomingMsg.isPhoneContact = Integer.valueOf(String.valueOf(data.get("ISC")));
                }
                else{
                    incomingMsg.isPhoneContact=-1;
                }

                if(data.get("LCH")!=null){
                    incomingMsg.lastChanged=Long.valueOf(data.get("LCH"));
                }
                else{
                    incomingMsg.lastChanged=0;
                }
                if(data.get("FBT")!=null){
                    incomingMsg.messageBody=data.get("FBT");
                }
                if(data.get("USRLEFT")!=null){
                    incomingMsg.userNameOfLeavingPerson=data.get("USRLEFT");
                }
                incomingMsg.grpPingSenderUserName=data.get("GRPSUN");
                // Here the group sender name is read only when a group sender user name came with
                // the push, which keeps the pair together.
                if(incomingMsg.grpPingSenderUserName!=null){
                    incomingMsg.grpPingSenderName=data.get("SNPUB");
                }
                incomingMsg.msgPostedBy=data.get("by");
                // The post time is parsed only when the poster is also present.
                if(incomingMsg.msgPostedBy!=null && data.get("at")!=null){
                    incomingMsg.msgPostedAt= Utils.StringToDateTime(data.get("at"),"dd-MM-yyyy HH-mm-ss");
                }
                incomingMsg.replyToMsgOf=data.get("rwho");
                if(incomingMsg.replyToMsgOf!=null){
                    incomingMsg.msgRepliedBy=data.get("rby");
                    if(data.get("rat")!=null){
                        incomingMsg.msgRepliedAt= Utils.StringToDateTime(data.get("rat"),"dd-MM-yyyy HH-mm-ss");
                    }
                    // Once rwho is present, rtyp is required. Without it, Integer.valueOf throws
                    // and the push is dropped.
                    incomingMsg.msgTypeOfMsgRepliedTo=Integer.valueOf(data.get("rtyp"));
                    incomingMsg.msgRepliedTo=data.get("rmsg");
                }

                // Here importance is read as a boolean string, so only "true" (any case) marks it.
                // The stanza path looks for "HI" instead.
                incomingMsg.isImportant=Boolean.valueOf(data.get("IMPLVL"));
                incomingMsg.origUserNameFromSupport=data.get("MU");
            }
            if(incomingMsg != null) {
                // isSrcPush is true exactly when a data map was supplied, even if a packet was
                // also given.
                processReceivedPacket(incomingMsg,(data!=null)?true:false);
            }
        } catch (NumberFormatException ex) {
            Utils.Log(ex, "Excpn1RecdMsg_nuw", "Excpn1RecdMsg:");
        }
        catch (Exception ex){
            Utils.Log(ex, "Excpn2RecdMsg_nuw", "Excpn2RecdMsg:");
        }
    }
    /**
     * First step of dispatch. Content-bearing types are checked for repeat delivery on the calling
     * thread, before anything is queued. Everything else, including status and receipt types, is
     * queued unchecked. The queued work runs on receivedQueue, so the process* methods below run
     * one message at a time, in arrival order.
     */
    private void processReceivedPacket(final MyMessage incomingMsg, boolean isSrcPush) {
        int msgType=incomingMsg.msgType;
        // duplicate delivery of these message types is dropped
        if (msgType == MyMessage.MSG_TYPE_TEXT || msgType == MyMessage.MSG_TYPE_IMAGE || msgType == MyMessage.MSG_TYPE_VIDEO || msgType == MyMessage.MSG_TYPE_FILE || msgType == MyMessage.MSG_TYPE_POLL_NEW || msgType == MyMessage.MSG_TYPE_SVC_ENQ_RESP
                || msgType == MyMessage.MSG_TYPE_STICKER || msgType == MyMessage.MSG_TYPE_FIND_ME_STOPPED || msgType == MyMessage.MSG_TYPE_CONF_INVITE || msgType == MyMessage.MSG_TYPE_WEB_OUT_MYMSG_TXT || msgType == MyMessage.MSG_TYPE_WEB_OUT_MYMSG_FILE
                || msgType == MyMessage.MSG_TYPE_REMINDER || msgType == MyMessage.MSG_TYPE_SVC_ENQ_REQ || msgType == MyMessage.MSG_TYPE_ROUTE || msgType == MyMessage.MSG_TYPE_ROUTE_CUSTOM) {
            // isANewMessage judges the message by the current time, its ID and its sender. For a
            // repeat, the sender's pending queue is still flushed, so a peer that resends because
            // it missed our replies gets them now. The trailing number passed to
            // sendPendingMessages differs at each call site in this class and is passed through as
            // it stands.
            if (MessagesHelper.getMessageInstance().isANewMessage(System.currentTimeMillis(), incomingMsg.messageID, incomingMsg.messageUserName) == false) {
                MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(incomingMsg.messageUserName);
                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(incomingMsg.messageUserName, MyMessage.PENDING_ALL, 11);
                return;
            }
        }
        // The Thread object is used only as a Runnable. It is handed to the executor and never
        // started on its own.
        Thread workerThread = new Thread() {
            public void run() {
                try {
                    // No profile in memory means the app state is not loaded, for example when a
                    // push woke the process. Boot-up runs first and its result is stored globally.
                    // The steps after this still run whether boot-up succeeded or not.
                    if (MessagesHelper.getMessageInstance().getMyProfile() == null) {
                        Utils.IsAppBootUpSuccess=Utils.ProcessAppBootUp();
                    }
                    // Messages from our own user name, compared without regard to letter case, are
                    // dropped.
                    if (incomingMsg.messageUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
                        return;
                    }
                    MyContact contactInfo = MessagesHelper.getMessageInstance().getContact(incomingMsg.messageUserName);
                    // Stores the time of the latest incoming traffic under "prsnt". Location
                    // coordinate messages do not count, and nothing is stored while appContext is
                    // null. This runs before the blocked-contact check, so traffic from blocked
                    // users still updates the time.
                    if (incomingMsg.msgType != MyMessage.MSG_TYPE_FIND_ME_COORD && XMPPConnHelper.getXmppConnInstance().appContext!=null) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("prsnt", System.currentTimeMillis());
                        editor.apply();
                    }
                    if (XMPPConnHelper.getXmppConnInstance().isBlockedContact(incomingMsg.messageUserName)) {
                        return;
                    }
                    else if (contactInfo != null && contactInfo.contactType == 1 && !contactInfo.fcmEnabled) {
                        contactInfo.fcmEnabled = DbHelper.getDbHelperInstance().updateFCMStatus(incomingMsg.messageUserName, true);
                    }
                    // A message counts as a group message when it carries a group sender user
                    // name.
                    boolean isGroupPing = incomingMsg.grpPingSenderUserName != null;
                    String grpPingerName=null;
                    if (isGroupPing) {
                        // Our own messages echoed back through a group are dropped.
                        if (incomingMsg.grpPingSenderUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
                            return;
                        }
                        grpPingerName=incomingMsg.grpPingSenderName;
                    }
                    // A null body drops the message whatever its type, including receipts and
                    // status updates.
                    if (incomingMsg.messageBody == null) {
                        return;
                    }
                    switch (incomingMsg.msgType) {
                        case MyMessage.MSG_TYPE_TEXT:
                        case MyMessage.MSG_TYPE_SVC_ENQ_REQ:
                        case MyMessage.MSG_TYPE_SVC_ENQ_RESP:
                        case MyMessage.MSG_TYPE_PRICE_DROP_ALERT:
                        case MyMessage.MSG_TYPE_PHARMA_PRESCP:
                        case MyMessage.MSG_TYPE_PHARMA_OFFER:
                        case MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT:
                        case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT:
                        case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM:
                        case MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED:
                        case MyMessage.MSG_TYPE_PHARMA_ORD_RATING:
                        case MyMessage.MSG_TYPE_CONF_INVITE:
                        case MyMessage.MSG_TYPE_WEB_OUT_MYMSG_TXT:
                            // In debug mode a trace line is appended to a global buffer, which is
                            // created on first use.
                            if(Utils.isDebugOn){
                                String tmpStr=incomingMsg.messageID+":"+incomingMsg.msgIdFromOrigin+":"+incomingMsg.msgIdOrigPost+":"+incomingMsg.messageBody;
                                if(Utils.sbTestGlobal==null){
                                    Utils.sbTestGlobal=new StringBuilder();
                                }
                                Utils.sbTestGlobal.append("IncomingTxt:"+tmpStr+"\n");
                            }
                            // After the message is stored, skip counters are reset and everything
                            // pending for the sender is sent, so our outstanding messages and
                            // receipts follow while the peer is reachable.
                            processIncomingMessage(incomingMsg, isGroupPing, contactInfo,grpPingerName);
                            MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(incomingMsg.messageUserName);
                            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(incomingMsg.messageUserName, MyMessage.PENDING_ALL, 4);
                            return;
                        case MyMessage.MSG_TYPE_IMAGE:
                        case MyMessage.MSG_TYPE_VIDEO:
                        case MyMessage.MSG_TYPE_FILE:
                        case MyMessage.MSG_TYPE_WEB_OUT_MYMSG_FILE:
                            try {
                                // The pending queue is flushed only when processIncomingAttachment
                                // returns true. That happens only when the attachment was stored
                                // for a one-to-one contact. Group attachments and rejected bodies
                                // skip the flush.
                                if (processIncomingAttachment(incomingMsg, incomingMsg.msgIdFromOrigin, incomingMsg.msgIdOrigPost, isGroupPing, incomingMsg.messageBody, incomingMsg.messageUserName, contactInfo, incomingMsg.grpPingSenderUserName, grpPingerName, incomingMsg.msgPostedBy, incomingMsg.msgPostedAt)) {
                                    MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(incomingMsg.messageUserName);
                                    XMPPConnHelper.getXmppConnInstance().sendPendingMessages(incomingMsg.messageUserName, MyMessage.PENDING_ALL, 7);
                                }
                            } catch (Exception ex) {
                                Utils.Log(ex, "Excpn3ProcessIncomingPkt_nuw", "");
                            }
                            return;
                        case MyMessage.MSG_TYPE_FIND_ME_COORD:
                        case MyMessage.MSG_TYPE_USR_LEFT:
                        case MyMessage.MSG_TYPE_GROUPNAME_CHANGED:
                        case MyMessage.MSG_TYPE_GRP_CREATED:
                        case MyMessage.MSG_TYPE_USR_ADDED:
                        case MyMessage.MSG_TYPE_USR_REMOVED:
                        case MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED:
                        case MyMessage.MSG_TYPE_ADMIN_ADDED:
                        case MyMessage.MSG_TYPE_ADMIN_REMOVED:
                        case MyMessage.MSG_TYPE_FIND_ME_STOPPED:
                            processIncomingMessage(incomingMsg, isGroupPing, contactInfo,grpPingerName);
                            // A removal notice whose body contains our own user name means we left
                            // the group, so the group is closed locally and nothing is flushed to
                            // it.
                            if (incomingMsg.msgType == MyMessage.MSG_TYPE_USR_REMOVED && incomingMsg.messageBody.contains(MessagesHelper.getMessageInstance().getMyUserName())) {
                                XMPPConnHelper.getXmppConnInstance().removedFromGroup(incomingMsg.messageUserName);
                            } else if(incomingMsg.msgType != MyMessage.MSG_TYPE_FIND_ME_COORD) {
                                MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(incomingMsg.messageUserName);
                                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(incomingMsg.messageUserName, MyMessage.PENDING_ALL, 5);
                            }
                            return;
                        case MyMessage.MSG_TYPE_POLL_NEW:
                        case MyMessage.MSG_TYPE_REMINDER:
                        case MyMessage.MSG_TYPE_STICKER:
                        case MyMessage.MSG_TYPE_ROUTE:
                        case MyMessage.MSG_TYPE_ROUTE_CUSTOM:
                            processIncomingMessage(incomingMsg, isGroupPing, contactInfo,grpPingerName);
                            MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(incomingMsg.messageUserName);
                            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(incomingMsg.messageUserName, MyMessage.PENDING_ALL, 6);
                            return;
                        case MyMessage.MSG_TYPE_TEXT_WEB_CLIENT:
                            // Web-client text is stored through its own path, which skips reply
                            // handling and receipt sending.
                            processIncomingTextFromWeb(incomingMsg, incomingMsg.messageBody, incomingMsg.msgType, contactInfo, incomingMsg.msgIdFromOrigin);
                            MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(incomingMsg.messageUserName);
                            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(incomingMsg.messageUserName, MyMessage.PENDING_ALL, 9);
                            return;
                        case MyMessage.MSG_TYPE_AM_ONLINE:
                            // When support relays an online notice, MU names the user it is really
                            // about. That user's contact is looked up and handled instead of the
                            // relaying account.
                            if (incomingMsg.origUserNameFromSupport != null) {
                                MyContact origContact = MessagesHelper.getMessageInstance().getContact(incomingMsg.origUserNameFromSupport);
                                processUserIsOnlineEvent(incomingMsg.origUserNameFromSupport, origContact, incomingMsg.msgIdFromOrigin,incomingMsg.isPhoneContact);
                                return;
                            }
                            processUserIsOnlineEvent(incomingMsg.messageUserName, contactInfo, incomingMsg.msgIdFromOrigin,incomingMsg.isPhoneContact);
                            return;
                        case MyMessage.MSG_TYPE_STATUS_DELIVERED:
                        case MyMessage.MSG_TYPE_STATUS_READ:
                            // The status is first applied to the in-memory chat row, and all
                            // screens are told, before anything is written to the database.
                            MessagesHelper.getMessageInstance().setChatRowStatus(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, 1, incomingMsg.msgType);
                            invokeStatusChanged(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, 1, incomingMsg.msgType, "ALL");
                            // For one-to-one chats the database row is updated as well. A
                            // receipt-received entry is queued only if a row changed, and the
                            // receipt itself is sent in either case. Group statuses stop after the
                            // screen update.
                            if (!isGroupPing) {
                                boolean isMsgUpdated = updateMsgStatus(incomingMsg.messageUserName, incomingMsg, incomingMsg.msgIdFromOrigin, incomingMsg.messageBody, 1, incomingMsg.msgType, contactInfo, incomingMsg.messageID);
                                // DELIVERED maps to DELIVERY_RECEIPT_RECD, and every other status
                                // reaching this point (READ) maps to READ_RECEIPT_RECD.
                                int receiptType = incomingMsg.msgType==MyMessage.MSG_TYPE_STATUS_DELIVERED?MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD;
                                if (isMsgUpdated) {
                                    XMPPConnHelper.getXmppConnInstance().addReceiptToPendingQ(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, receiptType);
                                }
                                XMPPConnHelper.getXmppConnInstance().sendReceipt(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, receiptType, null, false);
                                MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(incomingMsg.messageUserName);
                                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(incomingMsg.messageUserName, MyMessage.PENDING_ALL, 8);
                            }
                            return;
                        case MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:
                        case MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD:
                        case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS_RECD:
                        case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED_RECD:
                            // The peer confirms one of our receipts or recall replies. Its pending
                            // entry is cleared and the stored status updated, and nothing is sent
                            // back.
                            MessagesHelper.getMessageInstance().updatePendingMsgStatus(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, incomingMsg.msgType);
                            DbHelper.getDbHelperInstance().updateUserMessageStatus(incomingMsg.msgIdFromOrigin,incomingMsg.messageBody,incomingMsg.msgType,0,incomingMsg.messageUserName,false,-1L);
                            return;
                        case MyMessage.MSG_TYPE_ONLINE_STATUS_RECD:
                        case MyMessage.MSG_TYPE_PRIVACY_CHANGED_RECD:
                        case MyMessage.MSG_TYPE_FBTOKEN_CHANGED_RECD:
                        case MyMessage.MSG_TYPE_IS_PHONE_CONTACT_RECD:
                            // Confirmations for online, privacy, token and phone-contact notices
                            // only clear the matching pending entry.
                            MessagesHelper.getMessageInstance().updatePendingMsgStatus(incomingMsg.messageUserName,incomingMsg.msgIdFromOrigin,incomingMsg.msgType);
                            return;
                        case MyMessage.MSG_TYPE_IS_PHONE_CONTACT:
                            // The sender says whether we are in their phone book. The ISC value is
                            // compared with ISPHONECONTACT to get a boolean.
                            processAmPhoneContactStatus(incomingMsg.messageUserName, contactInfo, incomingMsg.msgIdFromOrigin,incomingMsg.isPhoneContact==MyMessage.ISPHONECONTACT);
                            return;
                        case MyMessage.MSG_TYPE_USER_STATUS_REQ:
                            // A status request is answered at once. A response is decoded by
                            // Utils.getUserOnlineStatus and handed to the user-events listener.
                            sendOnlineStatus(incomingMsg.messageUserName);
                            return;
                        case MyMessage.MSG_TYPE_USER_STATUS_RESP:
                            IEventsHandlerUser.getEventHandlerInstance().UserOnlineStatusReceived(Utils.getUserOnlineStatus(incomingMsg.msgType,incomingMsg.messageBody));
                            return;
                        case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
                        case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
                        {
                            // RECALL_REQ asks us to withdraw a message the sender sent us, and is
                            // applied with status 0. RECALL_SUCCESS reports that the peer withdrew
                            // one of ours, and is applied with status 1.
                            boolean isUpdated = updateMsgStatus(incomingMsg.messageUserName, incomingMsg, incomingMsg.msgIdFromOrigin, incomingMsg.messageBody, incomingMsg.msgType==MyMessage.MSG_TYPE_STATUS_RECALL_REQ?0:1, incomingMsg.msgType, contactInfo,incomingMsg.messageID);
                            if (incomingMsg.msgType == MyMessage.MSG_TYPE_STATUS_RECALL_REQ) {
                                // A recall that changed a row removes its notification, rebuilds
                                // the chat-list preview from the new last message, removes the
                                // bubble from an open conversation, refreshes the main screen and
                                // dismisses any reminder. It then reports success, with the group
                                // flag sent as "true" or "false". A recall that matched nothing is
                                // answered with RECALL_FAILED.
                                if (isUpdated) {
                                    Utils.removeNotification(incomingMsg.msgIdFromOrigin);
                                    RowItem lastMsg = DbHelper.getDbHelperInstance().getLastMsg(incomingMsg.messageUserName);
                                    if (lastMsg != null) {
                                        RowItem chatRow = MessagesHelper.getMessageInstance().getChatRow(incomingMsg.messageUserName);
                                        if (chatRow != null) {
                                            chatRow.setMessageID(lastMsg.getMessageID());
                                            chatRow.setMsgDirection(lastMsg.getMsgDirection());
                                            chatRow.setLastMsg(lastMsg.getLastMsg());
                                            chatRow.setLastMsgDate(lastMsg.getLastMsgDate());
                                            chatRow.setPingStatus(lastMsg.getPingStatus());
                                            // The preview takes its importance flag from the
                                            // recall message, not from the new last message.
                                            chatRow.isImportant = incomingMsg.isImportant;
                                        }
                                    }
                                    if (MessagesHelper.getMessageInstance().getCurrentContactProfile() != null
                                            && incomingMsg.messageUserName.equals(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName)) {
                                        IEventsHandlerRecall.getEventHandlerInstance().RemoveMsg(incomingMsg.msgIdFromOrigin, "CONV");
                                    }
                                    invokeRefreshViewEvent("MAIN");
                                    Utils.dismissReminder(MessagesHelper.getMessageInstance().getReminderReqCode(incomingMsg.msgIdFromOrigin));
                                    XMPPConnHelper.getXmppConnInstance().sendReceipt(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS, String.valueOf(isGroupPing), true);
                                } else {
                                    XMPPConnHelper.getXmppConnInstance().sendReceipt(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, MyMessage.MSG_TYPE_STATUS_RECALL_FAILED, null, true);
                                }
                            } else {
                                // The peer withdrew our message. We acknowledge, mark group copies
                                // as recalled, and change the preview status only if the preview
                                // still shows that message.
                                XMPPConnHelper.getXmppConnInstance().sendReceipt(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS_RECD, null, true);
                                if (isGroupPing) {
                                    DbHelper.getDbHelperInstance().updateGrpMsgRecallStatus(incomingMsg.msgIdFromOrigin, incomingMsg.msgType, incomingMsg.messageUserName, incomingMsg.grpPingSenderUserName);
                                }
                                RowItem tempRow = MessagesHelper.getMessageInstance().getChatRow(incomingMsg.messageUserName);
                                if (tempRow != null && tempRow.getMessageID() == incomingMsg.msgIdFromOrigin) {
                                    tempRow.setPingStatus(MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS);
                                }
                            }
                            // Screens get status 1 for a completed recall and 0 for a recall
                            // request.
                            int sentStatusFlag=incomingMsg.msgType==MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS?1:0;
                            invokeStatusChanged(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, sentStatusFlag, incomingMsg.msgType, "ALL");
                            return;
                        }
                        case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED:
                        {
                            // A failed recall leaves the message in place. The preview, if it
                            // shows that message, returns to READ.
                            updateMsgStatus(incomingMsg.messageUserName, incomingMsg, incomingMsg.msgIdFromOrigin, incomingMsg.messageBody, 1, incomingMsg.msgType, contactInfo,incomingMsg.messageID);
                            XMPPConnHelper.getXmppConnInstance().sendReceipt(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, MyMessage.MSG_TYPE_STATUS_RECALL_FAILED_RECD, null, true);
                            if (isGroupPing) {
                                DbHelper.getDbHelperInstance().updateGrpMsgRecallStatus(incomingMsg.msgIdFromOrigin, incomingMsg.msgType, incomingMsg.messageUserName, incomingMsg.grpPingSenderUserName);
                            } else {
                                RowItem tempItem = MessagesHelper.getMessageInstance().getChatRow(incomingMsg.messageUserName);
                                if (tempItem != null && tempItem.getMessageID() == incomingMsg.msgIdFromOrigin) {
                                    tempItem.setPingStatus(MyMessage.MSG_TYPE_STATUS_READ);
                                }
                            }
                            invokeStatusChanged(incomingMsg.messageUserName, incomingMsg.msgIdFromOrigin, 1, incomingMsg.msgType, "ALL");
                            return;
                        }
                        case MyMessage.MSG_TYPE_PRIVACY_CHANGED:
                            // The sender's LCH time is passed along so that older privacy changes
                            // can be ignored.
                            processUserPrivacyChanged(incomingMsg.messageUserName, contactInfo, incomingMsg.msgIdFromOrigin,incomingMsg.lastChanged);
                            return;
                        case MyMessage.MSG_TYPE_FBTOKEN_CHANGED:
                            processFbTokenChanged(incomingMsg.messageUserName,contactInfo,incomingMsg.msgIdFromOrigin,incomingMsg.messageBody);
                            return;
                        case MyMessage.MSG_TYPE_POLL_UPDATE:
                            // Poll responses are fetched on a separate thread, so the receive
                            // queue does not wait for them.
                            updatePollResponse(incomingMsg.messageUserName, contactInfo, isGroupPing, incomingMsg.messageBody);
                            return;
                        case MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL:
                        {
                            // The body is an Offer in JSON. Malformed JSON throws, and the
                            // exception is logged by the catch below.
                            Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);
                            DbHelper.getDbHelperInstance().updatePrescriptionOrderStatus(offer,-1L,null);
                            return;
                        }
                        case MyMessage.MSG_TYPE_PHARMA_ORD_LOCKED:
                        {
                            Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);
                            // An order locked by another pharmacist is recorded. A lock naming our
                            // own user name is ignored. A missing pharmaUserName throws and is
                            // logged.
                            if (!offer.pharmaUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
                                DbHelper.getDbHelperInstance().updatePrescriptionOrderStatus(offer,-1L,null);
                            }
                            return;
                        }
                        case MyMessage.MSG_TYPE_USER_TYPING_STARTED:
                        case MyMessage.MSG_TYPE_USER_TYPING_STOPPED:
                        case MyMessage.MSG_TYPE_USER_IMG_SEND_STARTED:
                        case MyMessage.MSG_TYPE_USER_IMG_SEND_STOPPED:
                        case MyMessage.MSG_TYPE_USER_VIDEO_SEND_STARTED:
                        case MyMessage.MSG_TYPE_USER_VIDEO_SEND_STOPPED:
                        case MyMessage.MSG_TYPE_USER_FILE_SEND_STARTED:
                        case MyMessage.MSG_TYPE_USER_FILE_SEND_STOPPED:
                            // Typing and upload indicators are passed straight to the user-events
                            // listener and never stored.
                            IEventsHandlerUser.getEventHandlerInstance().UserAction(incomingMsg.messageUserName, incomingMsg.grpPingSenderUserName, grpPingerName, incomingMsg.msgType);
                            return;
                        default:
                            // Unknown message types are ignored without logging.
                            return;
                    }
                } catch (NumberFormatException ex) {
                    // Failures are caught inside the task, so the executor thread survives and
                    // later messages keep being processed.
                    Utils.Log(ex, "Excpn1ProcessIncomingPkt_nuw", "");
                } catch (Exception ex) {
                    Utils.Log(ex, "Excpn2ProcessIncomingPkt_nuw", "");
                }
            }
        };
        receivedQueue.execute(workerThread);
    }
    /**
     * Registers the app's broadcast receivers and a contacts observer on appContext. Each
     * registration has its own try, so one failure, including a null appContext, is printed and
     * the rest still register. Each call creates and registers new receiver objects.
     */
    public void registerAllReceivers(){
        try {
            // Screen on and screen off broadcasts go to ScreenReceiver.
            IntentFilter screenStateFilter = new IntentFilter("android.intent.action.SCREEN_ON");
            screenStateFilter.addAction("android.intent.action.SCREEN_OFF");
            ScreenReceiver mySRec = new ScreenReceiver();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(mySRec, screenStateFilter);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            // register SimStateChangedReceiver
            IntentFilter simStateFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            SimStateChangedReceiver mySimStateRec = new SimStateChangedReceiver();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(mySimStateRec, simStateFilter);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            // Phone state changes and outgoing calls go to PhoneBroadcastReceiver, through one
            // filter with both actions.
            IntentFilter phoneCallFilter=new IntentFilter();
            phoneCallFilter.addAction("android.intent.action.PHONE_STATE");
            phoneCallFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
            PhoneBroadcastReceiver myCallRec = new PhoneBroadcastReceiver();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(myCallRec,phoneCallFilter);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            IntentFilter sipCallFilter=new IntentFilter();
            // These two actions are app-defined strings, so only broadcasts sent with exactly
            // these action names reach the receivers.
            sipCallFilter.addAction("android.cclib.sip.CALL");
            SipCallActionReceiver mySipCallRec = new SipCallActionReceiver();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(mySipCallRec,sipCallFilter);
            IntentFilter connIPCallFilter=new IntentFilter();
            connIPCallFilter.addAction("android.cclib.sip.CONNCHK");
            IPCallConnReceiver connIPCallRec = new IPCallConnReceiver();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(connIPCallRec,connIPCallFilter);
            IntentFilter sipCallNotifFilter=new IntentFilter();
            SipCallNotifActionReceiver mySipCallNotifRec = new SipCallNotifActionReceiver();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(mySipCallNotifRec,sipCallNotifFilter);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            IntentFilter alarm = new IntentFilter();
            OneShotAlarm2 oneShotAlarm = new OneShotAlarm2();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(oneShotAlarm,alarm);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            IntentFilter alarm = new IntentFilter();
            LoopAlarm loopAlarm = new LoopAlarm();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(loopAlarm,alarm);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            IntentFilter alarm = new IntentFilter();
            OwnWifi myOwnWifi = new OwnWifi();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(myOwnWifi,alarm);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            IntentFilter alarm = new IntentFilter();
            OneShotLocation oneShotLocation = new OneShotLocation();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(oneShotLocation,alarm);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            IntentFilter alarm = new IntentFilter();
            LoopLocation loopLocation = new LoopLocation();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(loopLocation,alarm);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            IntentFilter alarm = new IntentFilter();
            Receiver receiver = new Receiver();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(receiver,alarm);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            // Broadcasts that start or stop the SIP client go to PhoneStart.
            IntentFilter alarm = new IntentFilter("org.sipdroid.START_SIPDROID");
            alarm.addAction("org.sipdroid.STOP_SIPDROID");
            PhoneStart phonesStart = new PhoneStart();
            XMPPConnHelper.getXmppConnInstance().appContext.registerReceiver(phonesStart,alarm);
        }
        catch (Exception ex){ex.printStackTrace();
        }
        try {
            // a contact added to the phone book is checked for being on NuWay
            Context context = XMPPConnHelper.getXmppConnInstance().appContext;
            // The true argument also reports changes to rows under the contacts URI, so an edit to
            // any single contact fires the observer. The Handler delivers its callbacks on the
            // main thread.
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                    new NuWayContentObserver(new Handler(Looper.getMainLooper()), context));
        }
        catch (Exception ex){ex.printStackTrace();
        }
    }
    /**
     * Calls ProfileChanged on each listener registered under "ProfileChanged". The method reads
     * the registry snapshot once, so concurrent registrations cannot disturb the loop. If one
     * listener throws, the listeners after it in HashMap order are skipped. The same holds for the
     * other invoke* methods except invokeTextMessageIncomingEvent.
     */
    public void invokeProfileChangedEvent(MyContact changedContact){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("ProfileChanged");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                entry.getValue().ProfileChanged(changedContact);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Passes the new picture bytes, their image ID and the owning user name to each
     * "ProfilePicChanged" listener. This file calls it after a group picture update has been
     * written to the database.
     */
    public void invokeProfilePicChangedEvent(byte[] bytes,int newImgID,String userName){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("ProfilePicChanged");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                entry.getValue().ProfilePicChanged(bytes,newImgID,userName);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Each listener gets its own try, so one failing screen does not stop the others from
     * receiving the new message.
     */
    public void invokeTextMessageIncomingEvent(MyMessage incomingMsg,String userName){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("TextMessageIncoming");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                try {
                    entry.getValue().TextMessageReceived(incomingMsg,userName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex){
        }
    }
    /**
     * Tells "NetworkStatusChanged" listeners about reachability. Failures are swallowed without
     * printing.
     */
    public void invokeNetworkStatusChanged(int reachable){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("NetworkStatusChanged");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                entry.getValue().NetworkStatusChanged(reachable);
            }
        }
        catch (Exception ex){
        }
    }
    /**
     * Passes a message's new status to "StatusChanged" listeners. The screenName argument names
     * which screens should react, and this file always passes "ALL".
     */
    public void invokeStatusChanged(String userName,long msgID,int newStatus,int msgType,String screenName){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("StatusChanged");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                entry.getValue().StatusChanged(userName,msgID,newStatus,msgType,screenName);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Passes changed message data with its status and type to "DataChanged" listeners. It is not
     * called from this file.
     */
    public void invokeDataChanged(String userName,long msgID,String data,int status,int msgType,String screenName){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("DataChanged");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                entry.getValue().DataChanged(userName,msgID,data,status,msgType,screenName);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Asks "RefreshView" listeners to redraw. This file passes "MAIN" after a recall and "ALL"
     * after a recall request is written.
     */
    public void invokeRefreshViewEvent(String scopeName){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("RefreshView");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                entry.getValue().RefreshView(scopeName);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Tells "ClearBadgeCount" listeners to clear the unread badge for one user.
     */
    public void ClearBadgeCount(String userName){
        try{
            HashMap<String,Events> eventReqLst=eventReqList.get("ClearBadgeCount");
            if (eventReqLst==null){ return; }
            for (Map.Entry<String, Events> entry : eventReqLst.entrySet()) {
                entry.getValue().ClearBadgeCount(userName);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Sends the attachment of one pending message on a new thread. If the pending message is
     * missing, nothing is sent. After a successful send, its skip counter goes up by one. Errors
     * are swallowed, so the caller learns nothing of failure.
     */
    public void uploadAttachment(final String senderUserName, final long messageID){
        final Thread uploadAttachmentThread = new Thread() {
            public void run() {
                try{
                PendingMessage pendingMessage=MessagesHelper.getMessageInstance().getPendingMessage(senderUserName,messageID);
                    if (pendingMessage!=null) {
                        boolean isMsgSent=XMPPConnHelper.getXmppConnInstance().sendAttachment(pendingMessage);
                        if(isMsgSent) {
                            pendingMessage.setSkipCounter(pendingMessage.getSkipCounter()+1);
                        }
                    }
                }
                catch (Exception ex){
                }
            }
        };
        uploadAttachmentThread.start();
    }

    /**
     * Downloads one attachment on a new thread and reports the outcome to the attachment listener.
     * A returned file URI means success. A null URI or any exception is reported as a cancelled
     * download, keyed by the local message ID.
     */
    public void downloadAttachment(final String msgFromUserName,final long msgID,final long msgIDFromOrigin,final int msgType,final String fileNameOnServer, final String fileNameLocal, final String fileSize){
        final Thread downloadAttachmentThread = new Thread() {
            public void run() {
                try{
                    String fileUriReturned = AttachmentManager.downloadAttachment(msgID,msgType, fileNameOnServer, fileNameLocal, fileSize);
                    if (fileUriReturned!=null) {
                        IEventsHandlerAttachments.getEventHandlerInstance().AttachmentDownloaded(msgFromUserName,msgID,fileUriReturned,fileSize);
                    }
                    else{
                        IEventsHandlerAttachments.getEventHandlerInstance().DownloadCancelled(msgFromUserName,msgID);
                    }
                }
                catch (Exception ex){
                    IEventsHandlerAttachments.getEventHandlerInstance().DownloadCancelled(msgFromUserName,msgID);
                    if(Utils.isDebugOn) {
                        // The debug buffer is appended to directly here, so this relies on it
                        // having been created earlier in debug mode.
                        Utils.sbTestGlobal.append("Excpn3Download:" + ex.getMessage() + "\n");
                    }
                }
            }
        };
        downloadAttachmentThread.start();
    }

    /**
     * Handles a peer's online notice. An online-status receipt is always queued and the queue
     * flushed. What gets flushed depends on how long ago we last sent to this contact. For a known
     * contact it also records when the notice arrived and brings our stored phone-book status in
     * line with the peer's. The pending online-notification request for the user is cancelled at
     * the end.
     */
    private void processUserIsOnlineEvent(String senderUserName,MyContact contactInfo,long msgIDFromOrigin,int isPhoneCont){
        if(contactInfo!=null) {
            long currentTimeMillis=System.currentTimeMillis();
            long elapsedTimeMs=currentTimeMillis - contactInfo.lastMsgSent;
            // More than a minute since our last send resets skip counters and sends everything.
            // Otherwise only receipts go. For example, a last send 90 s ago gives 90000 > 60000
            // and a full flush, while 20 s ago sends receipts only.
            if(elapsedTimeMs>60000L) {
                MessagesHelper.getMessageInstance().resetSkipCountPendingMessages(senderUserName);
                XMPPConnHelper.getXmppConnInstance().addReceiptToPendingQ(senderUserName,-1L, MyMessage.MSG_TYPE_ONLINE_STATUS_RECD);
                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(senderUserName, MyMessage.PENDING_ALL, 10);
            }
            else{
                XMPPConnHelper.getXmppConnInstance().addReceiptToPendingQ(senderUserName,-1L, MyMessage.MSG_TYPE_ONLINE_STATUS_RECD);
                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(senderUserName, MyMessage.PENDING_ALL_RECEIPTS, 11);
            }
            contactInfo.lastAmOnlineRecd=currentTimeMillis;
            DbHelper.getDbHelperInstance().updateAmOnlineLastRecd(senderUserName,currentTimeMillis);
            // -1 means the peer did not say. Otherwise privacy is updated only when the peer's
            // view differs from ours, and the stored change time is kept.
            if(isPhoneCont>-1) {
                boolean bIsAmPhoneCont = isPhoneCont== MyMessage.ISPHONECONTACT;
                if(bIsAmPhoneCont!=contactInfo.amPhoneContact) {
                    XMPPConnHelper.getXmppConnInstance().UpdateUserPrivacy(contactInfo,bIsAmPhoneCont, contactInfo.privacyLastChanged);
                }
            }
        }
        else{
            // For an unknown sender only receipts are flushed, because there is no last-send time
            // to compare.
            XMPPConnHelper.getXmppConnInstance().addReceiptToPendingQ(senderUserName,-1L, MyMessage.MSG_TYPE_ONLINE_STATUS_RECD);
            XMPPConnHelper.getXmppConnInstance().sendPendingMessages(senderUserName, MyMessage.PENDING_ALL_RECEIPTS, 12);
        }
        XMPPConnHelper.getXmppConnInstance().cancelOnlineNotifRequest(senderUserName);
    }
    /**
     * Applies a peer's privacy change only if its time is strictly later than the one stored. The
     * stored phone-contact flag is kept, the new time is recorded, and receipt is confirmed. Equal
     * or older times, and unknown senders, are neither applied nor acknowledged, so the peer keeps
     * the notice pending.
     */
    private void processUserPrivacyChanged(String senderUserName,MyContact contactInfo,long msgIDFromOrigin,long lastChangedParam){
        if(contactInfo!=null) {
            if(lastChangedParam>contactInfo.privacyLastChanged) {
                boolean isAmPhoneCon = contactInfo.amPhoneContact;
                try {
                    XMPPConnHelper.getXmppConnInstance().UpdateUserPrivacy(contactInfo, isAmPhoneCon, lastChangedParam);
                    XMPPConnHelper.getXmppConnInstance().sendReceipt(senderUserName, msgIDFromOrigin, MyMessage.MSG_TYPE_PRIVACY_CHANGED_RECD, null, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Stores a contact's new push token when it differs from the stored one, ignoring letter case.
     * The change is confirmed only if the database write reports success. The body is never null
     * here because the worker returns earlier on a null body. Unknown senders are ignored.
     */
    private void processFbTokenChanged(String senderUserName,MyContact contactInfo,long msgIDFromOrigin,String fbToken){
        if(contactInfo!=null) {
            if(!fbToken.equalsIgnoreCase(contactInfo.fbToken)) {
                boolean amPhoneConOld = contactInfo.amPhoneContact;
                try {
                    if (DbHelper.getDbHelperInstance().updateFirebaseTokenContact(senderUserName, fbToken)) {
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(senderUserName, msgIDFromOrigin, MyMessage.MSG_TYPE_FBTOKEN_CHANGED_RECD, null, true);
                    }
                } catch (Exception ex) {

                }
            }
        }
    }
    /**
     * An unknown sender gets a temporary one-to-one contact (type 1), so UpdateUserPrivacy has
     * something to work on. Privacy is then updated and confirmed whether or not the sender was
     * known.
     */
    private void processAmPhoneContactStatus(String senderUserName,MyContact contactInfo,long msgIDFromOrigin,boolean amAlsoPhoneContact){
        if(contactInfo==null) {
            contactInfo=new MyContact();
            contactInfo.userName=senderUserName;
            contactInfo.contactType=1;
            contactInfo.amPhoneContact=amAlsoPhoneContact;
        }
        XMPPConnHelper.getXmppConnInstance().UpdateUserPrivacy(contactInfo, amAlsoPhoneContact,contactInfo.privacyLastChanged);
        XMPPConnHelper.getXmppConnInstance().sendReceipt(senderUserName, msgIDFromOrigin, MyMessage.MSG_TYPE_IS_PHONE_CONTACT_RECD, null, true);
    }
    /**
     * Applies a status or recall to a stored message and returns true when the database reports at
     * least one changed row. Any statusMsgType not listed changes nothing and returns false.
     */
    private boolean updateMsgStatus(String messageUserName, MyMessage incomingMsg, long msgIDFromOrigin, String msgBody, int statusType, int statusMsgType, MyContact senderContactInfo,long msgId) {
        boolean isUpdated = false;
        int affectedRows=0;
        switch (statusMsgType) {
            case MyMessage.MSG_TYPE_STATUS_DELIVERED:
            case MyMessage.MSG_TYPE_STATUS_READ:
            case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
            case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED:
                // The matching pending entry is cleared first, then the stored row. msgId lets the
                // database match on the sender's own message ID too.
                MessagesHelper.getMessageInstance().updatePendingMsgStatus(messageUserName,msgIDFromOrigin,statusMsgType);
                affectedRows=DbHelper.getDbHelperInstance().updateUserMessageStatus(msgIDFromOrigin, msgBody, statusMsgType, statusType, messageUserName, false, msgId);
                // If this was the message MessagesHelper last tracked as sent, that tracking is
                // reset to -1, so the status update leaves it without a target.
                if(msgIDFromOrigin==MessagesHelper.getMessageInstance().getLastMsgID()){
                    MessagesHelper.getMessageInstance().setLastMsgID(-1L);
                    MessagesHelper.getMessageInstance().setLastMsgTime(-1L);
                }
                break;
            case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
                // A recall request passes the sender's admin flag, which lets the database decide
                // on group messages, and -1 in place of a message ID. All views are refreshed even
                // when no row changed.
                affectedRows=DbHelper.getDbHelperInstance().updateUserMessageStatus(msgIDFromOrigin, msgBody, statusMsgType, statusType, messageUserName, incomingMsg.isFromGroupAdmin,-1L);
                getEventHandlerInstance().invokeRefreshViewEvent("ALL");
                break;
        }
        if(affectedRows>0){
            isUpdated=true;
        }
        return isUpdated;
    }

    private void sendOnlineStatus(String senderUserName) {
        // The status response uses the fixed message ID -11 and no body, and false as the last
        // argument, where most other replies in this file pass true.
        XMPPConnHelper.getXmppConnInstance().sendReceipt(senderUserName, -11L, MyMessage.MSG_TYPE_USER_STATUS_RESP, null,false);
    }

    /**
     * Stores one incoming message and reacts to it. The steps run in order: find or create the
     * sender's contact, turn group system events into readable text, read the notification
     * settings, run type-specific work, insert the row, send the receipt, update the chat-list
     * row, fire TextMessageIncoming and post the notification. Anything thrown inside is logged
     * and the remaining steps are skipped.
     */
    private void processIncomingMessage(MyMessage incomingMsg, boolean isGroupPing, MyContact senderContactInfo,String grpPingerName) {
        int msgTypeToStore=incomingMsg.msgType;
        Context context=XMPPConnHelper.getXmppConnInstance().appContext;
        try{
            ReplyToMsgAttributes replyToMsgAttributes=MessagesHelper.getMessageInstance().getReplyAttributes(incomingMsg);
            boolean isVisible,isNotifyOff,isToneOff;
            // A service enquiry sent to a group is accepted only if the fixed service-provider
            // contact exists and is flagged as a provider, and if fields 1 and 2 of the
            // ":::"-separated body match preferences 0 and 1. For example, "need:::catA:::areaB"
            // checks catA and areaB. A body with fewer than three fields is dropped.
            if(isGroupPing && incomingMsg.msgType==MyMessage.MSG_TYPE_SVC_ENQ_REQ){
                MyContact serviceProviderContact=MessagesHelper.getMessageInstance().getContact("180068929");
                if(serviceProviderContact==null || !serviceProviderContact.amAServiceProvider){
                    return;
                }
                String[] tempStr=incomingMsg.messageBody.split(":::");
                if(tempStr.length<=2 || !MessagesHelper.getMessageInstance().isInMyPref(0,tempStr[1]) || !MessagesHelper.getMessageInstance().isInMyPref(1,tempStr[2])){
                    return;
                }
            }
            Date now=Utils.getCurrentDateTime();
            long msgID=incomingMsg.messageID;
            int pingStatus,hiddenFlag;
            // type 133 is stored as a hidden text message
            if(incomingMsg.msgType!=MyMessage.MSG_TYPE_WEB_OUT_MYMSG_TXT){
                // Ordinary incoming messages are stored as DELIVERED and shown. The hidden case is
                // stored as already SENT.
                pingStatus=MyMessage.MSG_TYPE_STATUS_DELIVERED;
                hiddenFlag=0;
            }
            else{
                pingStatus=MyMessage.MSG_TYPE_STATUS_SENT;
                hiddenFlag=1;
                msgTypeToStore=MyMessage.MSG_TYPE_TEXT;
            }
            if(Utils.isDebugOn){
                Utils.sbTestGlobal.append("isContactNull:"+(senderContactInfo==null)+"\n");
            }
            MyMessage message;
            // For an unknown sender the message is built first and then a contact is looked for.
            // Groups use the group contact from XMPPConnHelper. One-to-one senders use the first
            // global search result, which is marked type 1 unless it is a group (type 2). If
            // neither lookup finds anything, the method returns below without storing the message.
            if(senderContactInfo==null){
                message = new MyMessage(msgID, incomingMsg.messageUserName, incomingMsg.messageUserName+"@xmpp.example", 1, incomingMsg.messageBody,null, msgTypeToStore,incomingMsg.grpPingSenderUserName, null,  incomingMsg.msgPostedBy, incomingMsg.msgPostedAt,incomingMsg.msgIdFromOrigin, incomingMsg.msgIdOrigPost,
                        replyToMsgAttributes.userWhoSentMsg,replyToMsgAttributes.userSendingResponse, replyToMsgAttributes.replyTextAt, replyToMsgAttributes.typeofMsgRepliedTo, replyToMsgAttributes.txtOfMsgRepliedTo, hiddenFlag, now,incomingMsg.isImportant,pingStatus,true,true);
                boolean createContactProfile=false;
                isVisible=false;
                if(isGroupPing){
                    senderContactInfo = XMPPConnHelper.getXmppConnInstance().getGroupContact(incomingMsg.messageUserName);
                    if(senderContactInfo!=null){
                        senderContactInfo.creationDate = Utils.getCurrentDateTime();
                        createContactProfile=true;
                    }
                }
                else{
                    if(Utils.isDebugOn){
                        Utils.sbTestGlobal.append("SearchIndContact:"+incomingMsg.messageUserName+"\n");
                    }
                    ArrayList<MyContact> contactDetails= Utils.searchGlobalContacts("Username", incomingMsg.messageUserName, "", false);
                    if(contactDetails!=null && contactDetails.size()>0){
                        senderContactInfo=contactDetails.get(0);
                        isVisible = Utils.IsAnExistingPhoneContact(incomingMsg.messageUserName);
                        if(senderContactInfo.contactType != 2) {
                            senderContactInfo.contactType=1;
                        }
                        createContactProfile=true;
                    }
                }
                if(createContactProfile) {
                    MessagesHelper.getMessageInstance().addContact(senderContactInfo);
                }
            }
            else {
                // For a known sender, visibility follows the phone-book flag. The group sender
                // user name is not passed to the constructor here and is filled in later for group
                // messages.
                isVisible=senderContactInfo.isMyPhoneContact;
                message = new MyMessage(msgID, incomingMsg.messageUserName, incomingMsg.messageUserName+"@xmpp.example",1, incomingMsg.messageBody,null, msgTypeToStore, null, null, incomingMsg.msgPostedBy, incomingMsg.msgPostedAt, incomingMsg.msgIdFromOrigin, incomingMsg.msgIdOrigPost,
                        replyToMsgAttributes.userWhoSentMsg, replyToMsgAttributes.userSendingResponse, replyToMsgAttributes.replyTextAt, replyToMsgAttributes.typeofMsgRepliedTo, replyToMsgAttributes.txtOfMsgRepliedTo, hiddenFlag, Utils.getCurrentDateTime(),incomingMsg.isImportant, pingStatus,false,false);
            }
            if(senderContactInfo==null){
                return;
            }
            // The quoted author is shown as "Me", as that contact's display name, or as the raw
            // user name when no contact is stored.
            if(message.getReplyToMsgOf()!=null){
                if(message.getReplyToMsgOf().equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())){
                    message.setRepliedToName("Me");
                }
                else {
                    MyContact conInfo = MessagesHelper.getMessageInstance().getContact(message.getReplyToMsgOf());
                    if (conInfo != null) {
                        message.setRepliedToName(conInfo.displayName);
                    } else {
                        message.setRepliedToName(message.getReplyToMsgOf());
                    }
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            MyContact pingSenderinfo=null;
            // In groups, visibility and the shown sender name come from the member who posted. The
            // name carried in the message is used when that member is not a stored contact.
            if(isGroupPing) {
                message.setGrpPingSenderUserName(incomingMsg.grpPingSenderUserName);
                pingSenderinfo = MessagesHelper.getMessageInstance().getContact(incomingMsg.grpPingSenderUserName);
                if (pingSenderinfo!=null) {
                    isVisible=pingSenderinfo.isMyPhoneContact;
                    message.setGrpPingSenderName(pingSenderinfo.displayName);
                }
                else{
                    message.setGrpPingSenderName(grpPingerName);
                    isVisible=false;
                }
                // Group system events are stored as plain text, each with a readable body in place
                // of the raw body. The original type is still read from incomingMsg further down.
                if (message.getMsgType() == MyMessage.MSG_TYPE_GROUPNAME_CHANGED) {
                    message.setMsgType(MyMessage.MSG_TYPE_TEXT);
                    String msgText=context.getString(R.string.text_prefix_grp_name_Changed)+message.getMessageBody();
                    message.setMessageBody(msgText);
                }
                else if (message.getMsgType() == MyMessage.MSG_TYPE_GRP_CREATED) {
                    message.setMsgType(MyMessage.MSG_TYPE_TEXT);
                    message.setMessageBody("You are added to a new group");
                }
                else if (message.getMsgType() == MyMessage.MSG_TYPE_USR_LEFT) {
                    message.setMsgType(MyMessage.MSG_TYPE_TEXT);
                    String textInfo=incomingMsg.messageBody;
                    if(incomingMsg.userNameOfLeavingPerson!=null){
                        MyContact userAddedOrRemoved = MessagesHelper.getMessageInstance().getContact(incomingMsg.userNameOfLeavingPerson);
                        if(userAddedOrRemoved!=null){
                            textInfo=userAddedOrRemoved.displayName+" has left";
                        }
                    }
                    message.setMessageBody(textInfo);
                }
                else if (message.getMsgType() == MyMessage.MSG_TYPE_USR_REMOVED) {
                    message.setMsgType(MyMessage.MSG_TYPE_TEXT);
                    message.setMessageBody(MessagesHelper.getMessageInstance().getRemovedNamesMessage(incomingMsg.messageBody));
                }
                else if (message.getMsgType() == MyMessage.MSG_TYPE_USR_ADDED) {
                    message.setMsgType(MyMessage.MSG_TYPE_TEXT);
                    // A comma after the first character means several users were added. For
                    // example, "111,222" with our name in it gives "<names>, You are added to this
                    // group". A single name that is ours gives "You are added to a new group", and
                    // any other single name gives "<name> is added to this group".
                    boolean multipleAdditions=incomingMsg.messageBody.indexOf(",")>0;
                    boolean userItSelfIncluded=incomingMsg.messageBody.contains(MessagesHelper.getMessageInstance().getMyUserName());
                    String addedUsersString=XMPPConnHelper.getXmppConnInstance().getContactNames(incomingMsg.messageBody);
                    StringBuilder strBuilder=new StringBuilder();
                    if(multipleAdditions){
                        strBuilder.append(addedUsersString);
                        if(userItSelfIncluded){
                            strBuilder.append(", You");
                        }
                        strBuilder.append(" are added to this group");
                    }
                    else if(userItSelfIncluded){
                        strBuilder.append("You are added to a new group");
                    }
                    else{
                        strBuilder.append(addedUsersString+" is added to this group");
                    }
                    message.setMessageBody(strBuilder.toString());
                }
                else if (message.getMsgType() == MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED) {
                    String msgText=context.getString(R.string.text_grp_profilepic_Changed);
                    message.setMessageBody(msgText);
                }
                else if (message.getMsgType() == MyMessage.MSG_TYPE_POLL_NEW) {
                    // addNewPoll passes the poll to TextMessageIncoming listeners at this point,
                    // before the database insert further down.
                    addNewPoll(incomingMsg.messageUserName,message);
                }
                // For group messages, "notifgrpdisplay" set to true turns notifications off. The
                // tone is off whenever notifications are off, and otherwise follows
                // "notifgrouppref".
                if(context==null){
                    isNotifyOff=false;
                    isToneOff=false;
                }
                else{
                    isNotifyOff=prefs.getBoolean("notifgrpdisplay", false);
                    isToneOff=isNotifyOff==false?prefs.getBoolean("notifgrouppref", false):true;
                }
            }
            else if (incomingMsg.isImportant){
                // An important one-to-one message overrides the user's notification settings.
                // Per-contact mute is handled when the tone is chosen.
                isNotifyOff=false;
                isToneOff=false;
            }
            else {
                // Normal one-to-one messages follow "notifnmldisplay" and "notifnmltonepref", in
                // the same way as the group settings.
                isNotifyOff=prefs.getBoolean("notifnmldisplay", false);
                isToneOff=isNotifyOff==false?prefs.getBoolean("notifnmltonepref", false):true;
            }

            if(message.getMsgType() == MyMessage.MSG_TYPE_REMINDER){
                // A reminder is registered under the sender's origin ID, the same ID a later
                // recall uses to dismiss it.
                MessagesHelper.getMessageInstance().addReminder(incomingMsg.msgIdFromOrigin,incomingMsg.messageBody);
            }
            else if(message.getMsgType() == MyMessage.MSG_TYPE_FIND_ME_COORD){
                // The location belongs to the posting member in a group and to the sender
                // otherwise. If no contact is found, the location is neither forwarded nor checked
                // for repeats.
                MyContact tempSenderContact=isGroupPing?pingSenderinfo:senderContactInfo;
                if (tempSenderContact != null) {
                    long timeLastChanged=tempSenderContact.findMeOrigTime;
                    if(timeLastChanged==0){
                        timeLastChanged=DbHelper.getDbHelperInstance().getFindMeOrigTime(tempSenderContact.userName,incomingMsg.msgIdFromOrigin);
                    }

                    tempSenderContact.myLocation = message.getMessageBody();
                    // A repeat is a coordinate carrying the same origin ID as the stored find-me
                    // time, taken from memory or else from the database. For example, a first
                    // coordinate with origin 500 finds 0, records 500 and is stored. A later one
                    // with 500 updates the location, is forwarded, and returns unstored.
                    boolean isAlreadyReceived=timeLastChanged!=0 && timeLastChanged==incomingMsg.msgIdFromOrigin;
                    if(!isAlreadyReceived) {
                        tempSenderContact.findMeOrigTime = incomingMsg.msgIdFromOrigin;
                    }
                    // Location listeners get "userName,displayName,coordinates" as one
                    // comma-separated string.
                    String result=tempSenderContact.userName + "," + tempSenderContact.displayName + "," + message.getMessageBody();
                    IEventsHandlerLocation.getEventHandlerInstance().CurrLocationReceived(null, result);
                    if(isAlreadyReceived){
                        return;
                    }
                }
            }
            else if (message.getMsgType() == MyMessage.MSG_TYPE_TEXT && message.messageBody.contains("https://meet.jit.si") &&
                    context!= null && message.messageBody.contains(context.getString(R.string.confinvite_confcodeprefix))) {
                // Text that contains the conference URL and the invite code prefix from resources
                // is stored and shown as a conference invite.
                message.setMsgType(MyMessage.MSG_TYPE_CONF_INVITE);
            }
            boolean tempVisibility=MessagesHelper.getMessageInstance().getIsChatScreenInForeground();
            MyContact tempContact=MessagesHelper.getMessageInstance().getCurrentContactProfile();
            // If the sender's chat is open on a lit screen, the message is stored as READ and the
            // receipt says READ. The unread count then does not rise and no notification is
            // posted.
            if(tempVisibility && tempContact!=null){
                if(tempContact.userName!=null &&
                        tempContact.userName.equalsIgnoreCase(incomingMsg.messageUserName) && MessagesHelper.getMessageInstance().getIsDisplayOn()){
                    message.setPingStatus(MyMessage.MSG_TYPE_STATUS_READ);
                    pingStatus=MyMessage.MSG_TYPE_STATUS_READ;
                }
            }
            if(incomingMsg.msgType==MyMessage.MSG_TYPE_GRP_CREATED){
                // Push topics carry the group's user name. We subscribe when a group is created,
                // or when an addition names us.
                FirebaseMessaging.getInstance().subscribeToTopic(incomingMsg.messageUserName);
            }
            else if(incomingMsg.msgType==MyMessage.MSG_TYPE_USR_ADDED) {
                if(incomingMsg.messageBody.contains(MessagesHelper.getMessageInstance().getMyUserName())){
                    FirebaseMessaging.getInstance().subscribeToTopic(incomingMsg.messageUserName);
                }
            }
            else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_PRESCP){
                try {
                    // The prescription is stored as OPEN. Coordinates are "lat,lng" strings, for
                    // example "12.9,77.6", split into [0] and [1]. A malformed or missing
                    // coordinate, or a missing profile, throws. The catch below logs it and the
                    // message is still stored, with its body unchanged.
                    Prescription prscp = new Gson().fromJson(incomingMsg.messageBody, Prescription.class);

                    prscp.status = Prescription.OPEN;
                    String myBaseLocation = MessagesHelper.getMessageInstance().getMyProfile().myBaseLocation;
                    Double dist = null;
                    if (prscp.coord != null && myBaseLocation != null) {
                        String latitude = prscp.coord.split(",")[0];
                        String longitude = prscp.coord.split(",")[1];
                        LatLng peerLocation = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                        String pharmaLatitude = myBaseLocation.split(",")[0];
                        String pharmaLongitude = myBaseLocation.split(",")[1];
                        LatLng pharmaLocation = new LatLng(Double.valueOf(pharmaLatitude), Double.valueOf(pharmaLongitude));
                        dist = GoogleMapUtils.DistanceInKms(peerLocation, pharmaLocation);
                    }
                    boolean isNuWay = incomingMsg.messageUserName.equalsIgnoreCase("1800742762");

                    // From the fixed account named in the code, an order is dropped when that
                    // contact is not stored or when the distance exceeds its distCovered. A null
                    // distance, meaning no coordinates, is never dropped.
                    if (isNuWay) {
                        MyContact nuwayContact=MessagesHelper.getMessageInstance().getContact("1800742762");
                        if(nuwayContact==null || (dist!=null && dist>nuwayContact.distCovered)){
                            return;
                        }
                    }
                    if(prscp.coord!=null){
                        String myLatLng=MessagesHelper.getMessageInstance().getMyProfile().myBaseLocation;
                        if(myLatLng!=null){
                            String[] str = myLatLng.split(",");
                            Double myLatitude=Double.valueOf(str[0]);
                            Double myLongitude=Double.valueOf(str[1]);
                            LatLng myLatLong = new LatLng(myLatitude,myLongitude);
                            str = prscp.coord.split(",");
                            Double fdLatitudeDouble=Double.valueOf(str[0]);
                            Double fdLongitudeDouble=Double.valueOf(str[1]);
                            LatLng frndLatLong = new LatLng(fdLatitudeDouble,fdLongitudeDouble);
                            prscp.distanceFromStore= FindMyFriend.getDistanceToLocation(myLatLong, frndLatLong);
                        }
                    }

                    boolean isPermissionGranted;
                    // On Android 6 and later, storage permission is checked at run time. Without
                    // it the user gets a toast and the file is not downloaded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please grant permission to download");
                        isPermissionGranted = false;
                    } else {
                        isPermissionGranted = true;
                    }
                    String fileUriReturned = null;
                    if (isPermissionGranted) {
                        String file = Utils.getFileName(prscp.prescpPathOnSvr);
                        fileUriReturned = AttachmentManager.executeDownload(prscp.prescpPathOnSvr, "NuWay/Prescriptions", file);
                    }
                    // The order is saved only when the prescription file was downloaded. The
                    // message is stored either way, with the body re-encoded from the enriched
                    // object.
                    if (fileUriReturned != null) {
                        prscp.prescpPathLocal = fileUriReturned;
                        prscp.msgID=incomingMsg.msgIdFromOrigin;
                        DbHelper.getDbHelperInstance().addNewPrescriptionOrder(prscp);
                    }
                    message.messageBody = new Gson().toJson(prscp);
                } catch (Exception er) {
                    Utils.Log(er, "ExcpnPrescpOrder_nuw", "ExcpnPrescpOrder:");
                }
            }
            else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_OFFER){
                try {
                    // Utils.getUserRating returns ":::"-separated fields. Fields 0 and 1 update
                    // the rating of the user named in field 2. An optional field 3 becomes the
                    // full name stored for that user and for this sender. An empty string skips
                    // all of this.
                    String strRating=Utils.getUserRating(incomingMsg.messageUserName,3);
                    if (strRating.length() > 0) {
                        String[] arrStr = strRating.split(":::");
                        String pharmaName=arrStr[2];
                        DbHelper.getDbHelperInstance().updateUserRating(arrStr[0],arrStr[1],pharmaName);
                        if(arrStr.length>3) {
                            String ridFullName = arrStr[3];
                            DbHelper.getDbHelperInstance().updateContactName(pharmaName, ridFullName);
                            senderContactInfo.displayName=ridFullName;
                            senderContactInfo.displayNamePublic=ridFullName;
                        }
                    }
                    Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);
                    // The offer is tied to the prescription post it answers, through the sender's
                    // original-post ID.
                    offer.msgID=incomingMsg.msgIdOrigPost;
                    if(offer.storeCoord!=null) {
                        String myLatLng = MessagesHelper.getMessageInstance().getMyProfile().myBaseLocation;
                        if (myLatLng != null) {
                            String[] str = myLatLng.split(",");
                            Double myLatitude=Double.valueOf(str[0]);
                            Double myLongitude=Double.valueOf(str[1]);
                            LatLng myLatLong = new LatLng(myLatitude,myLongitude);
                            str = offer.storeCoord.split(",");
                            Double fdLatitudeDouble=Double.valueOf(str[0]);
                            Double fdLongitudeDouble=Double.valueOf(str[1]);
                            LatLng frndLatLong = new LatLng(fdLatitudeDouble,fdLongitudeDouble);
                            offer.distFromStore= FindMyFriend.getDistanceToLocation(myLatLong, frndLatLong);
                        }
                    }
                    // Prescription path and rating are copied from the stored order. A missing
                    // order row throws and is swallowed, so the offer is then not saved, while the
                    // message is still stored with the body built so far.
                    OrderRowItem orderRow=DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID,null);
                    offer.prescpLocalPath=orderRow.prescpPath;
                    offer.pharmaRatingVal=orderRow.pharmaRatingVal;
                    offer.pharmaRatingCount=orderRow.pharmaRatingCount;
                    message.messageBody=new Gson().toJson(offer);
                    DbHelper.getDbHelperInstance().addOfferToPrescriptionOrder(offer);
                } catch (JsonSyntaxException | NumberFormatException er) {
                    er.printStackTrace();
                } catch (Exception er) {
                }
            }
            else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT){
                try {
                    // The offer is completed from the stored order before its status is saved and
                    // the body is re-encoded.
                    Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);
                    OrderRowItem orderRow=DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID,null);
                    offer.pharmaName=orderRow.pharmaName;
                    offer.offerDateInMs=orderRow.offerDateInMs;
                    offer.quotedPrice=orderRow.quotedPrice;
                    offer.prescpLocalPath=orderRow.prescpPath;
                    message.messageBody=new Gson().toJson(offer);
                    DbHelper.getDbHelperInstance().updatePrescriptionOrderStatus(offer,-1L,null);

                    if(orderRow.isUrgent){
                        StringBuilder labelText=new StringBuilder();
                        labelText.append("Order ID ");
                        labelText.append(orderRow.orderID);
                        labelText.append("\n\n");
                        labelText.append("Deliver medicines within ONE HOUR");
                        Date reminderDate = null;
                        long oneHourInMs=60*60*1000;
                        Date neededByDate=Utils.StringToDateTime(orderRow.neededBy,"dd-MMM-yy HH:mm");
                        // Urgent orders get a reminder one hour before neededBy, or ten seconds
                        // from now when less than an hour is left. For example, neededBy 15:00 at
                        // 12:00 gives a 14:00 reminder, and at 14:30 gives 14:30:10.
                        if(neededByDate.getTime()>System.currentTimeMillis()+oneHourInMs){
                            reminderDate=new Date(neededByDate.getTime()-oneHourInMs);
                        }
                        else {
                            reminderDate=new Date(System.currentTimeMillis()+10000);
                        }
                        // The reminder text and its due time are joined with "###", and the time
                        // uses the "dd-MM-yyyy HH-mm-ss" pattern.
                        String reminder=labelText.toString()+"###"+Utils.DateTimeToString(reminderDate, "dd-MM-yyyy HH-mm-ss");
                        MessagesHelper.getMessageInstance().addReminder(offer.orderID,reminder);
                    }
                } catch (Exception er) {
                }
            }
            else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT){
                // This branch has no try of its own. A bad body or a missing order ends the whole
                // method through the outer catch, and the message is not stored.
                Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);
                OrderRowItem orderRow=DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID,incomingMsg.messageUserName);
                offer.pharmaName=orderRow.pharmaName;
                offer.pharmaUserName=orderRow.pharmaUserName;
                offer.offerDateInMs=orderRow.offerDateInMs;
                offer.quotedPrice=orderRow.quotedPrice;
                offer.allItemsCovered=orderRow.allItemsCovered;
                offer.prescpLocalPath=orderRow.prescpPath;
                offer.pharmaRatingVal=orderRow.pharmaRatingVal;
                offer.pharmaRatingCount=orderRow.pharmaRatingCount;
                message.messageBody=new Gson().toJson(offer);
                DbHelper.getDbHelperInstance().updatePrescriptionOrderFinalPrice(offer);
            }
            else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM){
                try {
                    Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);
                    OrderRowItem orderRow=DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID,null);
                    offer.pharmaName=orderRow.pharmaName;
                    offer.offerDateInMs=orderRow.offerDateInMs;
                    offer.quotedPrice=orderRow.quotedPrice;
                    // The final price is the finalised price when it is set and above zero, and
                    // the quoted price otherwise. For example, a finalised price of 0 with a quote
                    // of 250 gives 250.
                    Double offerPriceAfterCalculatingActual=(orderRow.finalisedPrice!=null && orderRow.finalisedPrice>0)?orderRow.finalisedPrice:orderRow.quotedPrice;
                    offer.finalisedPrice=offerPriceAfterCalculatingActual;
                    offer.allItemsCovered=orderRow.allItemsCovered;
                    offer.prescpLocalPath=orderRow.prescpPath;
                    message.messageBody=new Gson().toJson(offer);
                    DbHelper.getDbHelperInstance().updatePrescriptionOrderFinalPrice(offer);

                    // Closing the order cancels the reminder that was set when the offer was
                    // accepted.
                    int reqID=MessagesHelper.getMessageInstance().getReminderReqCode(offer.orderID);
                    MessagesHelper.getMessageInstance().cancelReminder(reqID,null,null,-1L,null,false);
                } catch (Exception er) {
                }
            }
            else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED){
                try {
                    Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);
                    OrderRowItem orderRow=DbHelper.getDbHelperInstance().fetchPharmaOrderDetails(offer.orderID,null);
                    offer.pharmaName=orderRow.pharmaName;
                    offer.offerDateInMs=orderRow.offerDateInMs;
                    offer.quotedPrice=orderRow.quotedPrice;
                    offer.allItemsCovered=orderRow.allItemsCovered;
                    offer.prescpLocalPath=orderRow.prescpPath;
                    message.messageBody=new Gson().toJson(offer);
                    // An unfulfilled order only has its status saved. Its final price is left as
                    // it was.
                    DbHelper.getDbHelperInstance().updatePrescriptionOrderStatus(offer,-1L,null);

                    int reqID=MessagesHelper.getMessageInstance().getReminderReqCode(offer.orderID);
                    MessagesHelper.getMessageInstance().cancelReminder(reqID,null,null,-1L,null,false);
                } catch (Exception er) {
                }
            }

            // A row ID of 0 or less means the insert failed. Then no receipt, chat-list change or
            // notification follows.
            long rowId=DbHelper.getDbHelperInstance().insertDataInUserMessages(message, isGroupPing);
            if(rowId>0){
                message.setMessageID(rowId);
                String senderUserName=incomingMsg.messageUserName;
                // Receipts go only to one-to-one senders other than "support" and only for the
                // listed types. They carry the sender's message ID and the stored status,
                // DELIVERED or READ.
                if(isGroupPing==false && !senderUserName.equalsIgnoreCase("support")){
                    int type=incomingMsg.msgType;
                    if(type==MyMessage.MSG_TYPE_TEXT || type==MyMessage.MSG_TYPE_FIND_ME_COORD || type==MyMessage.MSG_TYPE_FIND_ME_STOPPED || type==MyMessage.MSG_TYPE_REMINDER || type==MyMessage.MSG_TYPE_STICKER || type==MyMessage.MSG_TYPE_ROUTE || type==MyMessage.MSG_TYPE_ROUTE_CUSTOM || type==MyMessage.MSG_TYPE_SVC_ENQ_RESP
                            || type==MyMessage.MSG_TYPE_PHARMA_PRESCP || type==MyMessage.MSG_TYPE_PHARMA_OFFER || type==MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT || type==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT || type==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM || type==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED
                            || type==MyMessage.MSG_TYPE_PHARMA_ORD_RATING || type==MyMessage.MSG_TYPE_CONF_INVITE) {
                        XMPPConnHelper.getXmppConnInstance().sendReceipt(senderUserName, incomingMsg.messageID, pingStatus,null,true);
                    }
                }
                senderContactInfo.lastMsgRecd=now;
                if(incomingMsg.msgType==MyMessage.MSG_TYPE_GROUPNAME_CHANGED) {
                    DbHelper.getDbHelperInstance().updateGroupName(incomingMsg.messageUserName,incomingMsg.messageBody);
                    senderContactInfo.displayName=incomingMsg.messageBody;
                }
                else if(incomingMsg.msgType==MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED) {
                    // The body holds the new picture ID. The image is fetched and saved, and
                    // memory and listeners are updated only when exactly one row changed.
                    int recdProfilePicId = Integer.valueOf(incomingMsg.messageBody);
                    byte[] arrImage = Utils.GetGroupProfilePic(senderContactInfo.userName);
                    if(DbHelper.getDbHelperInstance().updateProfilePicInDB(arrImage, recdProfilePicId, senderContactInfo.userName)==1) {
                        senderContactInfo.setProfilePic(arrImage);
                        senderContactInfo.profilePicID=recdProfilePicId;
                        invokeProfilePicChangedEvent(arrImage,recdProfilePicId,senderContactInfo.userName);
                    }
                }
                Boolean isFirstMsgOfDay=false;
                RowItem chatRow=MessagesHelper.getMessageInstance().getChatRow(incomingMsg.messageUserName);
                // With a conversation open, the first-of-day test uses that conversation's last
                // date. Otherwise it uses the sender's row in the chat list. A missing date or an
                // empty list counts as first of the day, and so does a negative result from
                // Utils.CompareDates.
                RowItem tempRow=MessagesHelper.getMessageInstance().getCurrentContactInfo();
                if(tempRow!=null){
                    if(MessagesHelper.getMessageInstance().getCurrentContactInfo().getLastMsgDate()!=null){
                        if(Utils.CompareDates(MessagesHelper.getMessageInstance().getCurrentContactInfo().getLastMsgDate(),new Date())<0){
                            isFirstMsgOfDay=true;
                        }
                    }
                    else {
                        isFirstMsgOfDay=true;
                    }
                }
                else{
                    if(MessagesHelper.getMessageInstance().getChatInfoMainScreen()!=null && MessagesHelper.getMessageInstance().getChatInfoMainScreen().size()>0) {
                        if(chatRow != null){
                            Date lastMsgDate=chatRow.getLastMsgDate();
                            if(lastMsgDate!=null){
                                if(Utils.CompareDates(lastMsgDate,new Date())<0){
                                    isFirstMsgOfDay=true;
                                }
                            }
                            else {
                                isFirstMsgOfDay=true;
                            }
                            // The chat-list preview is updated here only on the path where no
                            // conversation is open.
                            chatRow.setMessageID(message.getMessageID());
                            chatRow.setMsgDirection(message.getMsgDirection());
                            chatRow.setLastMsg(MessagesHelper.getMessageInstance().getLastMsgText(message.getMsgType(), message.getMessageBody(), message.msgdirection));
                            chatRow.setLastMsgDate(message.getMessageDateTime());
                            chatRow.setPingStatus(message.getPingStatus());
                            chatRow.isImportant=message.isImportant;
                        }
                    }
                    else {
                        isFirstMsgOfDay=true;
                    }
                }

                message.isFirstMsgOfDay=isFirstMsgOfDay;
                // A sender with no chat-list row is treated as new. The whole chat list is then
                // reloaded from the database, instead of increasing a row's unread count.
                message.isFromNewUser=chatRow==null;
                invokeTextMessageIncomingEvent(message,incomingMsg.messageUserName);
                if(chatRow==null) {
                    MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
                }
                else if(pingStatus<MyMessage.MSG_TYPE_STATUS_READ){
                    chatRow.setUnreadMsgCount(chatRow.getUnreadMsgCount()+1);
                }

                // When the user is not looking (app in background, screen off, or marked away),
                // the message becomes the last one MessagesHelper tracks. Enquiry responses are
                // left out.
                if ((MessagesHelper.getMessageInstance().getIsAppInForeGround() == false || MessagesHelper.getMessageInstance().getIsDisplayOn() == false || Utils.awaySinceTime != null) && message.getMsgType() !=MyMessage.MSG_TYPE_SVC_ENQ_RESP){
                    MessagesHelper.getMessageInstance().updateLastMsgAndTime(message);
                }
                if (isNotifyOff == false && hiddenFlag==0 && pingStatus!=MyMessage.MSG_TYPE_STATUS_READ) {
                    String displayName;
                    String infoText;
                    // A contact with gdLockActive gets a notification without their name or the
                    // message content.
                    if (senderContactInfo.gdLockActive){
                        displayName="A User";
                        infoText=incomingMsg.isImportant?"Sent you an Important message":"Sent you a message";
                    }
                    else{
                        displayName=senderContactInfo.displayName;
                        // Location, stopped sharing, reminders and sticky notes are marked
                        // important here, which lets their tone override a muted contact.
                        if(incomingMsg.msgType==MyMessage.MSG_TYPE_FIND_ME_COORD){
                            infoText="Sent you a Location";
                            incomingMsg.isImportant=true;
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_FIND_ME_STOPPED){
                            infoText="Stopped sharing location";
                            incomingMsg.isImportant=true;
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_REMINDER){
                            infoText="Set a Reminder for you";
                            incomingMsg.isImportant=true;
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_STICKER){
                            infoText="Sent you a Sticky note";
                            incomingMsg.isImportant=true;
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_ROUTE || incomingMsg.msgType==MyMessage.MSG_TYPE_ROUTE_CUSTOM){
                            infoText="Sent you a route";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_POLL_NEW){
                            infoText="Started a Poll";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_ADMIN_ADDED || incomingMsg.msgType==MyMessage.MSG_TYPE_ADMIN_REMOVED){
                            infoText = MessagesHelper.getMessageInstance().getMsgText(incomingMsg.msgType, message.getMessageBody(), message.msgdirection);
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_SVC_ENQ_REQ){
                            // An enquiry request shows the text before the first ":::".
                            infoText=message.getMessageBody().split(":::")[0];
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_SVC_ENQ_RESP){
                            String[] trs=message.getMessageBody().split(":::");
                            // An enquiry response shows the second field when there is one,
                            // increases the enquiry-response counter and reports the new count.
                            infoText= trs.length>1?trs[1]:trs[0];
                            MessagesHelper.getMessageInstance().incrEnqRespCounter();
                            IEventsHandlerEnqResp.getEventHandlerInstance().EnqRespCountChanged(MessagesHelper.getMessageInstance().getEnqRespCounter());
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PRICE_DROP_ALERT){
                            String[] trs=message.getMessageBody().split("#");
                            // Price-drop bodies hold three "#" fields. For example, "Pen#99#Shop"
                            // shows "Price drop alert.\n\nPen - 99(Shop)". Fewer fields throw, and
                            // the stored message then gets no notification.
                            infoText= "Price drop alert.\n\n"+trs[0]+" - "+trs[1]+"("+trs[2]+")";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_PRESCP){
                            infoText="Sent a prescription order";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_OFFER){
                            infoText="Sent an offer for prescription";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT){
                            Offer offer = new Gson().fromJson(incomingMsg.messageBody, Offer.class);

                            // An acceptance is important when it names us as the pharmacist. If it
                            // names someone else, we are told another pharmacist fulfilled the
                            // order.
                            if(offer.pharmaUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
                                infoText = "Accepted your offer for prescription";
                                incomingMsg.isImportant=true;
                            }
                            else{
                                infoText="Order is fulfilled by another Pharmacist";
                            }
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT){
                            infoText="Marked your order as fulfilled, awaiting your confirmation";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM){
                            infoText="Order is fulfilled and closed";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED){
                            infoText="Order is marked as UnFulfilled !";
                        }
                        else if(incomingMsg.msgType==MyMessage.MSG_TYPE_PHARMA_ORD_RATING){
                            infoText="Received a great rating of "+incomingMsg.messageBody+" !";
                        }
                        else{
                            // Other types show the second ":::" field when present, otherwise the
                            // whole body. For example, "hi" shows "hi" and "a:::b" shows "b".
                            String[] trs=message.getMessageBody().split(":::");
                            infoText=trs.length>1?trs[1]:trs[0];
                        }
                    }
                    // The tone plays unless the tone setting is off. Importance overrides a muted
                    // contact, but not the tone setting.
                    boolean playTone=!isToneOff && (incomingMsg.isImportant || !senderContactInfo.isMuted);
                    Utils.notifyOfNewMessage(senderContactInfo,incomingMsg.messageUserName, isVisible, displayName,incomingMsg.isImportant, infoText, playTone);
                }
            }
        }
        catch (NumberFormatException ex) {
            Utils.Log(ex, "ExcpnReceiveMsg_nuw", "ExcpnReceiveMsg:");
        }
        catch (Exception ex){
            Utils.Log(ex, "ExcpnReceiveMsg_nuw", "ExcpnReceiveMsg:");
        }
    }
    /**
     * Stores an incoming image, video or file and may start its download. The body holds
     * ":::"-separated fields: [1] the server name, [2] the sender's path, [3] the size and, for
     * images, [4] a thumbnail. Returns true only when the row was stored for a one-to-one contact
     * and a receipt was sent. processReceivedPacket flushes the pending queue only in that case.
     */
    private boolean processIncomingAttachment(MyMessage incomingMsg,long msgIDFromOrigin,long msgIdOrigPost,boolean isGroupPing, String messageBody, String senderUserName, MyContact senderContactInfo,String grpPingerUserName, String grpPingerName, String msgPostedBy, Date msgPostedAt){
        String[] fileDetails=messageBody.split(":::");
        if(fileDetails.length<4){
            return false;
        }
        // Only the final path segment is kept, whichever of '/' or '\\' separates it. For example,
        // "a/b\\c.jpg" gives index max(1,3)+1=4 and the name "c.jpg". Empty, "." and ".." names
        // are rejected, so the download cannot name a directory.
        String localFileName=fileDetails[2].substring(Math.max(fileDetails[2].lastIndexOf('/'), fileDetails[2].lastIndexOf('\\'))+1);
        if(localFileName.length()==0 || localFileName.equals(".") || localFileName.equals("..")){
            return false;
        }
        fileDetails[2]=localFileName;
        Context context=XMPPConnHelper.getXmppConnInstance().appContext;
        int msgType=incomingMsg.msgType;
        String fileSize=fileDetails[3];
        long localMessageID=-1;
        int receiptType,hiddenFlag;
        // type 136 is stored as a hidden file message
        if(incomingMsg.msgType!=MyMessage.MSG_TYPE_WEB_OUT_MYMSG_FILE){
            // Visible attachments are stored with the body "local,server,size". For example,
            // fields [x, srv9, c.jpg, 2048] give "c.jpg,srv9,2048". Hidden web file messages keep
            // the raw body and the sender's ID, and are stored as FILE.
            messageBody=fileDetails[2]+","+fileDetails[1]+","+fileSize;
            receiptType=MyMessage.MSG_TYPE_STATUS_DELIVERED;
            hiddenFlag=0;
        }
        else{
            localMessageID=incomingMsg.messageID;
            msgType=MyMessage.MSG_TYPE_FILE;
            receiptType=MyMessage.MSG_TYPE_STATUS_SENT;
            hiddenFlag=1;
        }

        final Date now=Utils.getCurrentDateTime();
        ReplyToMsgAttributes replyToMsgAttributes=MessagesHelper.getMessageInstance().getReplyAttributes(incomingMsg);
        // The row starts as SENT with ID -1, except for hidden messages. The database assigns the
        // ID that replaces it after the insert.
        MyMessage message = new MyMessage(localMessageID, senderUserName, senderUserName+ "@xmpp.example",
                1,messageBody,null, msgType,null, null,msgPostedBy, msgPostedAt, msgIDFromOrigin, msgIdOrigPost,
                replyToMsgAttributes.userWhoSentMsg, replyToMsgAttributes.userSendingResponse, replyToMsgAttributes.replyTextAt,replyToMsgAttributes.typeofMsgRepliedTo,
                replyToMsgAttributes.txtOfMsgRepliedTo, hiddenFlag,now,false, MyMessage.MSG_TYPE_STATUS_SENT,true,false);

        // An image without a thumbnail field is rejected and not stored.
        if(msgType==MyMessage.MSG_TYPE_IMAGE) {
            if(fileDetails.length>4) {
                message.setImage(MessagesHelper.getMessageInstance().convertJsonToByteArray(fileDetails[4]));
            }
            else{
                return false;
            }
        }
        boolean isContactPh=false;
        // Unknown senders are resolved as in processIncomingMessage. A contact found this way also
        // marks the message as the first of the day. If no contact is found, false is returned and
        // nothing is stored.
        if(senderContactInfo==null) {
            boolean createContactProfile = false;
            if (isGroupPing) {
                senderContactInfo = XMPPConnHelper.getXmppConnInstance().getGroupContact(senderUserName);
                if (senderContactInfo != null) {
                    createContactProfile = true;
                }
            }
            else {
                ArrayList<MyContact> contactDetails = Utils.searchGlobalContacts("Username", senderUserName, "", false);
                if (contactDetails != null && contactDetails.size()>0) {
                    senderContactInfo = contactDetails.get(0);
                    isContactPh=Utils.IsAnExistingPhoneContact(senderUserName);
                    if(senderContactInfo.contactType != 2) {
                        senderContactInfo.contactType=1;
                    }
                    createContactProfile = true;
                }
            }
            if (createContactProfile) {
                MessagesHelper.getMessageInstance().addContact(senderContactInfo);
                message.setIsFirstMsgOfDay(true);
            }
        }
        else{
            isContactPh=senderContactInfo.isMyPhoneContact;
        }
        if(senderContactInfo!=null) {
            if(message.getReplyToMsgOf()!=null){
                if(message.getReplyToMsgOf().equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())){
                    message.setRepliedToName("Me");
                }
                else {
                    MyContact conInfo = MessagesHelper.getMessageInstance().getContact(message.getReplyToMsgOf());
                    if (conInfo != null) {
                        message.setRepliedToName(conInfo.displayName);
                    } else {
                        message.setRepliedToName(message.getReplyToMsgOf());
                    }
                }
            }

            // Group attachments show the posting member's name. Visibility follows whether that
            // member is in the phone book.
            if(senderContactInfo.contactType == 2) {
                message.setGrpPingSenderUserName(grpPingerUserName);
                MyContact pingSenderinfo = MessagesHelper.getMessageInstance().getContact(grpPingerUserName);
                if (pingSenderinfo != null) {
                    message.setGrpPingSenderName(pingSenderinfo.displayName);
                } else {
                    message.setGrpPingSenderName(grpPingerName);
                }
                isContactPh=Utils.IsAnExistingPhoneContact(grpPingerUserName);
            }
            long rowId=DbHelper.getDbHelperInstance().insertDataInUserMessages(message);
            if(rowId>0) {
                // The new-user flag is cleared when the sender already has a chat-list row.
                if(MessagesHelper.getMessageInstance().isChatRowContact(senderUserName)) {
                    message.setIsFromNewUser(false);
                }
                senderContactInfo.lastMsgRecd = now;
                boolean isUserContact;
                // Only one-to-one contacts (type 1) get a receipt. It says READ when their chat is
                // open on a lit screen, and DELIVERED (SENT when hidden) otherwise. Groups return
                // false.
                if(senderContactInfo.contactType == 1){
                    boolean tempVisibility=MessagesHelper.getMessageInstance().getIsChatScreenInForeground();
                    MyContact tempContact=MessagesHelper.getMessageInstance().getCurrentContactProfile();
                    if(tempVisibility && tempContact!=null){
                        if(tempContact.userName!=null && tempContact.userName.equalsIgnoreCase(senderUserName) && MessagesHelper.getMessageInstance().getIsDisplayOn()){
                            message.setPingStatus(MyMessage.MSG_TYPE_STATUS_READ);
                            receiptType=MyMessage.MSG_TYPE_STATUS_READ;
                        }
                    }
                    XMPPConnHelper.getXmppConnInstance().sendReceipt(senderUserName, incomingMsg.messageID, receiptType,null,true);
                    isUserContact=true;
                }
                else{
                    isUserContact=false;
                }
                // A download starts only if the user's settings for the current network allow it.
                // The row is marked in progress before the background download thread starts.
                if (allowAutoDownloadAttachment(msgType)) {
                    MessagesHelper.getMessageInstance().addToDownloadInProgressList(rowId);
                    downloadAttachment(senderUserName, rowId, msgIDFromOrigin, msgType, fileDetails[1], fileDetails[2], fileSize);
                }
                message.setMessageID(rowId);

                RowItem currentRowItem=MessagesHelper.getMessageInstance().getChatRow(incomingMsg.messageUserName);
                if(currentRowItem!=null) {
                    currentRowItem.setMessageID(message.getMessageID());
                    currentRowItem.setMsgDirection(message.getMsgDirection());
                    currentRowItem.setLastMsg(MessagesHelper.getMessageInstance().getLastMsgText(message.getMsgType(), message.getMessageBody(), message.msgdirection));
                    currentRowItem.setLastMsgDate(message.getMessageDateTime());
                    currentRowItem.setPingStatus(message.getPingStatus());
                    currentRowItem.isImportant=message.isImportant;
                    // The unread count rises unless the receipt was upgraded to READ because the
                    // chat was open.
                    if(receiptType<MyMessage.MSG_TYPE_STATUS_READ){
                        currentRowItem.setUnreadMsgCount(currentRowItem.getUnreadMsgCount()+1);
                    }
                }
                else{
                    MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
                }
                // Attachment listeners get the stored message, separately from the
                // TextMessageIncoming event used for text.
                IEventsHandlerAttachments.getEventHandlerInstance().FileReceived(message,senderUserName);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isNotifyOff;
                boolean isToneOff;
                if(isGroupPing) {
                    isNotifyOff = prefs.getBoolean("notifgrpdisplay", false);
                    isToneOff = isNotifyOff == false ? prefs.getBoolean("notifgrouppref", false) : true;
                }
                else{
                    isNotifyOff = prefs.getBoolean("notifnmldisplay", false);
                    isToneOff = isNotifyOff == false ? prefs.getBoolean("notifnmltonepref", false) : true;
                }
                // Unlike text, attachments notify only when the user is not looking, and never
                // count as important. The tone needs the tone setting on and the contact unmuted.
                if (false == isNotifyOff && hiddenFlag == 0
                        && (MessagesHelper.getMessageInstance().getIsAppInForeGround()==false ||MessagesHelper.getMessageInstance().getIsDisplayOn() == false || Utils.awaySinceTime!=null)){
                    String displayName=null,infoText=null;
                    if(senderContactInfo.gdLockActive) {
                        displayName = "A User";
                        infoText = "Sent you an attachment";
                    }
                    else{
                        displayName=senderContactInfo.displayName;
                        // Only the three file types reach this switch, because hidden web files
                        // are excluded by hiddenFlag.
                        switch (msgType){
                            case MyMessage.MSG_TYPE_IMAGE:
                                infoText = "Sent you an Image";
                                break;
                            case MyMessage.MSG_TYPE_VIDEO:
                                infoText = "Sent you a Video";
                                break;
                            case MyMessage.MSG_TYPE_FILE:
                                infoText = "Sent you a File";
                                break;
                        }
                    }
                    Utils.notifyOfNewMessage(senderContactInfo,senderUserName, isContactPh,displayName,false,infoText, (false == isToneOff && false ==senderContactInfo.isMuted));
                    MessagesHelper.getMessageInstance().updateLastMsgAndTime(message);
                }
                return isUserContact;
            }
        }
        return false;
    }
    /**
     * Stores text sent from the web client without reply or receipt handling. The two flags given
     * to MyMessage are chosen by where the user is. With no conversation open and a non-empty chat
     * list, a sender without a row gives (add=false, new=true), and a sender with a row gives
     * add=true when its last date is missing or earlier. An empty list gives both true. With a
     * conversation open, the result is add=true and new=false.
     */
    private void processIncomingTextFromWeb(MyMessage incomingMsg, String wmsg, int mType, MyContact contactInfo, long msgIDFromOrigin) {
        try {
            boolean isAddMessageRow;
            boolean isNewRow;
            if(MessagesHelper.getMessageInstance().getCurrentContactInfo()==null){
                if(MessagesHelper.getMessageInstance().getChatInfoMainScreen() != null && MessagesHelper.getMessageInstance().getChatInfoMainScreen().size()>0) {
                    RowItem rowItem = MessagesHelper.getMessageInstance().getChatRow(incomingMsg.messageUserName);
                    if(rowItem==null){
                        isAddMessageRow=false;
                        isNewRow=true;
                    }
                    else {
                        Date lastMsgDate=rowItem.getLastMsgDate();
                        if(lastMsgDate!=null) {
                            isAddMessageRow = Utils.CompareDates(lastMsgDate, new Date()) < 0;
                        }
                        else {
                            isAddMessageRow=true;
                        }
                        isNewRow=false;
                    }
                }
                else {
                    isAddMessageRow=true;
                    isNewRow=true;
                }
            }
            else {
                Utils.CompareDates(MessagesHelper.getMessageInstance().getCurrentContactInfo().getLastMsgDate(),new Date());
                isAddMessageRow=true;
                isNewRow=false;
            }
            Date now=Utils.getCurrentDateTime();
            MyMessage message=null;
            boolean isVisible;
            if(contactInfo==null) {
                // For an unknown sender the message is built before the global lookup, with the
                // new-row flag set. A sender not found globally ends processing below without
                // storing the message.
                message = new MyMessage(-1, incomingMsg.messageUserName, incomingMsg.messageUserName+"@xmpp.example", 1, wmsg,null, mType,null, null, null, null,msgIDFromOrigin, -1, null, null, null, -1, null, 0, now, incomingMsg.isImportant,MyMessage.MSG_TYPE_STATUS_DELIVERED,true,isAddMessageRow);
                ArrayList<MyContact> contactDetails = Utils.searchGlobalContacts("Username", incomingMsg.messageUserName, "", false);
                if (contactDetails != null && contactDetails.size()>0) {
                    contactInfo = contactDetails.get(0);
                    isVisible=Utils.IsAnExistingPhoneContact(incomingMsg.messageUserName);
                    if(contactInfo.contactType!=2) {
                        contactInfo.contactType=1;
                    }
                    MessagesHelper.getMessageInstance().addContact(contactInfo);
                }
                else {
                    isVisible=false;
                }
            }
            else{
                isVisible=contactInfo.isMyPhoneContact;
                message = new MyMessage(-1, incomingMsg.messageUserName, incomingMsg.messageUserName+"@xmpp.example", 1, wmsg,null, mType,null, null, null, null,msgIDFromOrigin, -1, null, null, null, -1, null, 0, Utils.getCurrentDateTime(), incomingMsg.isImportant,MyMessage.MSG_TYPE_STATUS_DELIVERED,isNewRow,isAddMessageRow);
            }


            if(contactInfo!=null) {
                if(message.getReplyToMsgOf()!=null){
                    if(message.getReplyToMsgOf().equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())){
                        message.setRepliedToName("Me");
                    }
                    else {
                        MyContact conInfo = MessagesHelper.getMessageInstance().getContact(message.getReplyToMsgOf());
                        if (conInfo != null) {
                            message.setRepliedToName(conInfo.displayName);
                        } else {
                            message.setRepliedToName(message.getReplyToMsgOf());
                        }
                    }
                }
                boolean tempVisibility=MessagesHelper.getMessageInstance().getIsChatScreenInForeground();
                MyContact tempContact=MessagesHelper.getMessageInstance().getCurrentContactProfile();
                int statusType=MyMessage.MSG_TYPE_STATUS_DELIVERED;
                if(tempVisibility && tempContact!=null){
                    if(tempContact.userName!=null && tempContact.userName.equalsIgnoreCase(incomingMsg.messageUserName) && MessagesHelper.getMessageInstance().getIsDisplayOn()){
                        message.setPingStatus(MyMessage.MSG_TYPE_STATUS_READ);
                        statusType=MyMessage.MSG_TYPE_STATUS_READ;
                    }
                }
                // The row is stored as one-to-one. The message stays DELIVERED unless the sender's
                // chat is open on a lit screen.
                long rowId=DbHelper.getDbHelperInstance().insertDataInUserMessages(message,false);
                if(rowId>0){
                    message.setMessageID(rowId);
                    contactInfo.lastMsgRecd=now;
                    invokeTextMessageIncomingEvent(message,incomingMsg.messageUserName);
                    if(MessagesHelper.getMessageInstance().getChatRow(incomingMsg.messageUserName)==null) {
                        MessagesHelper.getMessageInstance().setChatInfoMainScreen(DbHelper.getDbHelperInstance().getMainScreenRowItems());
                    }
                    if ((MessagesHelper.getMessageInstance().getIsAppInForeGround() == false || MessagesHelper.getMessageInstance().getIsDisplayOn() == false || Utils.awaySinceTime!=null) && message.getMsgType() != MyMessage.MSG_TYPE_SVC_ENQ_RESP){
                        MessagesHelper.getMessageInstance().updateLastMsgAndTime(message);
                    }
                    // A notification is posted unless the message was marked READ. It shows the
                    // second ":::" field, or the whole body, and the tone is always requested.
                    if(statusType!=MyMessage.MSG_TYPE_STATUS_READ){
                        String[] trs=message.getMessageBody().split(":::");
                        String infoText=trs.length>1?trs[1]:trs[0];
                        Utils.notifyOfNewMessage(contactInfo,incomingMsg.messageUserName, isVisible,contactInfo.displayName,incomingMsg.isImportant, infoText,true);
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Forwards a new poll to TextMessageIncoming listeners.
     */
    private void addNewPoll(String senderName,MyMessage message){
        invokeTextMessageIncomingEvent(message, senderName);
    }

    /**
     * Fetches and stores responses to a poll on a new thread. The body must be the poll's message
     * ID. A non-numeric body is printed and ignored. Nothing happens for an unknown one-to-one
     * sender, or for a group that cannot be resolved. An empty response string is not written.
     */
    private void updatePollResponse(final String senderName, final MyContact currContact, final boolean isGroupChat, final String messageBody){
        final Thread pollThread = new Thread() {
            public void run() {
                try{
                    boolean isContact=false;
                    MyContact tempContact=currContact;
                    if (tempContact==null) {
                        if(isGroupChat) {
                            tempContact=XMPPConnHelper.getXmppConnInstance().getGroupContact(senderName);
                            if(tempContact!=null){
                                tempContact.creationDate=Utils.getCurrentDateTime();
                                isContact=true;
                            }
                        }
                    }
                    else {
                        isContact=true;
                    }

                    if(isContact) {
                        long pollMsgID=Long.valueOf(messageBody);
                        String strRes=Utils.getPollResponse(pollMsgID);
                        if (strRes.length()>0) {
                            DbHelper.getDbHelperInstance().updatePollChoices(pollMsgID, senderName, strRes);
                        }
                    }
                }
                catch (Exception ex){ex.printStackTrace();}
            }
        };
        pollThread.start();
    }

    // 1 = image, 2 = video, 3 = file; decided by the user's auto-download settings per network type
    private boolean allowAutoDownloadAttachment(int msgType){
        // Mobile data is checked first, then Wi-Fi. Any other connection state, and any message
        // type other than image, video or file, means no automatic download.
        if(NetworkUtil.TYPE_MOBILE==NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)){
            switch (msgType){
                case MyMessage.MSG_TYPE_IMAGE:
                    return UserPreferences.MobileData.images;
                case MyMessage.MSG_TYPE_VIDEO:
                    return UserPreferences.MobileData.videos;
                case MyMessage.MSG_TYPE_FILE:
                    return UserPreferences.MobileData.files;
                default:
                    return false;
            }
        }
        if(NetworkUtil.TYPE_WIFI==NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext)){
            switch (msgType){
                case MyMessage.MSG_TYPE_IMAGE:
                    return UserPreferences.Wifi.images;
                case MyMessage.MSG_TYPE_VIDEO:
                    return UserPreferences.Wifi.videos;
                case MyMessage.MSG_TYPE_FILE:
                    return UserPreferences.Wifi.files;
                default:
                    return false;
            }
        }
        return false;
    }
}
