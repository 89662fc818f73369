package com.obvavio.cclib.ops;

import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.obvavio.cclib.MessageService;
import com.obvavio.cclib.XMPPConnHelper;

/**
 * Scheduled GCM network task that restarts MessageService in mode 2. TASK_TAG_ONCE and
 * TASK_TAG_PERIODIC are the tags callers can schedule it under.
 */
public class GcmConnectionService extends GcmTaskService {
    public static final String TASK_TAG_ONCE = "TASK_TAG_ONCE";
    public static final String TASK_TAG_PERIODIC = "TASK_TAG_PERIODIC";
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        // The shared helper's context is filled only when empty, trying the application context
        // first and the base context second.
        if (XMPPConnHelper.getXmppConnInstance().appContext == null) {
            XMPPConnHelper.getXmppConnInstance().appContext = getApplicationContext();
            if (XMPPConnHelper.getXmppConnInstance().appContext == null)
                XMPPConnHelper.getXmppConnInstance().appContext = getBaseContext();
        }

        // With no context no service can be started, so the task reports failure to
        // GcmNetworkManager.
        if (XMPPConnHelper.getXmppConnInstance().appContext != null) {
            Intent sendService = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,
                    MessageService.class);
            sendService.putExtra("mode", Connection.INVOKE_MODE_CONNCHK);
            XMPPConnHelper.getXmppConnInstance().appContext.startService(sendService);
            return GcmNetworkManager.RESULT_SUCCESS;
        } else {
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }
}
