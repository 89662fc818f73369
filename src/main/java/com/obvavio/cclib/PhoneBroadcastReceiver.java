/*
 * Reacts to phone state broadcasts. When the phone returns to idle and the SIP user agent's
 * call_state is 4, it asks the IP call engine to toggle hold; ringing and off-hook states are
 * deliberately left alone.
 */
package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.sipdroid.sipua.ui.Receiver;

public class PhoneBroadcastReceiver extends BroadcastReceiver {

    public PhoneBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String strPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // Broadcasts without a state extra are ignored.
        if (strPhoneState != null) {

            try {
                if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) || strPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // Nothing is done while the phone is ringing or off hook
                } else if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Toggle the SIP call's hold state once the phone call has ended
                    if(Receiver.call_state == 4) {
                        try{
                            // An exception from the call engine is printed and swallowed, so it
                            // does not escape onReceive.
                            MessagesHelper.getMessageInstance().IpCallEngine().togglehold();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch(Exception e) { e.printStackTrace(); }
        }
    }
}
