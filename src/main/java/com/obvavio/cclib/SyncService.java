package com.obvavio.cclib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The system binds this service to run contact syncs of the app's account: each bind returns the
 * binder of a new SyncAdapter built on the application context.
 */
public class SyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new SyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
    }
}
