package com.fenbetra.connection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;

/**
 * Probes the network reader by connecting and logging in, and tells Options whether it is up:
 * local broadcast com.fenbetra.alienstatus with receiverType 1 and alienStatus 1 (up) or 0 (down).
 */
public class CheckAlienStatus extends IntentService {

    public CheckAlienStatus() {
        super("CheckAlienStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        int status = 0;
        AlienClass1Reader reader = new AlienClass1Reader();
        try {
            reader.setConnection(intent.getStringExtra("ip"), Integer.parseInt(intent.getStringExtra("port")));
            reader.setUsername(intent.getStringExtra("username"));
            reader.setPassword(intent.getStringExtra("password"));
            reader.open();
            status = 1;
        } catch (Exception e) {
            status = 0;
        } finally {
            reader.close();
        }
        Intent result = new Intent("com.fenbetra.alienstatus");
        result.putExtra("receiverType", 1);
        result.putExtra("alienStatus", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
