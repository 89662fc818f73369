/*
 * Runs a foreground service that sends the user's location to one recipient every three seconds
 * while it is active. When it stops, it posts a "find me stopped" status message and then tears
 * everything down. A START intent carries the recipient under USER_TAG in its extras. startService
 * starts the send loop on its own HandlerThread, then pins an ongoing notification whose "Stop
 * sharing" action sends a STOP intent back here with the same extras. stopService reads the
 * recipient again, saves and sends the status message, and in every case clears the shared
 * GoogleMapUtils find-me state, cancels the loop and stops the service.
 */
package com.obvavio.cclib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class FindMeFGSvc extends Service {

    /**
     * Worker thread that owns the looper behind hndSendLoc; replaced each time a start sets up
     * sharing, and quit in onDestroy.
     */
    private HandlerThread thread;
    private Looper looper;
    public final static String START = "START";
    public final static String STOP = "STOP";
    public final static String ACTION_TAG = "ACTION";
    public final static String USER_TAG = "RCP";
    /**
     * Read by the send loop on every tick; stopService overwrites it from the STOP extras.
     */
    private String recipient;
    /**
     * Task that sends one location and then posts itself again through hndSendLoc, so it always
     * runs on the worker thread.
     */
    private Runnable runLocShare;
    private Handler hndSendLoc;

    public FindMeFGSvc() {
        thread = null;
        looper = null;
        runLocShare = null;
        hndSendLoc = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // A null intent (which the system may deliver when it recreates a sticky service) or a
            // null action throws here or in the switch. The catch below then turns the request
            // into a no-op.
            String act = intent.getAction();

            Bundle bundle = intent.getExtras();

            // Any action other than START or STOP falls through with no effect.
            switch (act) {
                case START:
                    startService(act, bundle);
                    break;

                case STOP:
                    stopService(act, bundle);
                    break;
            }

        } catch (Exception e) {

        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private void startService(String act, Bundle bundle) {

        try {

            // The send loop starts before the notification is built. startLocationShare also fills
            // in appContext when it is null, and every call below depends on that context.
            startLocationShare(bundle);

            NotificationManager notificationManager = (NotificationManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(XMPPConnHelper.getXmppConnInstance().appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent stopIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, FindMeFGSvc.class);
            stopIntent.setAction(FindMeFGSvc.STOP);
            // The stop action carries the start extras so stopService can read the same recipient
            // from USER_TAG.
            stopIntent.putExtras(bundle);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so a later
            // start with a different recipient updates the stop button.
            PendingIntent stopPendingIntent = PendingIntent.getService(XMPPConnHelper.getXmppConnInstance().appContext, 54937, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action;

            action = new NotificationCompat.Action.Builder(R.drawable.ic_stat_call_reject_notif, "Stop sharing", stopPendingIntent).build();

            String channelId = "com.obvavio.cclib.SHRLOC";

            NotificationCompat.Builder notification = new NotificationCompat.Builder(
                    XMPPConnHelper.getXmppConnInstance().appContext, channelId)
                    .setSmallIcon(R.drawable.nuway_logo_lp_notif)
                    .setContentTitle("NuWay Location Share")
                    .setContentText("Sharing my Location")
                    .setContentIntent(pendingIntent)
                    .addAction(action)
                    .setOngoing(true)
                    .setAutoCancel(false);

            // On Android O and later a notification must name an existing channel, so the channel
            // is created before startForeground posts the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel myChannel = new NotificationChannel(channelId, "NUWAY SHARE LOCATION", NotificationManager.IMPORTANCE_DEFAULT);
                myChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(myChannel);
            }

            // If building or posting the notification throws, the catch below leaves the send loop
            // started above running.
            startForeground(54936, notification.build());

        } catch (Exception e) {

        }
    }

    private void startLocationShare(Bundle bundle) {
        try {

            // Falls back to the application context, then the base context, so the static helper
            // has a context for the notification and the other calls.
            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {

                Context context = getApplicationContext();

                if (context == null) {

                    context = getBaseContext();

                }

                XMPPConnHelper.getXmppConnInstance().appContext = context;
            }

            if (bundle != null) {

                recipient = bundle.getString(USER_TAG);

                // Sharing starts only when a recipient was passed and
                // GoogleMapUtils.findMeRecipient is already set. Otherwise no loop runs, although
                // startService still posts the notification.
                if (recipient != null && GoogleMapUtils.findMeRecipient != null) {

                    // Sending runs on its own background-priority thread, so the main thread never
                    // waits on it. A second start replaces the earlier thread.
                    if (thread != null) {
                        hndSendLoc.removeCallbacksAndMessages(null);
                        thread.quit();
                    }
                    thread = new HandlerThread("LocTrace", Process.THREAD_PRIORITY_BACKGROUND);

                    thread.start();

                    looper = thread.getLooper();

                    hndSendLoc = new Handler(looper);

                    runLocShare = new Runnable() {
                        public void run() {

                            try {

                                // On failure the toast is posted to the main looper, so it is
                                // shown from the main thread rather than from this worker.
                                if (!Utils.sendMyLocation(recipient)) {

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.ShowToast("Location not sent, check if GPS is on", Toast.LENGTH_SHORT);
                                        }
                                    });

                                }

                                // Reschedules itself 3 * 1000 = 3000 ms later, giving one send
                                // about every three seconds plus the time each send takes. If
                                // sendMyLocation throws, the catch skips this line and the loop
                                // ends.
                                hndSendLoc.postDelayed(this, 3 * 1000);

                            } catch (Exception e) {

                            }

                        }
                    };

                    // The first send runs almost at once, after 1 ms.
                    hndSendLoc.postDelayed(runLocShare, 1);

                }

            }

        } catch (Exception e) {

        }

    }

    private void stopService(String act, Bundle bundle) {
        try {

            // A null bundle throws here, but the finally block still tears down sharing and stops
            // the service.
            recipient = bundle.getString(USER_TAG);

            boolean isFirstMsg = MessagesHelper.getMessageInstance().isFirstMsgofDay(recipient);

            MyContact contact = MessagesHelper.getMessageInstance().getContact(recipient);

            // Builds an outgoing status message of type MSG_TYPE_FIND_ME_STOPPED that carries the
            // current shared location string, starting in the outbox state.
            MyMessage message = new MyMessage(
                    -1L,
                    recipient,
                    recipient + "@xmpp.example",
                    1,
                    GoogleMapUtils.myCurrLocation,
                    null,
                    MyMessage.MSG_TYPE_FIND_ME_STOPPED,
                    MessagesHelper.getMessageInstance().getMyUserName(),
                    null,
                    null,
                    null,
                    -1L,
                    -1L,
                    null, null, null, -1, null,
                    1, Utils.getCurrentDateTime(),
                    true,
                    MyMessage.MSG_TYPE_STATUS_OUTBOX,
                    false,
                    isFirstMsg);

            // The message is saved before it is sent. Only a positive row id is copied back as its
            // message id and origin id.
            long msgId = DbHelper.getDbHelperInstance().insertDataInUserMessages(message);

            if (msgId > 0) {

                message.messageID = msgId;

                message.setMsgIdFromOrigin(msgId);

            }

            PendingMessage pendingMessage = new PendingMessage();

            pendingMessage.setMessage(message);

            pendingMessage.setContactType(contact.contactType);

            pendingMessage.setPingStatus(message.getPingStatus());

            // Only a successful send marks the message as sent, both in memory and in the
            // database, updates the recipient's chat-list row and raises the event. On failure the
            // outbox row stays as stored.
            if (XMPPConnHelper.getXmppConnInstance().sendMessage(pendingMessage, true)) {

                message.pingStatus = MyMessage.MSG_TYPE_STATUS_SENT;

                pendingMessage.setPingStatus(message.getPingStatus());

                DbHelper.getDbHelperInstance().updateUserMessageStatus(message.messageID, null, MyMessage.MSG_TYPE_STATUS_SENT, 1, message.getMessageUserName(), false, -1L);

                RowItem rowItem = MessagesHelper.getMessageInstance().getChatRow(recipient);

                if (rowItem != null) {

                    String message_body = MessagesHelper.getMessageInstance().getLastMsgText(message.getMsgType(), message.getMessageBody(), message.msgdirection);

                    rowItem.setMessageID(message.getMessageID());
                    rowItem.setMsgDirection(message.getMsgDirection());
                    rowItem.setLastMsg(message_body);
                    rowItem.setLastMsgDate(message.getMessageDateTime());
                    rowItem.setPingStatus(message.getPingStatus());
                    rowItem.setBoldDisplay(false);

                }

                EventsHandler.getEventHandlerInstance().invokeTextMessageIncomingEvent(message, recipient);

            }

        } catch (Exception e) {

        } finally {

            // This cleanup sits in finally, so it runs whether or not the message was sent.
            // Clearing findMeRecipient also makes later starts skip the loop until something sets
            // it again.
            try {
                GoogleMapUtils.findMeRecipient = null;
                GoogleMapUtils.findMeRecipientName = null;
                GoogleMapUtils.findMe = false;

                if (hndSendLoc != null) {
                    // Removes every pending post, including the self-rescheduling runLocShare,
                    // which ends the send loop. The worker thread itself is quit only in
                    // onDestroy.
                    hndSendLoc.removeCallbacksAndMessages(null);
                }

                if (GoogleMapUtils.myLocationObj != null) {
                    GoogleMapUtils.myLocationObj.removeUpdates();
                    GoogleMapUtils.myLocationObj = null;
                }

                IEventsHandlerLocation.getEventHandlerInstance().LocationShareCancelled();
            } catch (Exception e) {

            }

            // Kept in its own try so a failure during cleanup cannot stop the notification from
            // being removed or the service from stopping.
            try {
                stopForeground(true);
                stopSelf();
            } catch (Exception e) {

            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any messages still queued on the worker. Once stopService
        // calls stopSelf, this runs next.
        if (thread != null) {
            thread.quit();
        }
    }
}
