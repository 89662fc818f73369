/*
 * Turns a tap on an in-call notification button into a call action. The "action" extra, matched
 * without regard to case, selects hangup, speaker or mute on the shared MessagesHelper; any other
 * value does nothing. After speaker or mute, the in-call notification is rebuilt for the
 * "username" extra when it is present. Hangup does not rebuild it, and an intent without extras or
 * without "action" is ignored.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SipCallNotifActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle;
        String buttonClicked, remoteAddress;

        bundle = intent.getExtras();
        if(bundle == null)
            return;

        buttonClicked = bundle.getString("action");
        if(buttonClicked == null)
            return;

        remoteAddress = bundle.getString("username");

        if(buttonClicked.equalsIgnoreCase("hangup"))
        {
           MessagesHelper.getMessageInstance().hangupCall();
        }
        else if(buttonClicked.equalsIgnoreCase("speaker"))
        {
            MessagesHelper.getMessageInstance().toggleSpeaker();
            if(remoteAddress != null)
                Utils.sipInCallNotification(remoteAddress);
        }
        else if(buttonClicked.equalsIgnoreCase("mute"))
        {
            MessagesHelper.getMessageInstance().toggleMute();
            if(remoteAddress != null)
                Utils.sipInCallNotification(remoteAddress);
        }
    }
}
