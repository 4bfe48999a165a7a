/*
 * Bound service that builds one RegistrationSyncAdapter on creation and hands its binder to the
 * sync framework on each bind.
 */
package com.fenbetra.connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Gives the sync framework the registration-tag sync adapter.
 */
public class RegistrationSyncService extends Service {

    private RegistrationSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        // onCreate runs before any onBind, so the adapter exists whenever the binder is asked for.
        mSyncAdapter = new RegistrationSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
