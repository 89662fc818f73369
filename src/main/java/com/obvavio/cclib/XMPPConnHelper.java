package com.obvavio.cclib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.Prescription;
import com.obvavio.cclib.model.GroupPListRowItem;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The one XMPP connection of the app (Smack 4.1) and everything that goes over it: login, the
 * pending-message queue, receipts, groups (MUC rooms), vCard profiles, the block list (a XEP-0016
 * privacy list) and the shared application context.
 *
 * Every JID is built from a local part and the one service domain SERVICE_NAME, whatever domain a
 * caller wrote; rooms live at MUC_SERVICE. The user logs in with the app's user name and the device
 * ID as password. Custom data travels as Jive properties on messages (see buildMessage).
 */
public class XMPPConnHelper {

    private static final String SERVICE_NAME = "of.vendor.example";
    private static final String MUC_SERVICE = "conference." + SERVICE_NAME;
    private static final int PORT = 5222;
    private static final String RESOURCE = "Spark 2.6.3";
    private static final String BLOCK_LIST_NAME = "blocked";
    private static final String DATE_FORMAT = "dd-MM-yyyy HH-mm-ss";
    /** Types that answer another message; nothing answers them, so they are sent once. */
    private static final int[] ACK_TYPES = {MyMessage.MSG_TYPE_ONLINE_STATUS_RECD, MyMessage.MSG_TYPE_USER_STATUS_RESP, MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD, MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD, MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS_RECD, MyMessage.MSG_TYPE_STATUS_RECALL_FAILED_RECD, MyMessage.MSG_TYPE_PRIVACY_CHANGED_RECD, MyMessage.MSG_TYPE_FBTOKEN_CHANGED_RECD, MyMessage.MSG_TYPE_IS_PHONE_CONTACT_RECD, MyMessage.MSG_TYPE_USER_TYPING_STARTED, MyMessage.MSG_TYPE_USER_TYPING_STOPPED, MyMessage.MSG_TYPE_USER_IMG_SEND_STARTED, MyMessage.MSG_TYPE_USER_IMG_SEND_STOPPED, MyMessage.MSG_TYPE_USER_VIDEO_SEND_STARTED, MyMessage.MSG_TYPE_USER_VIDEO_SEND_STOPPED, MyMessage.MSG_TYPE_USER_FILE_SEND_STARTED, MyMessage.MSG_TYPE_USER_FILE_SEND_STOPPED};

    private static XMPPConnHelper xmppConnInstance = null;

    public volatile Context appContext = null;
    public volatile boolean isNetworkChangeUnderProcess = false;
    public volatile boolean isAuthorisedDevice = false;

    private volatile XMPPTCPConnection connection = null;
    private XMPPTCPConnection listenersSetOn = null;
    private volatile boolean connCheckInProgress = false;
    private volatile boolean joinedRooms = false;
    private volatile boolean privacyListLoaded = false;
    private volatile boolean connInvalidated = false;
    private final Map<String, MultiUserChat> joinedMUCs = new ConcurrentHashMap<String, MultiUserChat>();
    private final Set<String> blockedUsers = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> phoneContactStatusSent = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private XMPPConnHelper() {
    }

    public static synchronized XMPPConnHelper getXmppConnInstance() {
        if (xmppConnInstance == null) {
            xmppConnInstance = new XMPPConnHelper();
        }
        return xmppConnInstance;
    }

