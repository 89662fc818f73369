/*
 * Bound service that creates a new CustomAuthenticator on each onBind call and returns its binder.
 */
package com.obvavio.cclib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new CustomAuthenticator(this).getIBinder();
    }
}
