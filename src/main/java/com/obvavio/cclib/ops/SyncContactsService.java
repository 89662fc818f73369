package com.obvavio.cclib.ops;

import android.app.IntentService;
import android.content.Intent;

import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.Utils;

/**
 * IntentService variant of the contact sync. Utils.syncContacts runs on the service's worker
 * thread.
 */
public class SyncContactsService extends IntentService {
    public SyncContactsService() {
        super("SyncContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // An intent without extras throws here, and the catch skips the sync entirely.
            final Boolean showAlerts = intent.getExtras().getBoolean("showalerts", false);
            boolean syncdone = Utils.syncContacts();
            if (showAlerts) {
                if (syncdone) {
                    IEventsHandlerProgressInd.getEventHandlerInstance()
                            .showToast("Sync successful");
                } else {
                    IEventsHandlerProgressInd.getEventHandlerInstance()
                            .showToast("Sync failed, please try again");
                }
            }

        } catch (Exception ex) {
        }
    }
}