    // ------------------------------------------------------------------------------------------
    // Connection
    // ------------------------------------------------------------------------------------------

    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Opens the stream to the chat server without logging in.
     * STARTTLS is required; the bundled certificate is used when it could be loaded.
     */
    public synchronized void connectToChatServer() {
        try {
            if (connection == null || connInvalidated) {
                if (connection != null) {
                    connection.disconnect();
                }
                connection = new XMPPTCPConnection(configBuilder().setResource(RESOURCE).build());
                connection.setPacketReplyTimeout(10000);
                connInvalidated = false;
                joinedMUCs.clear();
            }
            if (!connection.isConnected()) {
                connection.connect();
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnConnect_nuw", "ExcpnConnect:");
        }
    }

    /**
     * The connection settings for the chat server: STARTTLS with the bundled certificate when it
     * could be loaded (host name checked against the certificate's names), else STARTTLS with the
     * platform's trusted certificates.
     */
    static XMPPTCPConnectionConfiguration.Builder configBuilder() {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(SERVICE_NAME)
                .setHost(SERVICE_NAME)
                .setPort(PORT)
                .setSendPresence(false);
        SSLContext sslContext = Utils.getSSLContext();
        if (sslContext != null) {
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            builder.setCustomSSLContext(sslContext);
            builder.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String host, SSLSession session) {
                    try {
                        X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                        for (List<?> name : cert.getSubjectAlternativeNames()) {
                            if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) return true;
                        }
                    } catch (Exception ex) {
                        return false;
                    }
                    return false;
                }
            });
        } else {
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        }
        return builder;
    }

    /**
     * Connects and logs in as userName with the device ID as password. Accounts are made by the app
     * server (UpdateUserProfile); a refused login (no account, or another password) means this
     * device is not authorised. Listeners are set once per connection, before the first
     * available presence, so that the offline messages reach them.
     */
    public synchronized boolean LoginToChatServer(String userName) {
        try {
            if (userName == null) return false;
            MyProfile myProfile = MessagesHelper.getMessageInstance().getMyProfile();
            String password = (myProfile != null && myProfile.password != null) ? myProfile.password : Utils.deviceID;
            if (connection != null && !connInvalidated && connection.isAuthenticated()) {
                if (connection.getUser() != null && connection.getUser().startsWith(userName + "@")) {
                    return true;
                }
                connInvalidated = true;
            }
            connectToChatServer();
            if (connection == null || !connection.isConnected()) return false;
            if (!connection.isAuthenticated()) {
                try {
                    connection.login(userName, password, RESOURCE);
                } catch (SASLErrorException saslEx) {
                    isAuthorisedDevice = false;
                    return false;
                }
            }
            isAuthorisedDevice = true;
            if (listenersSetOn != connection) {
                listenersSetOn = connection;
                EventsHandler.getEventHandlerInstance().setConnectionListener();
                EventsHandler.getEventHandlerInstance().setTextMessageListener();
                MultiUserChatManager.getInstanceFor(connection).addInvitationListener(new InvitationListener() {
                    @Override
                    public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter, String reason,
                                                   String password, Message message) {
                        joinInvitedRoom(room.getRoom());
                    }
                });
            }
            connection.sendStanza(new Presence(Presence.Type.available));
            if (!privacyListLoaded) {
                loadBlockedList();
            }
            return connection.isAuthenticated();
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnLogin_nuw", "ExcpnLogin:");
        }
        return false;
    }

    public void disconnectChatServer() {
        try {
            XMPPTCPConnection conn = connection;
            joinedMUCs.clear();
            if (conn != null && conn.isConnected()) {
                conn.disconnect();
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnDisconnect_nuw", "ExcpnDisconnect:");
        }
    }

    /** The next connect or login builds a new connection object. */
    public void setConnChkAsInvalidated() {
        connInvalidated = true;
    }

    public boolean IsConnCheckInProgress() {
        return connCheckInProgress;
    }

    public void IsConnCheckInProgress(boolean inProgress) {
        connCheckInProgress = inProgress;
    }

    public boolean isJoinedRooms() {
        return joinedRooms;
    }

    public void isJoinedRooms(boolean joined) {
        joinedRooms = joined;
    }

    public void isPrivacyListLoaded(boolean loaded) {
        privacyListLoaded = loaded;
    }

    /** Registers the app's message listener for chat and group messages (not errors, not invitations). */
    public void addPacketListener(StanzaListener listener) {
        XMPPTCPConnection conn = connection;
        if (conn == null) return;
        // in arrival order, so that a sender's messages are handled as they were sent
        conn.addSyncStanzaListener(listener, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                return stanza instanceof Message && ((Message) stanza).getType() != Message.Type.error
                        && stanza.getExtension("x", "http://jabber.org/protocol/muc#user") == null;
            }
        });
    }

    /**
     * Sends what the pending queue holds for one user (userName) or for all, in the given
     * MyMessage.PENDING_* mode. callSiteTag only names the caller. The work runs on a worker thread.
     */
    public void sendPendingMessages(final String userName, final int mode, final int callSiteTag) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isOnline()) return;
                    MessagesHelper mh = MessagesHelper.getMessageInstance();
                    if (mh.hmPendingMessages == null) mh.hmPendingMessages = new ConcurrentHashMap<String, PendingMessage>();
                    ConcurrentHashMap<String, PendingMessage> pendingMsgs;
                    if (userName == null) {
                        pendingMsgs = mh.getPendingMessages(mode, mode <= MyMessage.PENDING_DELIVERY_READ_RECEIPTS);
                    } else {
                        pendingMsgs = mh.getPendingMessages(userName, mode);
                    }
                    for (PendingMessage pm : pendingMsgs.values()) {
                        MyMessage msg = pm.getMessage();
                        int msgType = msg.getMsgType();
                        boolean isMedia = msgType == MyMessage.MSG_TYPE_IMAGE || msgType == MyMessage.MSG_TYPE_VIDEO || msgType == MyMessage.MSG_TYPE_FILE;
                        if (isMedia && pm.getPingStatus() == MyMessage.MSG_TYPE_STATUS_OUTBOX && !isUploaded(msg)) {
                            EventsHandler.getEventHandlerInstance().uploadAttachment(msg.getMessageUserName(), msg.getMessageID());
                            continue;
                        }
                        // a prescription order goes out once its photo is on the server, where the store fetches it
                        Prescription order = msgType == MyMessage.MSG_TYPE_PHARMA_PRESCP && pm.getPingStatus() == MyMessage.MSG_TYPE_STATUS_OUTBOX
                                ? new Gson().fromJson(msg.getMessageBody(), Prescription.class) : null;
                        if (order != null && !AttachmentManager.executeUpload(order.prescpName, order.prescpPathLocal, "healthcare"))
                            continue;
                        boolean sent = sendMessage(pm, true);
                        // the enquiry's screen waits to hear whether its first sending placed it
                        if (msgType == MyMessage.MSG_TYPE_SVC_ENQ_REQ && pm.getSkipCounter() == 0)
                            IEventsHandlerEnquiry.getEventHandlerInstance().EnquirySent(String.valueOf(msg.getMessageID()), sent);
                        pm.setSkipCounter(pm.getSkipCounter() + 1);
                        if (!sent) continue;
                        if (isAckType(msgType)) {
                            pm.setProcessed(true);
                        } else if (pm.getPingStatus() == MyMessage.MSG_TYPE_STATUS_OUTBOX) {
                            markAsSent(pm);
                            if (order != null) {
                                // the order handed on to the store: it now waits for offers (status 1)
                                Offer placed = new Offer();
                                placed.orderID = order.orderID;
                                DbHelper.getDbHelperInstance().updatePrescriptionOrderStatus(placed, msg.getMsgIdFromOrigin(), null);
                            }
                        }
                    }
                    mh.clearProcessedMessages();
                } catch (Exception ex) {
                    Utils.Log(ex, "ExcpnSendPending_nuw", "ExcpnSendPending" + callSiteTag + ":");
                }
            }
        });
    }

    /**
     * Sends one queued message: a chat message to the user, or a groupchat message to the group's
     * room (joined first when needed, off the main thread only). True when it is handed to the
     * connection.
     */
    public boolean sendMessage(PendingMessage pm, boolean b) {
        try {
            if (!isOnline()) return false;
            MyMessage msg = pm.getMessage();
            String userName = localPart(msg.getMessageUserName());
            if (pm.getContactType() == 2) {
                MultiUserChat muc = joinedMUCs.get(userName);
                if (muc == null) {
                    if (Looper.myLooper() == Looper.getMainLooper()) return false;
                    muc = joinRoom(userName, null);
                    if (muc == null) return false;
                }
                muc.sendMessage(buildMessage(msg, true));
            } else {
                Message message = buildMessage(msg, false);
                message.setTo(userJid(userName));
                message.setType(Message.Type.chat);
                connection.sendStanza(message);
            }
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnSendMsg_nuw", "ExcpnSendMsg:");
        }
        return false;
    }

    /** Uploads the file of a media message if needed, then sends it as a message. */
    public boolean sendAttachment(PendingMessage pm) {
        try {
            MyMessage msg = pm.getMessage();
            if (isUploaded(msg)) {
                return AttachmentManager.sendAttachmentAsMessage(msg, msg.messageBody);
            }
            AttachmentManager.uploadAttachment(msg);
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnSendAttach_nuw", "ExcpnSendAttach:");
        }
        return false;
    }

    /**
     * Sends a receipt or a notice of type receiptType about message msgId. extraOrBody becomes the
     * body. When retry is true it goes through the pending queue, so it is resent until answered.
     */
    public void sendReceipt(String toUser, long msgId, int receiptType, String extraOrBody, boolean retry) {
        try {
            PendingMessage pm = newPendingMessage(toUser, msgId, receiptType, extraOrBody);
            if (retry) {
                if (!MessagesHelper.getMessageInstance().addPendingMsg(pm)) return;
            }
            if (sendMessage(pm, true)) {
                pm.setSkipCounter(pm.getSkipCounter() + 1);
                if (retry && isAckType(receiptType)) {
                    pm.setProcessed(true);
                    MessagesHelper.getMessageInstance().clearProcessedMessages();
                }
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnSendReceipt_nuw", "ExcpnSendReceipt:");
        }
    }

    public void addReceiptToPendingQ(String userName, long msgId, int receiptType) {
        try {
            MessagesHelper.getMessageInstance().addPendingMsg(newPendingMessage(userName, msgId, receiptType, null));
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnAddReceipt_nuw", "ExcpnAddReceipt:");
        }
    }

    /** Sends the queued type-40 recall request; ADMIN says whether a group admin recalls it. */
    public void sendRecallReq(final MyContact contact, final long msgIdToRecall, final PendingMessage pmsg, final boolean isGrpRecall) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyMessage msg = pmsg.getMessage();
                    msg.msgIdFromOrigin = msgIdToRecall;
                    msg.isFromGroupAdmin = isGrpRecall;
                    pmsg.setContactType(contact.contactType);
                    if (sendMessage(pmsg, true)) {
                        pmsg.setSkipCounter(pmsg.getSkipCounter() + 1);
                    }
                } catch (Exception ex) {
                    Utils.Log(ex, "ExcpnRecallReq_nuw", "ExcpnRecallReq:");
                }
            }
        });
    }

    /**
     * Tells userName (type 60, ISC) whether they are in my phone book. queue: resend until
     * answered (61); updateDb: store the flag locally too.
     */
    public void sendIsPhoneContactStatus(String userName, int msgIdOrMinus1, boolean isPhoneContact, boolean queue, boolean updateDb) {
        try {
            long msgId = msgIdOrMinus1 == -1 ? System.currentTimeMillis() : msgIdOrMinus1;
            PendingMessage pm = newPendingMessage(userName, msgId, MyMessage.MSG_TYPE_IS_PHONE_CONTACT, null);
            pm.getMessage().isPhoneContact = isPhoneContact ? MyMessage.ISPHONECONTACT : MyMessage.ISNOTPHONECONTACT;
            if (updateDb) {
                DbHelper.getDbHelperInstance().updateIsPhoneContactStatus(userName, isPhoneContact);
            }
            if (queue) {
                MessagesHelper.getMessageInstance().addPendingMsg(pm);
            }
            if (sendMessage(pm, true)) {
                pm.setSkipCounter(pm.getSkipCounter() + 1);
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnPhoneCntStatus_nuw", "ExcpnPhoneCntStatus:");
        }
    }

    /** Announces (type 60) to each phone-book contact not yet told in this run that they are in my phone book. */
    public void notifyPhoneContactStatus() {
        try {
            List<MyContact> contacts = MessagesHelper.getMessageInstance().getContactsInfoMainScreen();
            if (contacts == null) return;
            for (MyContact contact : new ArrayList<MyContact>(contacts)) {
                if (contact.contactType == 1 && contact.isMyPhoneContact && !phoneContactStatusSent.contains(contact.userName)) {
                    sendIsPhoneContactStatus(contact.userName, -1, true, true, false);
                    phoneContactStatusSent.add(contact.userName);
                }
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnNotifyPhCnt_nuw", "ExcpnNotifyPhCnt:");
        }
    }

    /** Sends "am online" (type 5) to the users who asked to be told; each waits in the queue for its 9. */
    public void sendAmOnlineNotif(boolean periodicIntervalElapsed) {
        try {
            MessagesHelper mh = MessagesHelper.getMessageInstance();
            mh.clearOldOnlineNotificationPings();
            ArrayList<String> users = mh.getOnlineNotifList();
            if (users == null) return;
            for (String user : new ArrayList<String>(users)) {
                MyContact contact = mh.getContact(user);
                PendingMessage pm = newPendingMessage(user, System.currentTimeMillis(), MyMessage.MSG_TYPE_AM_ONLINE, null);
                pm.getMessage().isPhoneContact = (contact != null && contact.isMyPhoneContact) ? MyMessage.ISPHONECONTACT : MyMessage.ISNOTPHONECONTACT;
                mh.addPendingMsg(pm);
                if (sendMessage(pm, true)) {
                    pm.setSkipCounter(pm.getSkipCounter() + 1);
                }
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnAmOnline_nuw", "ExcpnAmOnline:");
        }
    }

    /**
     * Asks to learn when these users come online: the request is remembered and a status request
     * (type 10) goes to each; the server keeps it until the user connects, and the reply comes then.
     */
    public void addOnlineNotifRequest(String commaSeparatedUserNames) {
        try {
            MessagesHelper.getMessageInstance().addUserOnlineNotifReqList(commaSeparatedUserNames);
            for (String user : commaSeparatedUserNames.split(",")) {
                if (user.trim().length() > 0) {
                    sendReceipt(user.trim(), -1L, MyMessage.MSG_TYPE_USER_STATUS_REQ, null, true);
                }
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnOnlineNotifReq_nuw", "ExcpnOnlineNotifReq:");
        }
    }

    public void cancelOnlineNotifRequest(final String userName) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Boolean.TRUE.equals(Utils.cancelOnlineNotifRequest(userName))) {
                        MessagesHelper.getMessageInstance().removeUserOnlineNotifReqFromList(userName);
                    }
                } catch (Exception ex) {
                    Utils.Log(ex, "ExcpnCancelOnlineReq_nuw", "ExcpnCancelOnlineReq:");
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Groups
    // ------------------------------------------------------------------------------------------

    /** The joined room of this group, or null when it is not joined. */
    public MultiUserChat getMUC(String roomName) {
        if (roomName == null) return null;
        return joinedMUCs.get(localPart(roomName));
    }

    /**
     * The room's affiliations as a Document: &lt;members&gt; and &lt;admins&gt; hold comma-separated
     * JIDs (admins = owners and admins). Null on failure.
     */
    public Document getRoomParticipants(String roomName) {
        try {
            MultiUserChat muc = getRoom(roomName);
            if (muc == null) return null;
            String members = joinJids(muc.getMembers());
            List<Affiliate> adminList = new ArrayList<Affiliate>(muc.getOwners());
            adminList.addAll(muc.getAdmins());
            String admins = joinJids(adminList);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("participants");
            doc.appendChild(root);
            Element membersEl = doc.createElement("members");
            membersEl.setTextContent(members);
            root.appendChild(membersEl);
            Element adminsEl = doc.createElement("admins");
            adminsEl.setTextContent(admins);
            root.appendChild(adminsEl);
            return doc;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnRoomParticipants_nuw", "ExcpnRoomParticipants:");
        }
        return null;
    }

    /** One row per admin and member JID (comma-separated), named from my contacts where known. */
    public ArrayList<GroupPListRowItem> getParticipantsList(String membersCsv, String adminsCsv) {
        ArrayList<GroupPListRowItem> rowItems = new ArrayList<GroupPListRowItem>();
        addParticipants(rowItems, adminsCsv, true);
        addParticipants(rowItems, membersCsv, false);
        return rowItems;
    }

    public GroupChatRoom getGroupChatRoomDetails(String groupName) {
        try {
            String room = localPart(groupName);
            MultiUserChat muc = getRoom(room);
            if (muc == null) return null;
            GroupChatRoom groupChatRoom = new GroupChatRoom();
            groupChatRoom.setId(room);
            try {
                RoomInfo info = MultiUserChatManager.getInstanceFor(connection).getRoomInfo(roomJid(room));
                groupChatRoom.setDisplayName(info.getName());
                groupChatRoom.setDesc(info.getDescription());
                groupChatRoom.setPersistent(info.isPersistent());
                groupChatRoom.setPublic(true);
            } catch (Exception ignore) {
            }
            groupChatRoom.setMembers(toGroupMembers(room, muc.getMembers()));
            List<Affiliate> adminList = new ArrayList<Affiliate>(muc.getOwners());
            adminList.addAll(muc.getAdmins());
            groupChatRoom.setAdmins(toGroupMembers(room, adminList));
            return groupChatRoom;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnRoomDetails_nuw", "ExcpnRoomDetails:");
        }
        return null;
    }

    /**
     * Creates and configures a persistent, members-only room; the admins become owners and the
     * members get membership. The room is bookmarked so that my other devices find it.
     */
    public boolean createRoom(GroupChatRoom room) {
        try {
            if (!isOnline()) return false;
            String roomName = localPart(room.getId());
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid(roomName));
            muc.create(MessagesHelper.getMessageInstance().getMyUserName());
            Form form = muc.getConfigurationForm().createAnswerForm();
            setFormField(form, "muc#roomconfig_roomname", room.getDisplayName());
            setFormField(form, "muc#roomconfig_roomdesc", room.getDesc() != null ? room.getDesc() : "");
            setFormField(form, "muc#roomconfig_persistentroom", room.isPersistent());
            setFormField(form, "muc#roomconfig_publicroom", room.isPublic());
            setFormField(form, "muc#roomconfig_membersonly", true);
            setFormField(form, "muc#roomconfig_allowinvites", true);
            setFormField(form, "muc#roomconfig_whois", "anyone");
            muc.sendConfigurationForm(form);
            joinedMUCs.put(roomName, muc);
            String me = userJid(MessagesHelper.getMessageInstance().getMyUserName());
            List<String> owners = new ArrayList<String>();
            for (GroupMember admin : room.getAdmins()) {
                String jid = userJid(admin.getjFullID() != null ? admin.getjFullID() : admin.getUserName());
                if (!jid.equalsIgnoreCase(me)) owners.add(jid);
            }
            if (owners.size() > 0) muc.grantOwnership(owners);
            grantMembership(muc, room.getMembers());
            addBookmark(roomName, room.getDisplayName());
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnCreateRoom_nuw", "ExcpnCreateRoom:");
        }
        return false;
    }

    /** Grants membership to the room's (new) members. */
    public boolean updateRoom(GroupChatRoom room) {
        try {
            MultiUserChat muc = getRoom(room.getId());
            if (muc == null) return false;
            grantMembership(muc, room.getMembers());
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnUpdateRoom_nuw", "ExcpnUpdateRoom:");
        }
        return false;
    }

    public boolean inviteUsers(String groupUserName, List<GroupMember> newMembers) {
        try {
            String roomName = localPart(groupUserName);
            MultiUserChat muc = joinedMUCs.get(roomName);
            if (muc == null) muc = joinRoom(roomName, null);
            if (muc == null) return false;
            for (GroupMember member : newMembers) {
                muc.invite(userJid(member.getjFullID() != null ? member.getjFullID() : member.getUserName()), MyMessage.DEFAULT_GRP_CREATION_MSG);
            }
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnInvite_nuw", "ExcpnInvite:");
        }
        return false;
    }

    /** "name1, name2" from user names "u1,u2": display names where known. */
    public String getContactNames(String commaSeparatedUserNames) {
        StringBuilder sb = new StringBuilder();
        if (commaSeparatedUserNames == null) return "";
        for (String user : commaSeparatedUserNames.split(",")) {
            String userName = localPart(user.trim());
            if (userName.length() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(displayNameOf(userName));
        }
        return sb.toString();
    }

    /** Sends a groupchat notice of type msgType with this body to the room. */
    public void informAllParticipants(String roomName, int msgType, String body) {
        try {
            PendingMessage pm = newPendingMessage(localPart(roomName), System.currentTimeMillis(), msgType, body);
            pm.setContactType(2);
            sendMessage(pm, true);
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnInformAll_nuw", "ExcpnInformAll:");
        }
    }

    /**
     * Sends the queued exit message, then leaves the room. An admin (owner) also gives up its
     * affiliation, which other members cannot change; everyone else is removed by an admin.
     */
    public boolean leaveGroup(MyMessage exitMsg, boolean isGroupAdmin) {
        try {
            String roomName = localPart(exitMsg.getMessageUserName());
            MessagesHelper mh = MessagesHelper.getMessageInstance();
            PendingMessage pm = mh.hmPendingMessages != null ? mh.hmPendingMessages.get(mh.getHashMapKey(exitMsg)) : null;
            if (pm == null) {
                pm = new PendingMessage();
                pm.setMessage(exitMsg);
            }
            pm.setContactType(2);
            if (exitMsg.userNameOfLeavingPerson == null) exitMsg.userNameOfLeavingPerson = mh.getMyUserName();
            if (!pm.isProcessed()) {
                if (!sendMessage(pm, true)) return false;
                pm.setProcessed(true);
                mh.clearProcessedMessages();
            }
            MultiUserChat muc = getRoom(roomName);
            if (muc != null && isGroupAdmin) {
                try {
                    muc.revokeMembership(userJid(mh.getMyUserName()));
                } catch (Exception ignore) {
                }
            }
            if (muc != null && muc.isJoined()) muc.leave();
            leaveLocally(roomName);
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnLeaveGroup_nuw", "ExcpnLeaveGroup:");
        }
        return false;
    }

    /** Local clean-up after an admin removed me from the group. */
    public void removedFromGroup(String groupUserName) {
        try {
            String roomName = localPart(groupUserName);
            MultiUserChat muc = joinedMUCs.get(roomName);
            if (muc != null && muc.isJoined()) muc.leave();
            leaveLocally(roomName);
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnRemovedGroup_nuw", "ExcpnRemovedGroup:");
        }
    }

    /** Makes a member admin or takes it back, in the group whose profile is open. */
    public boolean modifyAdminAccess(String memberDisplayName, String memberUserName, boolean makeAdmin) {
        try {
            MultiUserChat muc = getRoom(MessagesHelper.getMessageInstance().getCurrentContactProfile().userName);
            if (muc == null) return false;
            if (makeAdmin) {
                muc.grantAdmin(userJid(memberUserName));
            } else {
                muc.revokeAdmin(userJid(memberUserName));
            }
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnAdminAccess_nuw", "ExcpnAdminAccess:");
        }
        return false;
    }

    /** Stores the group's new picture on the server, then tells the group its new id (type 65). */
    public void updateGroupProfilePic(final MyContact groupChat) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = ImageHelper.drawableToByteArray(groupChat.profile_pic);
                    String base64 = bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : "";
                    if (Utils.updateGroupProfilePic(groupChat.userName, base64) > 0) {
                        groupChat.profilePicID = groupChat.profilePicID + 1;
                        informAllParticipants(groupChat.userName, MyMessage.MSG_TYPE_GROUPPROFILEPIC_CHANGED, String.valueOf(groupChat.profilePicID));
                    }
                } catch (Exception ex) {
                    Utils.Log(ex, "ExcpnGrpPic_nuw", "ExcpnGrpPic:");
                }
            }
        });
    }

    /** The group as a contact (type 2), from the room's public information; null when unknown. */
    public MyContact getGroupContact(String groupUserName) {
        try {
            if (!isOnline()) return null;
            String roomName = localPart(groupUserName);
            RoomInfo info = MultiUserChatManager.getInstanceFor(connection).getRoomInfo(roomJid(roomName));
            String name = info.getName() != null && info.getName().length() > 0 ? info.getName() : roomName;
            MyContact contact = new MyContact(roomName, name, roomJid(roomName), 2, 0, null, null, null, null, null);
            contact.displayNamePublic = name;
            contact.isActive = 1;
            return contact;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnGroupContact_nuw", "ExcpnGroupContact:");
        }
        return null;
    }

    /** Rebuilds my group list from my bookmarked rooms on the server. */
    public void loadAllMyGroups() {
        try {
            if (!isOnline()) return;
            List<MyContact> groups = new ArrayList<MyContact>();
            for (BookmarkedConference conf : BookmarkManager.getBookmarkManager(connection).getBookmarkedConferences()) {
                MyContact group = getGroupContact(conf.getJid());
                if (group != null) groups.add(group);
            }
            MyProfile myProfile = MessagesHelper.getMessageInstance().getMyProfile();
            myProfile.clearGroups();
            myProfile.addMyGroups(groups);
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnLoadGroups_nuw", "ExcpnLoadGroups:");
        }
    }

    /** Joins every group room I have, with the history missed since the last message received. */
    public void joinMyGroupsFresh() {
        try {
            if (!isOnline()) return;
            MyProfile myProfile = MessagesHelper.getMessageInstance().getMyProfile();
            if (myProfile.getMyGroups() == null || myProfile.getMyGroups().isEmpty()) {
                myProfile.loadMyGroups();
            }
            Date since = null;
            if (appContext != null) {
                long lastRecd = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("prsnt", 0L);
                if (lastRecd > 0) since = new Date(lastRecd);
            }
            for (String group : new ArrayList<String>(myProfile.getMyGroups())) {
                if (!joinedMUCs.containsKey(localPart(group))) {
                    joinRoom(localPart(group), since);
                }
            }
            joinedRooms = true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnJoinGroups_nuw", "ExcpnJoinGroups:");
        }
    }

    /**
     * Looks for rooms bookmarked (i.e. joined on another device or through an invitation) that are
     * not in my groups yet, adds them and joins them with the history since sinceMillis.
     */
    public void getMyGroupsAndConnect(boolean flag, Long sinceMillis) {
        try {
            if (!isOnline()) return;
            Date since = (sinceMillis != null && sinceMillis > 0) ? new Date(sinceMillis) : null;
            MessagesHelper mh = MessagesHelper.getMessageInstance();
            for (BookmarkedConference conf : BookmarkManager.getBookmarkManager(connection).getBookmarkedConferences()) {
                String roomName = localPart(conf.getJid());
                if (mh.getContact(roomName) == null) {
                    MyContact group = getGroupContact(roomName);
                    if (group != null) mh.addContact(group);
                }
                if (!joinedMUCs.containsKey(roomName)) {
                    joinRoom(roomName, since);
                }
            }
            if (appContext != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                editor.putLong(ConnChkRun.NEW_GRP_LAST_CHK_TIME, System.currentTimeMillis());
                editor.apply();
            }
            joinedRooms = true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnNewGroups_nuw", "ExcpnNewGroups:");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Profile, privacy, blocking, device
    // ------------------------------------------------------------------------------------------

    /**
     * Saves my profile: the app server when details changed, and my vCard (name, e-mail, phone,
     * picture id and the privacy flags, which contacts read). action 1 then tells my contacts that
     * my privacy changed (type 55), action 2 that my FCM token changed (type 57).
     */
    public boolean updateUserProfile(MyProfile p, boolean isNewUser, boolean detailsChanged, int action) {
        try {
            if (action == MyProfile.ACTION_PRIVACY_CHANGED) {
                // the flags as the preferences now hold them, stamped so peers take them as newer
                p.loadUserPreferences();
                p.privacyLastChanged = System.currentTimeMillis();
            }
            if (detailsChanged && !Utils.UpdateUserProfile(p, isNewUser, true)) return false;
            if (!isOnline()) return false;
            saveMyVCard(p);
            if (action == MyProfile.ACTION_PRIVACY_CHANGED || action == MyProfile.ACTION_FBTOKEN_CHANGED) {
                List<MyContact> contacts = MessagesHelper.getMessageInstance().getContactsInfoMainScreen();
                if (contacts != null) {
                    for (MyContact contact : new ArrayList<MyContact>(contacts)) {
                        if (contact.contactType != 1) continue;
                        PendingMessage pm;
                        if (action == MyProfile.ACTION_PRIVACY_CHANGED) {
                            pm = newPendingMessage(contact.userName, System.currentTimeMillis(), MyMessage.MSG_TYPE_PRIVACY_CHANGED, null);
                            pm.getMessage().lastChanged = p.privacyLastChanged;
                        } else {
                            String token = p.properties != null ? p.properties.fireBaseToken : null;
                            pm = newPendingMessage(contact.userName, System.currentTimeMillis(), MyMessage.MSG_TYPE_FBTOKEN_CHANGED, token);
                        }
                        MessagesHelper.getMessageInstance().addPendingMsg(pm);
                        if (sendMessage(pm, true)) pm.setSkipCounter(pm.getSkipCounter() + 1);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnUpdProfile_nuw", "ExcpnUpdProfile:");
        }
        return false;
    }

    /** Restores my privacy flags from my vCard on the server. */
    public void restoreUserPrivacy(MyProfile p) {
        try {
            if (!isOnline()) return;
            VCard vCard = VCardManager.getInstanceFor(connection).loadVCard();
            UserProperties properties = readProperties(vCard);
            properties.userName = p.userName;
            p.properties = properties;
            p.privacyLastChanged = properties.privacyLastChanged;
            p.restoreUserPreferences(properties);
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnRestorePrivacy_nuw", "ExcpnRestorePrivacy:");
        }
    }

    /**
     * Reads the contact's vCard and keeps what the contact lets me see (as a phone-book contact or
     * as the public), into the contact and the DB.
     */
    public boolean implementUserPrivacy(MyContact c, boolean amPhoneContact, long lastChanged) {
        try {
            if (!isOnline()) return false;
            VCard vCard = VCardManager.getInstanceFor(connection).loadVCard(userJid(c.userName));
            UserProperties properties = readProperties(vCard);
            boolean showName = amPhoneContact ? properties.isNameVisibleMyContacts : properties.isNameVisiblePublic;
            boolean showPhone = amPhoneContact ? properties.isPhoneNumVisibleMyContacts : properties.isPhoneNumVisiblePublic;
            boolean showEmail = amPhoneContact ? properties.isEmailVisibleMyContacts : properties.isEmailVisiblePublic;
            boolean showPic = amPhoneContact ? properties.isProfilePicVisibleMyContacts : properties.isProfilePicVisiblePublic;
            boolean showVehicle = amPhoneContact ? properties.isVehicleRegnNumVisibleMyContacts : properties.isVehicleRegnNumVisiblePublic;
            if (showName && vCard.getNickName() != null) c.displayNamePublic = vCard.getNickName();
            c.phone = showPhone ? vCard.getPhoneHome("CELL") : null;
            c.email = showEmail ? vCard.getEmailHome() : null;
            c.vehicleRegnNumber = showVehicle ? vCard.getField("VEHREGN") : null;
            if (showPic && vCard.getAvatar() != null) {
                c.setProfilePic(vCard.getAvatar());
                c.profilePicID = parseInt(vCard.getField("ProfilePicID"));
            } else {
                c.profile_pic = null;
                c.profilePicID = 0;
            }
            c.properties = properties;
            c.amPhoneContact = amPhoneContact;
            c.privacyLastChanged = lastChanged > 0 ? lastChanged : properties.privacyLastChanged;
            if (MessagesHelper.getMessageInstance().getContact(c.userName) != null) {
                DbHelper.getDbHelperInstance().updateContactProfile(c);
            }
            return true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnImplPrivacy_nuw", "ExcpnImplPrivacy:");
        }
        return false;
    }

    /** Stores a contact's new phone-book and privacy state, then re-applies its privacy (off the caller's thread). */
    public void UpdateUserPrivacy(final MyContact c, final boolean amPhoneContact, final long lastChanged) {
        c.amPhoneContact = amPhoneContact;
        c.privacyLastChanged = lastChanged;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MessagesHelper.getMessageInstance().getContact(c.userName) != null) {
                        DbHelper.getDbHelperInstance().updateContactStatus(c.userName, amPhoneContact, lastChanged);
                        DbHelper.getDbHelperInstance().updateContactPrivacyLastChanged(c.userName, lastChanged);
                    }
                    if (implementUserPrivacy(c, amPhoneContact, lastChanged)) {
                        EventsHandler.getEventHandlerInstance().invokeProfileChangedEvent(c);
                    }
                } catch (Exception ex) {
                    Utils.Log(ex, "ExcpnUpdPrivacy_nuw", "ExcpnUpdPrivacy:");
                }
            }
        });
    }

    public boolean blockUser(String userName) {
        return setBlocked(userName, true);
    }

    public boolean unBlockUser(String userName) {
        return setBlocked(userName, false);
    }

    public boolean isBlockedContact(String userName) {
        if (userName == null) return false;
        if (blockedUsers.contains(userName)) return true;
        MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
        return contact != null && contact.isBlocked;
    }

    /**
     * Makes the server accept this device: logs in with the device ID as password (creating the
     * account if it does not exist) and stores the password locally. A device ID other than the
     * one the account was made with needs the password reset on the server first: the
     * profile update (not a new user) tells the server this device.
     */
    public boolean checkDeviceID(MyProfile p) {
        try {
            p.password = Utils.deviceID;
            p.deviceID = Utils.deviceID;
            // the server resets the chat password to this device's id (re-activation)
            if (!Utils.UpdateUserProfile(p, false, false)) return false;
            if (connection != null && connection.isAuthenticated()) {
                connInvalidated = true;
            }
            boolean authorised = LoginToChatServer(p.userName);
            isAuthorisedDevice = authorised;
            if (authorised) {
                DbHelper.getDbHelperInstance().changePassword(Utils.deviceID);
            }
            return authorised;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnCheckDevice_nuw", "ExcpnCheckDevice:");
        }
        return false;
    }

    public VCard getUserVCard(String bareJid) {
        try {
            if (!isOnline()) return null;
            return VCardManager.getInstanceFor(connection).loadVCard(userJid(bareJid));
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnVCard_nuw", "ExcpnVCard:");
        }
        return null;
    }

    /** Renames a contact to its phone-book name, locally. */
    public void updateDisplayName(MyContact c, String phoneBookName) {
        try {
            if (DbHelper.getDbHelperInstance().updateContactName(c.userName, phoneBookName)) {
                c.displayName = phoneBookName;
                RowItem row = MessagesHelper.getMessageInstance().getChatRow(c.userName);
                if (row != null) row.member_name = phoneBookName;
                EventsHandler.getEventHandlerInstance().invokeRefreshViewEvent("ALL");
            }
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnDisplayName_nuw", "ExcpnDisplayName:");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------------------------------

    private boolean isOnline() {
        XMPPTCPConnection conn = connection;
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    private static String localPart(String jidOrName) {
        if (jidOrName == null) return null;
        int at = jidOrName.indexOf('@');
        return at >= 0 ? jidOrName.substring(0, at) : jidOrName;
    }

    private static String userJid(String jidOrName) {
        return localPart(jidOrName) + "@" + SERVICE_NAME;
    }

    private static String roomJid(String jidOrName) {
        return localPart(jidOrName) + "@" + MUC_SERVICE;
    }

    private static boolean isAckType(int msgType) {
        for (int t : ACK_TYPES) {
            if (t == msgType) return true;
        }
        return false;
    }

    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private boolean isUploaded(MyMessage msg) {
        try {
            return msg.getMessageBody() != null && MessagesHelper.getMessageInstance().isFileUploaded(msg.getMessageBody());
        } catch (Exception ex) {
            return false;
        }
    }

    /** A queue entry for a receipt or notice: its type is also its ping status. */
    private PendingMessage newPendingMessage(String userName, long msgId, int msgType, String body) {
        MyMessage msg = new MyMessage();
        msg.messageID = msgId;
        msg.msgIdFromOrigin = msgId;
        msg.msgIdOrigPost = -1L;
        msg.messageUserName = localPart(userName);
        msg.msgType = msgType;
        msg.pingStatus = msgType;
        msg.messageBody = body;
        msg.messageDateTime = new Date();
        PendingMessage pm = new PendingMessage();
        pm.setMessage(msg);
        MyContact contact = MessagesHelper.getMessageInstance().getContact(msg.messageUserName);
        pm.setContactType(contact != null && contact.contactType == 2 ? 2 : 1);
        pm.setPingStatus(msgType);
        return pm;
    }

    /**
     * The wire form of a message: stanza id = MID = the message id, the body (never empty: the
     * reader drops messages without one), and the Jive properties the reader expects, with their
     * Java types (IDORG/IDORGPT/LCH Long, rtyp Integer, ADMIN Boolean, the rest String).
     */
    private Message buildMessage(MyMessage msg, boolean isGroup) {
        Message message = new Message();
        long msgId = msg.getMessageID() > 0 ? msg.getMessageID() : System.currentTimeMillis();
        message.setStanzaId(String.valueOf(msgId));
        int msgType = msg.getMsgType();
        String body = msg.getMessageBody();
        if (body == null || body.length() == 0) {
            if (msgType == MyMessage.MSG_TYPE_USER_STATUS_RESP) {
                body = Utils.awaySinceTime != null ? Utils.awaySinceTime : "online";
            } else {
                body = String.valueOf(msgType);
            }
        }
        message.setBody(body);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        JivePropertiesManager.addProperty(message, MyMessage.MSG_TYPE_TAG_NAME, String.valueOf(msgType));
        JivePropertiesManager.addProperty(message, MyMessage.MSG_ID_TAG_NAME, String.valueOf(msgId));
        JivePropertiesManager.addProperty(message, MyMessage.MSG_ID_ORIGIN_TAG_NAME, Long.valueOf(msg.msgIdFromOrigin != 0 ? msg.msgIdFromOrigin : msgId));
        JivePropertiesManager.addProperty(message, MyMessage.MSG_ID_ORIG_POST_TAG_NAME, Long.valueOf(msg.msgIdOrigPost));
        JivePropertiesManager.addProperty(message, MyMessage.MSG_IMP_TAG_NAME, msg.isImportant ? MyMessage.MSG_IMP_HIGH : MyMessage.MSG_IMP_NORMAL);
        if (msg.msgPostedBy != null) {
            JivePropertiesManager.addProperty(message, MyMessage.POSTEDBY, msg.msgPostedBy);
            if (msg.msgPostedAt != null)
                JivePropertiesManager.addProperty(message, MyMessage.POSTEDAT, dateFormat.format(msg.msgPostedAt));
        }
        if (msg.replyToMsgOf != null) {
            JivePropertiesManager.addProperty(message, MyMessage.REPLYTOMSGOF, msg.replyToMsgOf);
            if (msg.msgRepliedBy != null)
                JivePropertiesManager.addProperty(message, MyMessage.REPLIEDBY, msg.msgRepliedBy);
            if (msg.msgRepliedAt != null)
                JivePropertiesManager.addProperty(message, MyMessage.REPLIEDAT, dateFormat.format(msg.msgRepliedAt));
            JivePropertiesManager.addProperty(message, MyMessage.TYPEOFMSGREPLIEDTO, Integer.valueOf(msg.msgTypeOfMsgRepliedTo));
            if (msg.msgRepliedTo != null)
                JivePropertiesManager.addProperty(message, MyMessage.MSGREPLIEDTO, msg.msgRepliedTo);
        }
        switch (msgType) {
            case MyMessage.MSG_TYPE_AM_ONLINE:
            case MyMessage.MSG_TYPE_IS_PHONE_CONTACT:
                JivePropertiesManager.addProperty(message, MyMessage.MSG_ISPHONECONTACT_TAG_NAME, String.valueOf(msg.isPhoneContact));
                break;
            case MyMessage.MSG_TYPE_USR_LEFT:
                JivePropertiesManager.addProperty(message, MyMessage.MSG_USRLEFT_TAG_NAME,
                        msg.userNameOfLeavingPerson != null ? msg.userNameOfLeavingPerson : MessagesHelper.getMessageInstance().getMyUserName());
                break;
            case MyMessage.MSG_TYPE_PRIVACY_CHANGED:
                JivePropertiesManager.addProperty(message, MyMessage.MSG_LASTCHANGED_TAG_NAME, Long.valueOf(msg.lastChanged));
                break;
            case MyMessage.MSG_TYPE_FBTOKEN_CHANGED:
                JivePropertiesManager.addProperty(message, MyMessage.MSG_FBTOKENCHANGED_TAG_NAME, body);
                break;
            case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
                JivePropertiesManager.addProperty(message, MyMessage.AM_GRP_ADMIN, Boolean.valueOf(msg.isFromGroupAdmin));
                break;
        }
        if (isGroup) {
            JivePropertiesManager.addProperty(message, MyMessage.MSG_GROUP_SENDER_USERNAME_TAG, MessagesHelper.getMessageInstance().getMyUserName());
            String publicName = MessagesHelper.getMessageInstance().getMyPublicDisplayName();
            if (publicName != null)
                JivePropertiesManager.addProperty(message, MyMessage.MSG_GROUP_SENDERNAME_PUBLIC_TAG, publicName);
        }
        return message;
    }

    /** A sent outbox message moves to status 23 (sent) in the queue, the DB and on screen. */
    private void markAsSent(PendingMessage pm) {
        MyMessage msg = pm.getMessage();
        String userName = msg.getMessageUserName();
        long msgId = msg.getMessageID();
        msg.pingStatus = MyMessage.MSG_TYPE_STATUS_SENT;
        pm.setPingStatus(MyMessage.MSG_TYPE_STATUS_SENT);
        MessagesHelper.getMessageInstance().updatePendingMsgStatus(userName, msgId, MyMessage.MSG_TYPE_STATUS_SENT);
        DbHelper.getDbHelperInstance().updateUserMessageStatus(msgId, null, MyMessage.MSG_TYPE_STATUS_SENT, 1, userName, false, -1L);
        EventsHandler.getEventHandlerInstance().invokeStatusChanged(userName, msgId, 1, MyMessage.MSG_TYPE_STATUS_SENT, "ALL");
    }

    /** The room of this group: the joined one, else a handle for affiliation queries. */
    private MultiUserChat getRoom(String roomName) {
        if (!isOnline() || roomName == null) return null;
        MultiUserChat muc = joinedMUCs.get(localPart(roomName));
        if (muc != null) return muc;
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid(roomName));
    }

    /** Joins a room with my user name as nick, with the history since the given time (none when null). */
    private MultiUserChat joinRoom(String roomName, Date since) {
        try {
            if (!isOnline()) return null;
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid(roomName));
            if (!muc.isJoined()) {
                DiscussionHistory history = new DiscussionHistory();
                if (since != null) {
                    history.setSince(since);
                } else {
                    history.setMaxStanzas(0);
                }
                muc.join(MessagesHelper.getMessageInstance().getMyUserName(), null, history, connection.getPacketReplyTimeout());
            }
            joinedMUCs.put(localPart(roomName), muc);
            return muc;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnJoinRoom_nuw", "ExcpnJoinRoom:");
        }
        return null;
    }

    /** An invitation: the room joins my groups (contact, bookmark) and is joined with its recent history. */
    private void joinInvitedRoom(final String roomJid) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String roomName = localPart(roomJid);
                    MessagesHelper mh = MessagesHelper.getMessageInstance();
                    MyContact group = getGroupContact(roomName);
                    if (group != null && mh.getContact(roomName) == null) {
                        mh.addContact(group);
                        try {
                            FirebaseMessaging.getInstance().subscribeToTopic(roomName);
                        } catch (Exception ignore) {
                        }
                    }
                    addBookmark(roomName, group != null ? group.displayName : roomName);
                    joinRoom(roomName, new Date(System.currentTimeMillis() - 4L * 60 * 60 * 1000));
                } catch (Exception ex) {
                    Utils.Log(ex, "ExcpnInvitation_nuw", "ExcpnInvitation:");
                }
            }
        });
    }

    private void leaveLocally(String roomName) {
        joinedMUCs.remove(roomName);
        try {
            if (isOnline()) BookmarkManager.getBookmarkManager(connection).removeBookmarkedConference(roomJid(roomName));
        } catch (Exception ignore) {
        }
        try {
            MessagesHelper.getMessageInstance().updateGroupStatus(roomName, 0);
        } catch (Exception ignore) {
        }
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(roomName);
        } catch (Exception ignore) {
        }
    }

    private void addBookmark(String roomName, String displayName) {
        try {
            BookmarkManager.getBookmarkManager(connection).addBookmarkedConference(
                    displayName != null ? displayName : roomName, roomJid(roomName), true,
                    MessagesHelper.getMessageInstance().getMyUserName(), null);
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnBookmark_nuw", "ExcpnBookmark:");
        }
    }

    private void grantMembership(MultiUserChat muc, List<GroupMember> members) throws XMPPException.XMPPErrorException,
            SmackException.NoResponseException, SmackException.NotConnectedException {
        List<String> jids = new ArrayList<String>();
        for (GroupMember member : members) {
            jids.add(userJid(member.getjFullID() != null ? member.getjFullID() : member.getUserName()));
        }
        if (jids.size() > 0) muc.grantMembership(jids);
    }

    private static void setFormField(Form form, String variable, Object value) {
        if (form.getField(variable) == null || value == null) return;
        if (value instanceof Boolean) {
            form.setAnswer(variable, ((Boolean) value).booleanValue());
        } else {
            List<String> values = new ArrayList<String>();
            values.add(String.valueOf(value));
            if (form.getField(variable).getType() == org.jivesoftware.smackx.xdata.FormField.Type.list_single) {
                form.setAnswer(variable, values);
            } else {
                form.setAnswer(variable, String.valueOf(value));
            }
        }
    }

    private static String joinJids(List<Affiliate> affiliates) {
        StringBuilder sb = new StringBuilder();
        for (Affiliate affiliate : affiliates) {
            if (sb.length() > 0) sb.append(",");
            sb.append(affiliate.getJid());
        }
        return sb.toString();
    }

    private static List<GroupMember> toGroupMembers(String roomName, List<Affiliate> affiliates) {
        List<GroupMember> members = new ArrayList<GroupMember>();
        for (Affiliate affiliate : affiliates) {
            GroupMember member = new GroupMember();
            member.setGroupName(roomName);
            member.setjFullID(affiliate.getJid());
            members.add(member);
        }
        return members;
    }

    private void addParticipants(ArrayList<GroupPListRowItem> rowItems, String csv, boolean isAdmin) {
        if (csv == null) return;
        for (String jid : csv.split(",")) {
            String userName = localPart(jid.trim());
            if (userName == null || userName.length() == 0) continue;
            GroupPListRowItem item = new GroupPListRowItem(userName, displayNameOf(userName), userJid(userName), null, 0,
                    isAdmin ? "admin" : "member");
            item.isAdmin = isAdmin;
            rowItems.add(item);
        }
    }

    private String displayNameOf(String userName) {
        MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
        return (contact != null && contact.displayName != null) ? contact.displayName : userName;
    }

    /** Blocks or unblocks a user in the server's privacy list, the DB, the contact and the screens. */
    private boolean setBlocked(String userName, boolean block) {
        try {
            if (!isOnline()) return false;
            if (block) blockedUsers.add(userName);
            else blockedUsers.remove(userName);
            List<PrivacyItem> items = new ArrayList<PrivacyItem>();
            int order = 1;
            synchronized (blockedUsers) {
                for (String user : blockedUsers) {
                    PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, userJid(user), false, order++);
                    item.setFilterMessage(true);
                    items.add(item);
                }
            }
            PrivacyListManager manager = PrivacyListManager.getInstanceFor(connection);
            if (items.isEmpty()) {
                manager.declineActiveList();
                manager.declineDefaultList();
                manager.deletePrivacyList(BLOCK_LIST_NAME);
            } else {
                manager.updatePrivacyList(BLOCK_LIST_NAME, items);
                manager.setDefaultListName(BLOCK_LIST_NAME);
                manager.setActiveListName(BLOCK_LIST_NAME);
            }
            if (block) DbHelper.getDbHelperInstance().blockUser(userName);
            else DbHelper.getDbHelperInstance().unBlockUser(userName);
            MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
            if (contact != null) contact.isBlocked = block;
            IEventsHandlerUser.getEventHandlerInstance().BlockStatusChanged(userName, block, "ALL");
            return true;
        } catch (Exception ex) {
            if (block) blockedUsers.remove(userName);
            else blockedUsers.add(userName);
            Utils.Log(ex, "ExcpnBlock_nuw", "ExcpnBlock:");
        }
        return false;
    }

    /** Reloads the block list from the server's privacy list into memory and the DB. */
    private void loadBlockedList() {
        try {
            PrivacyList list = PrivacyListManager.getInstanceFor(connection).getPrivacyList(BLOCK_LIST_NAME);
            DbHelper.getDbHelperInstance().clearBlockedList();
            blockedUsers.clear();
            for (PrivacyItem item : list.getItems()) {
                if (item.getType() == PrivacyItem.Type.jid && !item.isAllow()) {
                    String userName = localPart(item.getValue());
                    blockedUsers.add(userName);
                    DbHelper.getDbHelperInstance().blockUser(userName);
                }
            }
            privacyListLoaded = true;
        } catch (XMPPException.XMPPErrorException noList) {
            // item-not-found: nobody is blocked
            DbHelper.getDbHelperInstance().clearBlockedList();
            blockedUsers.clear();
            privacyListLoaded = true;
        } catch (Exception ex) {
            Utils.Log(ex, "ExcpnPrivacyList_nuw", "ExcpnPrivacyList:");
        }
    }

    /**
     * My vCard: NICKNAME = my name, EMAIL, TEL (CELL), ORGUNIT = the national number (the searchable field
     * for "Phone" searches), ProfilePicID + PHOTO, VEHREGN, and the privacy flags as custom fields.
     */
    private void saveMyVCard(MyProfile p) throws Exception {
        VCardManager manager = VCardManager.getInstanceFor(connection);
        VCard vCard;
        try {
            vCard = manager.loadVCard();
        } catch (Exception ex) {
            vCard = new VCard();
        }
        vCard.setNickName(p.memberName);
        if (p.email != null) vCard.setEmailHome(p.email);
        if (p.phoneNumber != null) {
            vCard.setPhoneHome("CELL", p.phoneNumber);
            vCard.setOrganizationUnit(Utils.getMobileNumberUnformatted(p.phoneNumber));
        }
        if (p.vehicleRegnNumber != null) vCard.setField("VEHREGN", p.vehicleRegnNumber);
        vCard.setField("ProfilePicID", String.valueOf(p.profilePicID));
        byte[] pic = p.getProfilePic();
        if (pic != null) vCard.setAvatar(pic);
        UserProperties props = p.properties;
        if (props != null) {
            vCard.setField(UserProperties.IS_PHONE_NUM_VISIBLE_CONTACTS, String.valueOf(props.isPhoneNumVisibleMyContacts));
            vCard.setField(UserProperties.IS_PHONE_NUM_VISIBLE_PUBLIC, String.valueOf(props.isPhoneNumVisiblePublic));
            vCard.setField(UserProperties.IS_NAME_VISIBLE_CONTACTS, String.valueOf(props.isNameVisibleMyContacts));
            vCard.setField(UserProperties.IS_NAME_VISIBLE_PUBLIC, String.valueOf(props.isNameVisiblePublic));
            vCard.setField(UserProperties.IS_EMAIL_VISIBLE_CONTACTS, String.valueOf(props.isEmailVisibleMyContacts));
            vCard.setField(UserProperties.IS_EMAIL_VISIBLE_PUBLIC, String.valueOf(props.isEmailVisiblePublic));
            vCard.setField(UserProperties.IS_VEHICLE_REGN_NUM_VISIBLE_CONTACTS, String.valueOf(props.isVehicleRegnNumVisibleMyContacts));
            vCard.setField(UserProperties.IS_VEHICLE_REGN_NUM_VISIBLE_PUBLIC, String.valueOf(props.isVehicleRegnNumVisiblePublic));
            vCard.setField(UserProperties.IS_PROFILE_PIC_VISIBLE_CONTACTS, String.valueOf(props.isProfilePicVisibleMyContacts));
            vCard.setField(UserProperties.IS_PROFILE_PIC_VISIBLE_PUBLIC, String.valueOf(props.isProfilePicVisiblePublic));
        }
        vCard.setField(UserProperties.PRIVACY_LAST_CHANGED, String.valueOf(p.privacyLastChanged));
        manager.saveVCard(vCard);
    }

    /** The privacy flags stored in a vCard; absent flags keep UserProperties' defaults. */
    UserProperties readProperties(VCard vCard) {
        UserProperties props = new UserProperties();
        props.isPhoneNumVisibleMyContacts = flag(vCard, UserProperties.IS_PHONE_NUM_VISIBLE_CONTACTS, props.isPhoneNumVisibleMyContacts);
        props.isPhoneNumVisiblePublic = flag(vCard, UserProperties.IS_PHONE_NUM_VISIBLE_PUBLIC, props.isPhoneNumVisiblePublic);
        props.isNameVisibleMyContacts = flag(vCard, UserProperties.IS_NAME_VISIBLE_CONTACTS, props.isNameVisibleMyContacts);
        props.isNameVisiblePublic = flag(vCard, UserProperties.IS_NAME_VISIBLE_PUBLIC, props.isNameVisiblePublic);
        props.isEmailVisibleMyContacts = flag(vCard, UserProperties.IS_EMAIL_VISIBLE_CONTACTS, props.isEmailVisibleMyContacts);
        props.isEmailVisiblePublic = flag(vCard, UserProperties.IS_EMAIL_VISIBLE_PUBLIC, props.isEmailVisiblePublic);
        props.isVehicleRegnNumVisibleMyContacts = flag(vCard, UserProperties.IS_VEHICLE_REGN_NUM_VISIBLE_CONTACTS, props.isVehicleRegnNumVisibleMyContacts);
        props.isVehicleRegnNumVisiblePublic = flag(vCard, UserProperties.IS_VEHICLE_REGN_NUM_VISIBLE_PUBLIC, props.isVehicleRegnNumVisiblePublic);
        props.isProfilePicVisibleMyContacts = flag(vCard, UserProperties.IS_PROFILE_PIC_VISIBLE_CONTACTS, props.isProfilePicVisibleMyContacts);
        props.isProfilePicVisiblePublic = flag(vCard, UserProperties.IS_PROFILE_PIC_VISIBLE_PUBLIC, props.isProfilePicVisiblePublic);
        String lastChanged = vCard.getField(UserProperties.PRIVACY_LAST_CHANGED);
        try {
            props.privacyLastChanged = lastChanged != null ? Long.parseLong(lastChanged) : 0L;
        } catch (NumberFormatException ex) {
            props.privacyLastChanged = 0L;
        }
        return props;
    }

    private static boolean flag(VCard vCard, String field, boolean defaultValue) {
        String value = vCard.getField(field);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}
