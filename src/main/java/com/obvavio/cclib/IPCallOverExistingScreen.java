/*
 * Shows a second call screen for a call that arrives while another is active, and handles its
 * answer and reject buttons. onCreate registers for the three call events and sets the static
 * isDisplayed flag, which IPCallActions reads to send button clicks here. It then fills in the
 * caller's name and picture from the intent extras and sets the buttons; onDestroy clears the flag
 * and unregisters. A state event addressed to ALL or NEWCALLOE either closes this screen or passes
 * the new state to the main call screen.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.sipdroid.sipua.ui.Receiver;

public class IPCallOverExistingScreen extends AppCompatActivity implements IEventsCall {
    public static final String CALLSTATE_TAG = "callstate";
    public static final String USERNAME_TAG = "username";

    /**
     * Static and read by IPCallActions. It is set in onCreate and cleared in onDestroy and before
     * each finish here.
     */
    public static boolean isDisplayed = false;
    private ImageView imgProfilePic = null;
    private String userName = null;
    /**
     * Set only by IpCallStateChanged and 0 until a state other than 9 arrives. It decides whether
     * reject hangs up or rejects.
     */
    private int ipCallState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the screen show over the lock screen and turn the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_ipcall_screen);
        getSupportActionBar().hide();

        IEventsHandlerCall.getEventHandlerInstance().RegisterForEvent(this, "ipcallstatechanged");
        IEventsHandlerCall.getEventHandlerInstance().RegisterForEvent(this, "ipcallans");
        IEventsHandlerCall.getEventHandlerInstance().RegisterForEvent(this, "ipcallrej");
        isDisplayed = true;

        if (getIntent() != null)
        {
            Bundle params = getIntent().getExtras();
            if (params != null)
            {
                // getInt returns 0 when the extra is absent, and the next step treats 0 as no
                // state passed.
                int callState = params.getInt(CALLSTATE_TAG);
                // no state passed - take the current one
                if (callState == 0)
                    callState = MessagesHelper.getMessageInstance().getCurrentIpCallState();

                userName = params.getString(USERNAME_TAG);

                MyContact mContact = MessagesHelper.getMessageInstance().getContact(userName);
                String displayName = null;
                if (callState == 3) {
                    if (mContact != null)
                        displayName = mContact.displayName;
                    else displayName = userName;
                }
                else if (callState == 1) {
                    if (mContact != null)
                        displayName = mContact.displayName;
                    else displayName = userName;
                }
                else {
                    if (mContact != null)
                        displayName = mContact.displayName;
                    else displayName = userName;
                }

                TextView callerName = findViewById(R.id.callerName);
                if (callerName != null && displayName != null)
                    callerName.setText(displayName);

                imgProfilePic = findViewById(R.id.ipCallProfilePic);
                if (imgProfilePic != null) {
                    if (mContact != null && mContact.profile_pic != null)
                        imgProfilePic.setImageDrawable(mContact.profile_pic);
                }

                IPCallActions.setActionButtons(this, callState);
            }
        }

        IPCallActions.attachCallActionEvents(this, userName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isDisplayed = false;
        IEventsHandlerCall.getEventHandlerInstance().UnregisterEvent(this, "ipcallstatechanged");
        IEventsHandlerCall.getEventHandlerInstance().UnregisterEvent(this, "ipcallans");
        IEventsHandlerCall.getEventHandlerInstance().UnregisterEvent(this, "ipcallrej");
    }
    
    @Override
    public void IpCallStateChanged(final String username, final int ipCallState, String target) {
        // target can hold several screen codes. A substring match accepts it when ALL or NEWCALLOE
        // appears anywhere, for example "MAIN,NEWCALLOE".
        if (target.indexOf("ALL") > -1 || target.indexOf("NEWCALLOE") > -1)
        {
            if (ipCallState == 9) {
                try {
                    // State 9 closes this screen only when the receiver's incoming-while-on-call
                    // state is 7 or this screen last saw state 5. Otherwise the event is ignored.
                    if (Receiver.state_incoming_while_on_call == 7 || this.ipCallState == 5) {
                        isDisplayed = false;
                        Utils.removeSipCallOverExistingNotification();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // Any other state is recorded and passed to IPCallScreen, which is started from
                // the app context with NEW_TASK, and then this screen finishes.
                this.ipCallState = ipCallState;
                Intent intent = null;
                intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                        IPCallScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(IPCallScreen.USERNAME_TAG, username);
                intent.putExtra(IPCallScreen.CALLSTATE_TAG, ipCallState);
                XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void IpCallAnswer(String target) {
        if (target.equals("NEWCALLOE"))
            MessagesHelper.getMessageInstance().answerCallOverExisting(userName);
    }

    @Override
    public void IpCallReject(String target) {
        if (target.equals("NEWCALLOE"))
        {
            // If state 5 was the last state seen here, the active call is hung up; otherwise the
            // incoming call is rejected. Either way isDisplayed is cleared and the screen closes.
            if (this.ipCallState == 5)
                MessagesHelper.getMessageInstance().hangupCall();
            else MessagesHelper.getMessageInstance().rejectCallOverExisting();

            isDisplayed = false;
            finish(); // destroy the call-over-existing screen. The other screen would have got destroyed on receiving the ipCallState = 9
        }
    }
}
