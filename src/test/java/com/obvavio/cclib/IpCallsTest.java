package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J23 place an IP call, J24 receive one, J25 in-call controls (SIP stand-in: no SIP server). */
@RunWith(RobolectricTestRunner.class)
public class IpCallsTest {
    private static final List<String> TOASTS = new CopyOnWriteArrayList<String>();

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
        TOASTS.clear();
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(new ToastCatcher(), IEventsProgressInd.SHOW_TOAST);
        Receiver.mSipdroidEngine = null;
        Receiver.call_state = 0;
        friend = AppTestState.newUserName();
        DevicesTestSupport.addContact(friend, "Friend " + friend);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void callWithoutSipServerRetriesOnceThenSaysItCouldNotBePlaced() throws Exception {
        MessagesHelper.getMessageInstance().MakeIpCall(friend, true);
        assertTrue(TOASTS.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DevicesTestSupport.await("failure toast", () -> !TOASTS.isEmpty());
        assertTrue(TOASTS.get(0), TOASTS.get(0).startsWith("Could not place call"));
        assertEquals(1, TOASTS.size());
        assertEquals(0, Shadows.shadowOf(notifications()).size());
        assertEquals(0, Receiver.call_state);
    }

    @Test
    public void incomingCallOpensTheCallScreenWhichAnswersControlsAndHangsUp() throws Exception {
        EventsHandler.getEventHandlerInstance().registerAllReceivers();
        Receiver.engine(app);
        Receiver.call_state = 1;   // the phone rings
        app.sendBroadcast(new Intent(SipCallActionReceiver.ACTION)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "Nu:" + friend));
        DevicesTestSupport.idle();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertNotNull("call action job", job);
        assertEquals(SipCallActionJobService.class.getName(), job.getService().getClassName());

        DevicesTestSupport.runJob(SipCallActionJobService.class, job);
        final Intent[] screen = new Intent[1];
        DevicesTestSupport.await("call screen", () -> (screen[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IPCallScreen.class.getName(), screen[0].getComponent().getClassName());
        assertEquals(3, screen[0].getIntExtra(IPCallScreen.CALLSTATE_TAG, 0));

        ActivityController<IPCallScreen> ctl = Robolectric.buildActivity(IPCallScreen.class, screen[0]).setup();
        IPCallScreen call = ctl.get();
        assertEquals("Friend " + friend, ((TextView) call.findViewById(R.id.callerName)).getText().toString());

        call.findViewById(R.id.imgAnswerCall).performClick();
        DevicesTestSupport.await("answered", () -> Receiver.call_state == 3);
        assertEquals(Call.State.ACTIVE, Receiver.ccCall.getState());
        assertEquals(1, Shadows.shadowOf(notifications()).size());

        call.findViewById(R.id.imgSpeakerCall).performClick();
        assertEquals(AudioManager.MODE_NORMAL, RtpStreamReceiver.speakermode);
        assertTrue(MessagesHelper.getMessageInstance().speakerMode);

        call.findViewById(R.id.imgDeclineCall).performClick();
        DevicesTestSupport.await("hung up", () -> Receiver.call_state == 0);
        assertTrue(call.isFinishing());
        assertEquals(Call.State.DISCONNECTED, Receiver.ccCall.getState());
        assertEquals(0, Shadows.shadowOf(notifications()).size());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
