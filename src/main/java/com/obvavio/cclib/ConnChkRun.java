/*
 * Runs one periodic connectivity pass for the chat and call services. It keeps its bookkeeping in
 * the default SharedPreferences under short keys such as nwsts, nwon, nwconn and the timestamp
 * keys below. runConnectionCheck is guarded by XMPPConnHelper's in-progress flag and logs in, then
 * compares the result with the previous online state. It then either tears down and schedules a
 * retry, or, when online, rejoins groups, probes the link, and sends presence, pending messages
 * and status requests. runNetworkDisconnection clears the same state when the network is lost and
 * signals disconnection. isTimeToTestConn and requestForOnlineNotifications are helpers for the
 * online branch.
 */
package com.obvavio.cclib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smackx.search.UserSearchManager;

public class ConnChkRun {

    /**
     * 15*60*1000 = 900,000 ms.
     */
    public static final int CONN_STATUS_CHK_FREQ_DEFAULT = 15*60*1000; //15 min
    public static final String AMONLINE_SENT = "aotime";
    /**
     * 4*60*60*1000 = 14,400,000 ms. This interval is used both for the am-online notification and
     * for forcing a fresh call-engine instantiation.
     */
    private static final long AMONLINE_SCH_FREQ = 4*60*60*1000; //4 hrs schedule

    /**
     * Retry levels paired with the RESEND_*_RETRY_MIN delays below, whose values are in
     * milliseconds: 30,000, 240,000, 480,000 and 600,000.
     */
    public static final int RESEND_PING_FIRST_LEVEL = 1;
    public static final int RESEND_PING_SECOND_LEVEL = 2;
    public static final int RESEND_PING_THIRD_LEVEL = 3;
    public static final int RESEND_PING_FOURTH_LEVEL = 4;
    public static final long RESEND_FIRST_RETRY_MIN = 1*30*1000; //30 secs
    public static final long RESEND_SECOND_RETRY_MIN = 4*60*1000; //4 mins
    public static final long RESEND_THIRD_RETRY_MIN = 8*60*1000; //8 mins
    public static final long RESEND_FOURTH_RETRY_MIN = 10*60*1000; //10 mins subsequently
    public static final int RESEND_PING_FOURTH_RETRY_CYCLE_COUNT = 6;

    /**
     * Preference keys for flags and last-run timestamps shared between runConnectionCheck and
     * runNetworkDisconnection.
     */
    private static final String NEW_GRP_CHK_FLAG = "newgchk";
    public static final String NEW_GRP_LAST_CHK_TIME = "newglast";
    private static final String PRESENCE_LASTSENT = "prsnt";
    private static final String OF_CONN_LASTCHK = "ofchk";
    public static final String IP_CONN_LASTCHK = "ipchk";
    private static final String GRP_CONNCHK_FLAG = "grpchk";
    private static final String IP_CONN_PREV_KA_STATUS = "preka";

    //1 min 60*1000
    public static final long NW_OFFLINE_THRESHOLD_FOR_AMONLINE = 60000;

