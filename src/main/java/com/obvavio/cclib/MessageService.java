package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.obvavio.cclib.ops.Connection;

/**
 * Started-service entry to Connection.runConnection. The extras ("mode" 0 registration, 1 boot-up,
 * 2 connection check; "userstatus") are handed over as they are. The work runs on its own thread
 * and the service stops itself when it is done.
 */
public class MessageService extends android.app.Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = (intent != null) ? intent.getExtras() : null;
        Thread connThread = new Thread() {
            public void run() {
                try {
                    Connection.runConnection(getApplicationContext(), extras);
                } catch (Exception ex) {
                } finally {
                    stopSelf(startId);
                }
            }
        };
        connThread.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
