package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavio.cclib.model.CallLogRowItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.sipua.phone.Call;
import org.sipdroid.sipua.ui.Receiver;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** J23 place an IP call, J24 receive one, J25 in-call controls (SIP stand-in: no SIP server). */
@RunWith(RobolectricTestRunner.class)
public class IpCallsTest {
    static final List<String> TOASTS = new CopyOnWriteArrayList<String>();

    /** The app's toast event, as a screen receives it. */
    static class ToastCatcher implements IEventsProgressInd {
        public void ShowToast(String s) { TOASTS.add(s); }
        public void ProgressBarShow() { }
        public void ProgressBarHide() { }
    }

    private Application app;
    private String friend;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DevicesTestSupport.setUpMe();
        AppTestState.reset(IEventsHandlerCall.class);   // no call screen of an earlier test listens
        TOASTS.clear();
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(new ToastCatcher(), IEventsProgressInd.SHOW_TOAST);
        Receiver.mSipdroidEngine = null;
        Receiver.mContext = null;
        Receiver.call_state = 0;
        Receiver.state_incoming_while_on_call = 0;
        IPCallOverExistingScreen.isDisplayed = false;
        friend = AppTestState.newUserName();
        DevicesTestSupport.addContact(friend, "Friend " + friend);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aCallFromTheChatMenuIsPlacedOnTheRetryOnceRegisteredAndHangingUpLogsItAsOutgoing() throws Exception {
        EventsHandler.getEventHandlerInstance().registerAllReceivers();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SecondScreen chat = ChatMessagingTest.openConversation(MessagesHelper.getMessageInstance().getContact(friend));
        Shadows.shadowOf(chat).clickMenuItem(R.id.makeIpCall);
        assertEquals("not registered yet", 0, Shadows.shadowOf(notifications()).size());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DevicesTestSupport.await("calling", () -> Shadows.shadowOf(notifications()).size() == 1);
        Notification calling = Shadows.shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Calling ..Friend " + friend, calling.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, Receiver.call_state);
        assertTrue(TOASTS.isEmpty());

        calling.actions[0].actionIntent.send();   // Hang up
        runCallAction(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(0, Receiver.call_state);
        assertEquals(0, Shadows.shadowOf(notifications()).size());
        CallLogs logs = Robolectric.buildActivity(CallLogs.class).setup().get();
        final ListView list = logs.findViewById(R.id.lstViewCallLogs);
        DevicesTestSupport.await("call log", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(CallLogRowItem.OUTGOING_TYPE, ((CallLogRowItem) list.getAdapter().getItem(0)).callType);
    }

    /** The phone tells the app of a call's state: the call action broadcast, whose job runs as the system runs it. */
    private void phoneSays(String state, String number) throws Exception {
        Intent intent = new Intent(SipCallActionReceiver.ACTION).putExtra(TelephonyManager.EXTRA_STATE, state);
        app.sendBroadcast(number != null ? intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number) : intent);
        runCallAction(state);
    }

    /** Runs the call-action job scheduled for this state (by the phone's broadcast). */
    private void runCallAction(final String state) throws Exception {
        final JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final JobInfo[] job = new JobInfo[1];
        DevicesTestSupport.await("call action " + state, () -> (job[0] = js.getPendingJob(1)) != null
                && state.equals(job[0].getExtras().getString(TelephonyManager.EXTRA_STATE)));
        assertEquals(SipCallActionJobService.class.getName(), job[0].getService().getClassName());
        js.cancel(1);
        final SipCallActionJobService service = DevicesTestSupport.runJob(SipCallActionJobService.class, job[0]);
        DevicesTestSupport.await("call action " + state + " handled", () -> Shadows.shadowOf(service).getIsJobFinished());
    }

    /** A second call rings during a call: the waiting-call screen it opens. */
    private ActivityController<IPCallOverExistingScreen> callWaiting(String caller) throws Exception {
        Receiver.state_incoming_while_on_call = 7;
        Receiver.caller_incoming_while_on_call = caller;
        phoneSays(TelephonyManager.EXTRA_STATE_RINGING, "Nu:" + caller);
        final Intent[] screen = new Intent[1];
        DevicesTestSupport.await("waiting-call screen", () -> (screen[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IPCallOverExistingScreen.class.getName(), screen[0].getComponent().getClassName());
        return Robolectric.buildActivity(IPCallOverExistingScreen.class, screen[0]).setup();
    }

    @Test
    public void answerOnTheWaitingCallScreenTakesTheSecondCallAndDeclineRefusesItKeepingTheFirst() throws Exception {
        EventsHandler.getEventHandlerInstance().registerAllReceivers();
        MessagesHelper.getMessageInstance().IpCallEngine();
        Receiver.call_state = 3;   // in a call with the friend
        String second = AppTestState.newUserName(), third = AppTestState.newUserName();

        ActivityController<IPCallOverExistingScreen> waiting = callWaiting(second);
        waiting.get().findViewById(R.id.imgAnswerCall).performClick();
        runCallAction(TelephonyManager.EXTRA_STATE_OFFHOOK);   // the phone: the second call is answered
        assertEquals(0, Receiver.state_incoming_while_on_call);
        assertEquals("the call screen takes over", IPCallScreen.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waiting.get().isFinishing());
        waiting.destroy();   // as the system does with a finished screen
        assertEquals(second, Receiver.currCallerName);

        callWaiting(third).get().findViewById(R.id.imgDeclineCall).performClick();
        DevicesTestSupport.await("third call refused", () -> Receiver.state_incoming_while_on_call == 0);
        assertEquals(second, Receiver.currCallerName);
        assertEquals("the current call goes on", 3, Receiver.call_state);
    }

    @Test
    public void incomingCallOpensTheCallScreenWhichAnswersControlsAndHangsUpAndCallsAreLogged() throws Exception {
        EventsHandler.getEventHandlerInstance().registerAllReceivers();
        Receiver.engine(app);
        Receiver.call_state = 1;
        phoneSays(TelephonyManager.EXTRA_STATE_RINGING, "Nu:" + friend);
        final Intent[] screen = new Intent[1];
        DevicesTestSupport.await("call screen", () -> (screen[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IPCallScreen.class.getName(), screen[0].getComponent().getClassName());
        assertEquals(3, screen[0].getIntExtra(IPCallScreen.CALLSTATE_TAG, 0));

        ActivityController<IPCallScreen> ctl = Robolectric.buildActivity(IPCallScreen.class, screen[0]).setup();
        IPCallScreen call = ctl.get();
        assertEquals("Friend " + friend, ((TextView) call.findViewById(R.id.callerName)).getText().toString());

        call.findViewById(R.id.imgAnswerCall).performClick();
        DevicesTestSupport.await("answered", () -> Receiver.call_state == 3);
        runCallAction(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(Call.State.ACTIVE, Receiver.ccCall.getState());
        assertEquals(1, Shadows.shadowOf(notifications()).size());

        call.findViewById(R.id.imgSpeakerCall).performClick();
        assertEquals(AudioManager.MODE_NORMAL, RtpStreamReceiver.speakermode);
        assertTrue(MessagesHelper.getMessageInstance().speakerMode);

        DevicesTestSupport.later(65);   // the talk
        java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
        call.findViewById(R.id.imgDeclineCall).performClick();
        // the screen hangs up twice, each on a worker thread; the next call rings only after both
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!running.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
        DevicesTestSupport.await("hung up", () -> Receiver.call_state == 0);
        assertTrue(call.isFinishing());
        assertEquals(Call.State.DISCONNECTED, Receiver.ccCall.getState());
        assertEquals(0, Shadows.shadowOf(notifications()).size());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        runCallAction(TelephonyManager.EXTRA_STATE_IDLE);

        // a second call rings and the caller gives up
        Receiver.call_state = 1;
        phoneSays(TelephonyManager.EXTRA_STATE_RINGING, "Nu:" + friend);
        Receiver.call_state = 0;
        phoneSays(TelephonyManager.EXTRA_STATE_IDLE, null);

        CallLogs logs = Robolectric.buildActivity(CallLogs.class).setup().get();
        final ListView list = logs.findViewById(R.id.lstViewCallLogs);
        DevicesTestSupport.await("call log", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        Map<Integer, CallLogRowItem> byType = new HashMap<Integer, CallLogRowItem>();
        for (int i = 0; i < 2; i++) {
            CallLogRowItem row = (CallLogRowItem) list.getAdapter().getItem(i);
            assertEquals("Friend " + friend, row.member_name);
            byType.put(row.callType, row);
        }
        assertEquals(65L, (long) byType.get(CallLogRowItem.INCOMING_TYPE).callDuration);
        assertEquals(0L, (long) byType.get(CallLogRowItem.MISSED_TYPE).callDuration);
    }
}