    @SuppressWarnings("deprecation")
	public static void runConnectionCheck()
    {
        try {

            // Returns at once if another pass is running. Otherwise the flag is set, and the outer
            // finally always clears it, including on the early returns below.
            if (XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress()) return;
            
            XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress(true);

            // Snapshot of the last pass's result, taken before LoginToChatServer overwrites
            // AppIsOnline.
            Utils.AppOnlinePrevStatus = Utils.AppIsOnline;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            SharedPreferences.Editor sp_editor = sp.edit();

            long currTimeInMilliSecs = System.currentTimeMillis();

            //Get current user name
            String UserNameParam = MessagesHelper.getMessageInstance().getMyUserName();

            //If user name is null, try getting it from profile
            if (UserNameParam == null) {
                // Falls back to the cached profile, then to the database. A profile loaded from
                // the database is also cached in MessagesHelper for later passes.
                if (MessagesHelper.getMessageInstance().getMyProfile() != null)
                    UserNameParam = MessagesHelper.getMessageInstance().getMyProfile().userName;
                else {
                    //Try getting it from DB
                    MyProfile theMyProfile = DbHelper.getDbHelperInstance().getMyProfileData();
                    if (theMyProfile != null) {
                        MessagesHelper.getMessageInstance().setMyProfile(theMyProfile);
                        UserNameParam = theMyProfile.userName;
                    }
                }
            }

            // Without a user name there is nothing to log in as, so the pass ends; the finally
            // still clears the in-progress flag.
            if (UserNameParam == null) {
                return;
            }

            // An appStatus of 1 also ends the pass before any login is attempted.
            if (Utils.appStatus == 1) {
                return;
            }

            //Log in to the IM server; this would connect/disconnect as needed
            Utils.AppIsOnline = XMPPConnHelper.getXmppConnInstance().LoginToChatServer(UserNameParam);

            // True only when both the in-memory previous status and the persisted nwsts flag were
            // true. It must be read before nwsts is overwritten a few lines below.
            boolean AppOnlinePrevStatus_Local = Utils.AppOnlinePrevStatus && sp.getBoolean("nwsts", false);

            // The network-changed event fires only on a transition from offline to online, not on
            // every online pass.
            if (!Utils.AppIsOnline) {
                Utils.AppOnlinePrevStatus = false;
            } else if (Utils.AppIsOnline != Utils.AppOnlinePrevStatus) {
                    EventsHandler.getEventHandlerInstance().invokeNetworkStatusChanged(NetworkUtil.getConnectivityStatus(XMPPConnHelper.getXmppConnInstance().appContext));
            }

            sp_editor.putBoolean("nwsts", Utils.AppIsOnline);
            sp_editor.apply();

            // Even when the chat login fails, a reachable internet still lets the call-server
            // maintenance and the pending-outbox send run.
            boolean AppIsOnlineLocal = Utils.AppIsOnline;
            if (!AppIsOnlineLocal)
                AppIsOnlineLocal = Utils.IsInternetAvailable();

            if (AppIsOnlineLocal) {

                boolean CallNwKeepAliveStatus = sp.getBoolean(IP_CONN_PREV_KA_STATUS, false);
                String ipAliveStatus = MessagesHelper.getMessageInstance().keepCallServerConnAlive();
                boolean IsItTimeToCheckIPStatus = false;

                long last_iptestdone = sp.getLong(IP_CONN_LASTCHK, 0);
                // A missing key gives 0, so the first pass is always due. Otherwise the gap must
                // strictly exceed 14,400,000 ms: a check stored 14,400,001 ms ago is due, while
                // one stored exactly 14,400,000 ms ago is not.
                if (last_iptestdone < 1)
                    IsItTimeToCheckIPStatus = true;
                else if ((currTimeInMilliSecs - last_iptestdone) > AMONLINE_SCH_FREQ)
                    IsItTimeToCheckIPStatus = true;

                // The call engine is reinstantiated, and the check time stamped, if any of these
                // holds: the app was not online on the previous pass, the last keep-alive failed,
                // keepCallServerConnAlive now returns a non-empty string, the engine is not
                // initialised, or the four-hour check is due.
                if (!AppOnlinePrevStatus_Local || !CallNwKeepAliveStatus || ipAliveStatus.length() > 0 || !MessagesHelper.getMessageInstance().IpCallEngineInitialised() || IsItTimeToCheckIPStatus) {
                    MessagesHelper.getMessageInstance().instantiateSIP();
                    sp_editor.putLong(IP_CONN_LASTCHK, currTimeInMilliSecs);
                    sp_editor.apply();
                }
                sp_editor = sp.edit();
                // The keep-alive counts as healthy only when the returned string is empty; this
                // feeds the CallNwKeepAliveStatus test on the next pass.
                sp_editor.putBoolean(IP_CONN_PREV_KA_STATUS, (ipAliveStatus.length() == 0));
                sp_editor.apply();

            }

            // Offline path: clears the flag, disconnects, and schedules a one-off check with
            // argument 30 only for an authorised device. It still pushes the pending outbox if the
            // internet was found reachable.
            if (!Utils.AppIsOnline)  {
                XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress(false);
                try {
                    Utils.disconnect();
                    if(XMPPConnHelper.getXmppConnInstance().isAuthorisedDevice == true)
                        Utils.scheduleOnceConnectionCheck("RunConnChk", 30);
                    if (AppIsOnlineLocal)
                        XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_OUTBOX, 7);

                } catch (Exception e) {
                } finally {
                    XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress(false);
                }
            } else {

                int ActualNetworkClassAvailable = NetworkUtil.getNetworkClass(XMPPConnHelper.getXmppConnInstance().appContext);

                // The previous nwconn time is read before it is overwritten with now, so the
                // group-join thread can base its history window on it.
                long prevConnectedTimeParam = sp.getLong("nwconn", -1);

                sp_editor.putLong("nwconn", currTimeInMilliSecs);
                sp_editor.apply();

                boolean IsOnlineSendNeeded = false;
                // First pass after being offline: stamps nwon, raises both group-check flags, and
                // marks an am-online send as needed.
                if (!AppOnlinePrevStatus_Local) {
                    //First time joining or newly joined network
                    sp_editor.putLong("nwon", currTimeInMilliSecs);
                    sp_editor.putBoolean(GRP_CONNCHK_FLAG, true);
                    sp_editor.putBoolean(NEW_GRP_CHK_FLAG, true);
                    sp_editor.apply();
                    // Room joining runs on a background thread so the check does not wait for it.
                    // It is skipped for unauthorised devices or when rooms are already joined.
                    if (XMPPConnHelper.getXmppConnInstance().isAuthorisedDevice == true && !XMPPConnHelper.getXmppConnInstance().isJoinedRooms()) {
                        final long prevConnectedTimeLocal = prevConnectedTimeParam;
                        final Thread joinGroupsFreshThread = new Thread() {

                            @Override
                            public void run() {

                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                XMPPConnHelper.getXmppConnInstance().joinMyGroupsFresh();
                                String thName = Thread.currentThread().getName();
                                Thread.currentThread().setName("ConnChkRun:GetRooms");
                                try {
                                    // History window start is 4 hours before the previous
                                    // connection. For example, a previous connection at 20,000,000
                                    // ms gives 5,600,000; with no stored value (-1) it stays 0.
                                    Long lngPrevConn = 0l;
                                    if (prevConnectedTimeLocal > 0l)
                                        lngPrevConn = prevConnectedTimeLocal - (4 * 60 * 60 * 1000l);
                                    XMPPConnHelper.getXmppConnInstance().getMyGroupsAndConnect(true, lngPrevConn);
                                } catch (Exception e) {
                                }
                                Thread.currentThread().setName(thName);
                            }
                        };
                        joinGroupsFreshThread.start();
                    }
                    sp_editor = sp.edit();
                    sp_editor.putLong(PRESENCE_LASTSENT, currTimeInMilliSecs);
                    sp_editor.apply();
                    IsOnlineSendNeeded = true;

                } else {
                    boolean groupJoinNeeded = sp.getBoolean(GRP_CONNCHK_FLAG, true);

                    boolean isTestConnNeeded = false;
                    // A missing key returns 0, so the gap exceeds either threshold and the first
                    // online pass always probes the link.
                    long prevConnTime = sp.getLong(PRESENCE_LASTSENT, 0l);
                    isTestConnNeeded = isTimeToTestConn(currTimeInMilliSecs, prevConnTime, ActualNetworkClassAvailable);

                    if (isTestConnNeeded) {
                        try {
                            // The probe is a search-form request to the search subdomain of the
                            // chat service. Success refreshes both PRESENCE_LASTSENT and nwvalid.
                            new UserSearchManager(XMPPConnHelper.getXmppConnInstance().getConnection())
                                    .getSearchForm("search."
                                            + XMPPConnHelper.getXmppConnInstance().getConnection().getServiceName());
                            sp_editor = sp.edit();
                            sp_editor.putLong(PRESENCE_LASTSENT, currTimeInMilliSecs);
                            sp_editor.putLong("nwvalid", currTimeInMilliSecs);
                            sp_editor.apply();
                        } catch (Exception e) {

                            // A failed probe is treated as a dead connection. State is reset, the
                            // chat server is disconnected, rooms are marked unjoined, and the
                            // message service is rescheduled with -1, -1, 120. Listeners are then
                            // told there is no network before the pass returns.
                            AppIsOnlineLocal = false;
                            Utils.AppIsOnline = AppIsOnlineLocal;
                            XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress(false);
                            XMPPConnHelper.getXmppConnInstance().setConnChkAsInvalidated();
                            MessagesHelper.getMessageInstance().resetSkipCountPendingMessages();
                            XMPPConnHelper.getXmppConnInstance().disconnectChatServer();
                            XMPPConnHelper.getXmppConnInstance().isJoinedRooms(false);
                            Utils.runMessageService(-1, -1, 2*60);

                            EventsHandler.getEventHandlerInstance().invokeNetworkStatusChanged(NetworkUtil.TYPE_NOT_CONNECTED);

                            return;
                        }
                    }
                }

                long last_after_ontime = sp.getLong(AMONLINE_SENT, 0);
                boolean IsItTimeToSendAmOnline = false;
				// A never-sent notification (stored 0) is always due. The boolean passed on is
				// true for the scheduled four-hour send and false when only a fresh connection
				// triggered it.
				if((System.currentTimeMillis() - last_after_ontime) > AMONLINE_SCH_FREQ)
					IsItTimeToSendAmOnline = true;
                if (IsItTimeToSendAmOnline || IsOnlineSendNeeded)
                    XMPPConnHelper.getXmppConnInstance().sendAmOnlineNotif(IsItTimeToSendAmOnline);

                requestForOnlineNotifications();

                boolean IsOfflineScheduleNeeded = false;

                long prevOfflineTmLastChkTm = sp.getLong(OF_CONN_LASTCHK, 0);

                // Phone-contact status goes out only when more than 120,000 ms have passed since
                // the last push; a missing timestamp makes it due at once.
                if (prevOfflineTmLastChkTm < 1)
                    IsOfflineScheduleNeeded = true;
                else if (currTimeInMilliSecs - prevOfflineTmLastChkTm > 2 * 60 * 1000)
                    IsOfflineScheduleNeeded = true;

                // All pending receipts are sent first, then every other pending message.
                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_RECEIPTS, 2);

                XMPPConnHelper.getXmppConnInstance().sendPendingMessages(null, MyMessage.PENDING_ALL_EXCEPT_RECEIPTS, 3);

                if (IsOfflineScheduleNeeded) {
                    try {
                        XMPPConnHelper.getXmppConnInstance().notifyPhoneContactStatus();
                        sp_editor = sp.edit();
                        sp_editor.putLong(OF_CONN_LASTCHK, currTimeInMilliSecs);
                        sp_editor.apply();
                    } catch (Exception e) {
                    }
                }

                //Upload log info
                Thread uploadFilesThread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            Utils.uploadLogInfo();
                        } catch (Exception e) {

                        }
                    }
                };
                uploadFilesThread.start();

        }
        } catch (Exception e) {
        } finally {
            XMPPConnHelper.getXmppConnInstance().IsConnCheckInProgress(false);
        }
    }

   /**
    * Clears nwon and nwsts so the next runConnectionCheck treats reconnection as fresh.
    * NEW_GRP_LAST_CHK_TIME is moved to now only if it already held a positive value.
    */
   public static void runNetworkDisconnection() {

       try {
           SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
           SharedPreferences.Editor sp_editor = sp.edit();

           sp_editor.putLong("nwon", 0);

           sp_editor.putBoolean("nwsts", false);

           long last_new_group_chk_tm = sp.getLong(ConnChkRun.NEW_GRP_LAST_CHK_TIME, -1);
           if (last_new_group_chk_tm > 0)
               sp_editor.putLong(ConnChkRun.NEW_GRP_LAST_CHK_TIME, System.currentTimeMillis());
           sp_editor.apply();
       } catch (Exception ex) {
       }

       // Preference updates and chat teardown sit in separate try blocks, so a failure in one does
       // not skip the other, and the not-connected event is still sent afterwards.
       try {
           Utils.AppIsOnline = false;
           XMPPConnHelper.getXmppConnInstance().disconnectChatServer();
           XMPPConnHelper.getXmppConnInstance().isJoinedRooms(false);
       } catch (Exception ex) {
       }

       EventsHandler.getEventHandlerInstance().invokeNetworkStatusChanged(NetworkUtil.TYPE_NOT_CONNECTED);
   }

    /**
     * Collects a comma-separated list of users whose pending messages warrant an online-status
     * query, and hands it to addOnlineNotifRequest in a single call.
     */
    private static void requestForOnlineNotifications() {

        try {

            if (MessagesHelper.getMessageInstance().hmPendingMessages == null) return;

            //Request for online status of all group members to whom there are pending messages
            //This is a quick way of finding the online status
            StringBuffer jids = new StringBuffer();
            Iterator<Map.Entry<String, PendingMessage>> newMapIterator = MessagesHelper.getMessageInstance().hmPendingMessages.entrySet().iterator();
            while (newMapIterator.hasNext()) {

                boolean processItem = false;

                Map.Entry<String, PendingMessage> entry = newMapIterator.next();
                PendingMessage thePendingMessage = entry.getValue();
                MyMessage theMessage = thePendingMessage.getMessage();

                // The five listed types always qualify and the three status or receipt types never
                // do. Any other type qualifies only when older than
                // NW_OFFLINE_THRESHOLD_FOR_AMONLINE.
                switch (theMessage.getMsgType()) {
                    case MyMessage.MSG_TYPE_FIND_ME_COORD:
                    case MyMessage.MSG_TYPE_IMP_HIGH:
                    case MyMessage.MSG_TYPE_FIND_ME_STOPPED:
                    case MyMessage.MSG_TYPE_STATUS_RECALL_REQ:
                    case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
                        processItem = true;
                        break;
                    case MyMessage.MSG_TYPE_ONLINE_STATUS_RECD:
                    case MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:
                    case MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD:
                        //These types are not processed
                        break;
                    default:
                        try {
                            long lngTimeDiff = 0;
                            // With no timestamp the difference equals the current epoch time,
                            // which far exceeds 60,000, so such messages always qualify.
                            if (theMessage.getMessageDateTime() != null)
                                lngTimeDiff = System.currentTimeMillis() - theMessage.getMessageDateTime().getTime();
                            else
                                //No message time..take the current time
                                lngTimeDiff = System.currentTimeMillis();
                            if (lngTimeDiff > NW_OFFLINE_THRESHOLD_FOR_AMONLINE) {
                                processItem = true;
                            }
                        } catch (Exception e) {
                        }
                        break;
                }

                if (processItem) {
                    //Construct JID
                    String msgUser = theMessage.getMessageUserName();
                    // Deduplicates by wrapping names in commas: with jids "a,b," the test string
                    // ",a,b," contains ",b,", so b is not added twice. Users MessagesHelper
                    // reports as already requested are skipped too.
                    if (("," + jids).indexOf("," + msgUser + ",") < 0 && !MessagesHelper.getMessageInstance().onlineNotifAlreadyRequested(msgUser))
                        jids.append(theMessage.getMessageUserName() + ",");
                }

            }

            if (jids.length() > 0) {
                // Drops the trailing comma, so "a,b," becomes "a,b".
                XMPPConnHelper.getXmppConnInstance().addOnlineNotifRequest(jids.substring(0, jids.length() - 1));
            }
        } catch (Exception ex) {
        }

    }

    /**
     * A negative prevTime always means a test is due. Network class 4 uses a 120,000 ms interval
     * and every other class 600,000; a gap of 150,000 ms returns true for class 4 and false
     * otherwise.
     */
    private static boolean isTimeToTestConn(long currTime, long prevTime, int networkType)
    {

        if (prevTime < 0)
            return true;
        else {

            //Change the frequency for different network class
            if (networkType == 4) {
                if ((currTime - prevTime) > (2 * 60 * 1000))
                    return true;
            } else {
                if ((currTime - prevTime) > (10 * 60 * 1000))
                    return true;
            }

        }
        return false;

    }

}
