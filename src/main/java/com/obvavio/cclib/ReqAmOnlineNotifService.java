package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * After a delay, asks to be told when userName comes online if their pending message has still not
 * gone out.
 */
public class ReqAmOnlineNotifService extends IntentService {

    public static final String USERNAME = "un";
    public static final String MSGID = "msgid";

    //we will start the service to msgid after a few seconds to make sure that that msg has
    //not yet been sent over the network
    public static final Long WAIT_TIME_FOR_ONLINE_STATUS_REQ = 10000L;

    public ReqAmOnlineNotifService() {
        super("ReqOnlineNotifService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            Bundle extras = intent.getExtras();
            if (extras != null) {

                final String userName = extras.getString(USERNAME);
                // getLong gives 0 when MSGID is absent.
                final Long msgID = extras.getLong(MSGID);

                //are we already requesting online notif for this username
                if (MessagesHelper.getMessageInstance().onlineNotifAlreadyRequested(userName)) {
                    return;
                }

                // The check runs on the main looper, so onHandleIntent returns at once and the
                // service stops before the 10 s pass; the post still fires while the process
                // lives.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {

                        PendingMessage pm = MessagesHelper.getMessageInstance().getPendingMessage(userName, msgID);
                        //the message may have been deleted
                        if (pm == null) {
                            return;
                        }

                        //did the message get sent to the recipient? If not, we need to
                        //request recipient to notofy us when he comes online
                        if (pm.getPingStatus() < MyMessage.MSG_TYPE_STATUS_DELIVERED) {
                            // The Runnable runs on the main thread, so the request is made on a
                            // new thread.
                            new Thread() {
                                public void run() {

                                    String threadName = Thread.currentThread().getName();
                                    Thread.currentThread().setName("ReqOnlineNotifSvc");
                                    try {
                                        MessagesHelper.getMessageInstance().setLastMsgID(-1L);
                                        XMPPConnHelper.getXmppConnInstance().addOnlineNotifRequest(userName);
                                    } catch(Exception e1) {

                                    }
                                    // The thread's earlier name is put back whether or not the
                                    // request threw.
                                    Thread.currentThread().setName(threadName);
                                }
                            }.start();
                        }
                    }
                }, WAIT_TIME_FOR_ONLINE_STATUS_REQ);
            }
        }
        catch (Exception e) {

        }

    }
}
