package com.obvavio.cclib.ops;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.VerifyPhoneNum;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Rechecks the user's device status when started, and opens VerifyPhoneNum when that status is 2.
 */
public class SimStateChangedService extends IntentService {
    public SimStateChangedService() {
        super("SimStateChangedService");
    }
    @Override
    protected void onHandleIntent(Intent workIntent) {
        try {
            // The check runs on its own thread, so onHandleIntent returns at once and the service
            // may stop before the check finishes.
            Thread main_thread = new Thread() {
                public void run() {
                    verifyDeviceStatus();
                }
            };

            main_thread.start();
        } catch (Exception ex) {
        }
    }

    static void verifyDeviceStatus() {
        try {
            Utils.deviceStatus = Utils.checkUserDeviceStatus(MessagesHelper.getMessageInstance().getMyUserName());

            if (Utils.deviceStatus == 2) {
                // The activity is started on the main looper. FLAG_ACTIVITY_NEW_TASK is needed
                // because the activity is started from a non-activity context.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            Intent intConfirmMobile = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, VerifyPhoneNum.class);
                            intConfirmMobile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intConfirmMobile);
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }
}
