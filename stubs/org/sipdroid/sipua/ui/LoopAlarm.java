/* Stand-in for the SIP phone library (not served by any registry): a receiver the app only constructs and
 * registers; with no SIP network there is nothing for it to do. */
package org.sipdroid.sipua.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoopAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
