/*
 * Builds one post-device-status call from stored preferences and the caller's intent extras, then
 * posts it. The whole call is skipped when the intent is null or no network is connected. The
 * reply is ignored, so a failed post is lost.
 */
package com.fenbetra.connection;

import android.app.IntentService;
import android.content.Intent;

import com.fenbetra.utility.Utility;

/**
 * Posts this device's heartbeat to the server: its scoring clock, race, position and whether its
 * reader is connected. Started by Options every statusCheckTime minutes.
 */
public class DeviceStatus extends IntentService {

    public DeviceStatus() {
        super("DeviceStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !new MyNetwork(this).isConnected()) return;
        // postTime and hash must come from this same instance; a second LLConnection could capture
        // a different second.
        LLConnection con = new LLConnection(this);
        Request request = new Request("post-device-status");
        request.addParam("postTime", con.getPublicKey());
        request.addParam("hash", con.getApiHash());
        request.addParam("token", Utility.getStringPreference(this, "user_token", ""));
        request.addParam("deviceId", Utility.getStringPreference(this, "deviceId", ""));
        request.addParam("deviceName", Utility.getStringPreference(this, "deviceName", ""));
        request.addParam("systemId", "3");
        // Missing numeric extras default to 0 and missing coordinates to 0.0, sent as "0" and
        // "0.0"; missing string extras are null and go out as empty values.
        request.addParam("eventId", String.valueOf(intent.getIntExtra("eventId", 0)));
        request.addParam("raceId", String.valueOf(intent.getIntExtra("raceId", 0)));
        request.addParam("deviceTime", intent.getStringExtra("deviceTime"));
        request.addParam("appSettings", intent.getStringExtra("appSettings"));
        request.addParam("lat", String.valueOf(intent.getDoubleExtra("lat", 0)));
        request.addParam("lng", String.valueOf(intent.getDoubleExtra("lng", 0)));
        request.addParam("readerConnected", String.valueOf(intent.getIntExtra("readerConnected", 0)));
        new RestClient(con.getBaseUrl()).post(request);
    }
}
