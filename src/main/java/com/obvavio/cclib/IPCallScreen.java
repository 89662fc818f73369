/*
 * Main call screen for placing, receiving and carrying on a call. onCreate keeps the window
 * visible over the lock screen and registers for the three call events. It then shows the
 * contact's name, or the raw username when there is no contact, and the contact's picture, sets
 * the buttons for the state from the extras, and attaches the click handlers. onDestroy
 * unregisters the same events. A state event addressed to ALL or IPCALL either closes the screen
 * or redraws the buttons on the UI thread.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class IPCallScreen extends AppCompatActivity implements IEventsCall {
    public static final String CALLSTATE_TAG = "callstate";
    public static final String USERNAME_TAG = "username";

    private ImageView imgProfilePic = null;
    private String userName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            setContentView(R.layout.activity_ipcall_screen);
            getSupportActionBar().hide();

            IEventsHandlerCall.getEventHandlerInstance().RegisterForEvent(this, "ipcallstatechanged");
            IEventsHandlerCall.getEventHandlerInstance().RegisterForEvent(this, "ipcallans");
            IEventsHandlerCall.getEventHandlerInstance().RegisterForEvent(this, "ipcallrej");

            if (getIntent() != null)
            {
                Bundle params = getIntent().getExtras();
                if (params != null)
                {
                    // A missing or zero state falls back to the call's current state from
                    // MessagesHelper.
                    int callState = params.getInt(CALLSTATE_TAG, 0);
                    // no state passed - take the current one
                    if (callState == 0)
                        callState = MessagesHelper.getMessageInstance().getCurrentIpCallState();

                    userName = params.getString(USERNAME_TAG);

                    MyContact mContact = MessagesHelper.getMessageInstance().getContact(userName);
                    String displayName = null;
                    if (mContact != null)
                        displayName = mContact.displayName;
                    else displayName = userName;

                    TextView callerName = (TextView)findViewById(R.id.callerName);
                    if (callerName != null && displayName != null)
                        callerName.setText(displayName);

                    imgProfilePic = (ImageView)findViewById(R.id.ipCallProfilePic);
                    if (imgProfilePic != null) {
                        if (mContact != null && mContact.profile_pic != null)
                            imgProfilePic.setImageDrawable(mContact.profile_pic);
                    }

                    IPCallActions.setActionButtons(this, callState);
                }
            }

            IPCallActions.attachCallActionEvents(this, userName);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        IEventsHandlerCall.getEventHandlerInstance().UnregisterEvent(this, "ipcallstatechanged");
        IEventsHandlerCall.getEventHandlerInstance().UnregisterEvent(this, "ipcallans");
        IEventsHandlerCall.getEventHandlerInstance().UnregisterEvent(this, "ipcallrej");
    }
    
    @Override
    public void IpCallStateChanged(String username, final int ipCallState, String target) {
        // target is a comma-separated list of screen codes compared exactly, so "MAIN,IPCALL"
        // matches but "IPCALLX" does not.
        String[] targetSplit = target.split(",");
        boolean screenAffected = false;
        for (String targetItem: targetSplit)
            if (targetItem.equals("ALL") || targetItem.equals("IPCALL")) {
                screenAffected = true;
                break;
            }

        if (screenAffected)
        {
            // State 9 closes this screen; any other state redraws the buttons.
            if (ipCallState == 9) {
                try { finish(); } catch (Exception ex) { }
            }
            else {
                // The button update is posted to the UI thread, so views are changed only there,
                // whichever thread delivers the event.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            IPCallActions.setActionButtons(IPCallScreen.this, ipCallState);
                        } catch (Exception ex) { }
                    }
                });
            }
        }
    }

    @Override
    public void IpCallAnswer(String target) {
        // Acts only on clicks sent to IPCALL, which IPCallActions chooses when the
        // call-over-existing screen is not showing.
        if (target.equals("IPCALL"))
            MessagesHelper.getMessageInstance().answerCall(userName);
    }

    @Override
    public void IpCallReject(String target) {
        if (target.equals("IPCALL"))
        {
            MessagesHelper.getMessageInstance().hangupCall();

            // After the hangup, conference status 9 keeps the screen open and resets the
            // conference icon. Any other status leads to a further hangupCall and then closes the
            // screen.
            if (MessagesHelper.getMessageInstance().getConfCallStatus() == 9) {
                ImageView imgConfCall = findViewById(R.id.imgConfCall);
                imgConfCall.setImageResource(R.drawable.ic_call_conf);
            }
            else
            {
                MessagesHelper.getMessageInstance().hangupCall();
                finish();
            }
        }
    }
}
