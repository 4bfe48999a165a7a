/*
 * Hosts one process-wide ScoresSyncAdapter for the Android sync framework: onCreate builds it once
 * under a lock, and onBind returns its binder.
 */
package com.fenbetra.connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScoresSyncService extends Service {

    /**
     * Static so every instance of this service shares the same adapter.
     */
    private static ScoresSyncAdapter sRegistrantsSyncAdapter = null;

    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sRegistrantsSyncAdapter == null) {
                sRegistrantsSyncAdapter = new ScoresSyncAdapter(getApplicationContext(), true);
            }
        }
    }
    
    /*
     * Returns the sync adapter's binder so the system can start syncs.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return sRegistrantsSyncAdapter.getSyncAdapterBinder();
    }
}
