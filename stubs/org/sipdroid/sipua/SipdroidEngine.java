/* Stand-in for the SIP phone library (not served by any registry): there is no SIP server here, so a placed call
 * reaches no one; the engine keeps the login and the call state the app reads in Receiver, and tells the app when a
 * call is answered or ends, as the phone does (the login's call action broadcast with the telephony state). */
package org.sipdroid.sipua;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.sipua.phone.Call;
import org.sipdroid.sipua.ui.Receiver;

public class SipdroidEngine {

    private String user;
    private String password;
    private String host;
    private String callAction;
    private String prefix;

    private boolean registered;
    private boolean muted;

    public synchronized void setLogin(String user, String password, String host, String callAction, String prefix) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.callAction = callAction;
        this.prefix = prefix;
    }

    private boolean hasLogin() {
        return user != null && user.length() > 0 && host != null && host.length() > 0;
    }

    private static boolean callActive() {
        return Receiver.call_state == 3 || Receiver.call_state == 4;
    }

    /** Records the login; counts as registered only when a user and host were given. */
    public synchronized void register() {
        registered = hasLogin();
    }

    public synchronized void unregister(int profile) {
        registered = false;
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    /** Stops the engine: unregisters and ends any call. */
    public synchronized void halt() {
        registered = false;
        endCall();
    }

    /** Empty while registered; otherwise a short status text. */
    public synchronized String keepAlive() {
        return registered ? "" : "not registered";
    }

    /** No SIP network: a registered engine takes the call as being placed (outgoing) until it is ended. */
    public synchronized boolean call(String target, boolean force) {
        if (registered) Receiver.call_state = 2;
        return registered;
    }

    public synchronized void answercall() {
        if (Receiver.call_state == 1) {
            Receiver.call_state = 3;
            activate();
        }
    }

    /** Takes the call waiting during a call in place of the current one. */
    public synchronized void answercalloverexisting() {
        if (Receiver.state_incoming_while_on_call == 7) {
            Receiver.currCallerName = Receiver.caller_incoming_while_on_call;
            Receiver.state_incoming_while_on_call = 0;
            Receiver.caller_incoming_while_on_call = null;
            Receiver.msg_incoming_while_on_call = null;
            Receiver.call_state = 3;
            activate();
        }
    }

    /** Refuses the call waiting during a call; the current call goes on. */
    public synchronized void refusecall() {
        Receiver.state_incoming_while_on_call = 0;
        Receiver.caller_incoming_while_on_call = null;
        Receiver.msg_incoming_while_on_call = null;
    }

    /** Ends the current (or incoming) call. */
    public synchronized void rejectcall() {
        endCall();
    }

    /** Resumes the current call's media after a refused call waiting. */
    public synchronized void initiateMedia() {
        if (Receiver.call_state == 3 && Receiver.ccCall != null) {
            Receiver.ccCall.setState(Call.State.ACTIVE);
        }
    }

    public synchronized void togglehold() {
        if (Receiver.call_state == 3) {
            Receiver.call_state = 4;
            if (Receiver.ccCall != null) Receiver.ccCall.setState(Call.State.HOLDING);
        } else if (Receiver.call_state == 4) {
            Receiver.call_state = 3;
            if (Receiver.ccCall != null) Receiver.ccCall.setState(Call.State.ACTIVE);
        }
    }

    public synchronized void togglemute() {
        muted = !muted;
    }

    /** AudioManager.MODE_NORMAL is the loudspeaker, MODE_IN_CALL the earpiece. */
    public void speaker(int mode) {
        RtpStreamReceiver.speakermode = mode;
    }

    /** DTMF digits travel only over a SIP call, which never exists here. */
    public void info(char digit, int duration) {
    }

    public synchronized boolean startRecording() {
        if (!callActive()) return false;
        Receiver.recordCurrCall = true;
        return true;
    }

    public synchronized boolean stopRecording() {
        if (!callActive()) return false;
        Receiver.recordCurrCall = false;
        return true;
    }

    private void activate() {
        if (Receiver.ccCall == null) Receiver.ccCall = new Call();
        Receiver.ccCall.setState(Call.State.ACTIVE);
        Receiver.ccCall.base = SystemClock.elapsedRealtime();
        notifyApp(TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    private void notifyApp(String state) {
        if (Receiver.mContext != null && callAction != null)
            Receiver.mContext.sendBroadcast(new Intent(callAction).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void endCall() {
        if (Receiver.call_state != 0) notifyApp(TelephonyManager.EXTRA_STATE_IDLE);
        Receiver.call_state = 0;
        if (Receiver.ccCall != null) Receiver.ccCall.setState(Call.State.DISCONNECTED);
        Receiver.recordCurrCall = false;
        RtpStreamReceiver.speakermode = AudioManager.MODE_IN_CALL;
        muted = false;
    }
}
