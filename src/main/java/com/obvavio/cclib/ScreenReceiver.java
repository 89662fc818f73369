package com.obvavio.cclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the display is on and clears the foreground flags when it turns off.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                try {
                    MessagesHelper.getMessageInstance().setIsDisplayOn(false);
                    //since the screen went off, if the app is in the foreground, we set to away since we need
                    //to notify the user that we turned away
                    if (MessagesHelper.getMessageInstance().getIsAppInForeGround()) {
                        // Recorded only if the app was in the foreground, so this must stay before
                        // the flag is cleared below.
                        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
                    }

                    MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
                    MessagesHelper.getMessageInstance().setIsChatScreenInForeground(false);
                    MessagesHelper.getMessageInstance().setIsMainScreenInForeground(false);
                }
                catch (Exception e) {
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                try {
                    // Screen on restores only the display flag; the foreground flags are not set
                    // back here.
                    MessagesHelper.getMessageInstance().setIsDisplayOn(true);
                }
                catch (Exception e) {
                }
            }
    }
}
