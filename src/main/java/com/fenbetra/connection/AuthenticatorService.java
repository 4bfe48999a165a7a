package com.fenbetra.connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Gives the system the authenticator for the "fenbetra.com" account type.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
