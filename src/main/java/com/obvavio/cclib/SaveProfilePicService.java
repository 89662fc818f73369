/*
 * Loads an image from the file path passed in the intent and hands it to Utils.updateProfilePic,
 * holding a partial wake lock for the whole attempt. A false result and any exception both show
 * the same retry toast through the events handler. The finally block releases the lock whatever
 * happened.
 */
package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;

public class SaveProfilePicService  extends IntentService {

    public static final String PICPATH = "path";

    private PowerManager.WakeLock wl = null;

    public SaveProfilePicService() {
        super("SaveProfilePicService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
                XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            }

            PowerManager pm = (PowerManager) XMPPConnHelper.getXmppConnInstance().appContext.
                    getSystemService(Context.POWER_SERVICE);

            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NU:SaveProfilePic");
            wl.acquire();


            Bundle extras = intent.getExtras();

            if (extras != null) {

                // Drawable.createFromPath returns null when the path is null or the file cannot be
                // decoded, and that null is passed to updateProfilePic as it is.
                Drawable drawable = Drawable.createFromPath(extras.getString(PICPATH));

                boolean savedPic = Utils.updateProfilePic(drawable);

                if (!savedPic) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Profile picture not saved, please try again");
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Profile picture not saved, please try again");
        }
        finally {
            // If the lock was never created, wl is still null or holds an earlier lock; release
            // then throws, and the error is swallowed so nothing escapes the finally block.
            try {
                wl.release();
            }
            catch (Exception e1) {

            }
        }
    }
}
