/*
 * Bound service that creates one registrants sync adapter and returns its binder to the sync
 * framework.
 */
package com.fenbetra.connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Gives the sync framework the registrants sync adapter.
 */
public class RegistrantsSyncService extends Service {

    private RegistrantsSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        // Created once per service instance; every onBind returns this same adapter's binder.
        mSyncAdapter = new RegistrantsSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
