/*
 * Asks the server for its current time on the background thread, recording the device clock just
 * before the request. On the main thread it compares the two clocks and posts a SHOW_MSG only when
 * they differ by more than the allowed drift. Being offline, a failed request, a server error or
 * an unparsable reply posts nothing.
 */
package com.fenbetra.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.objects.SimpleMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Compares this device's clock with the server's. Scores are stamped with the device clock, so a
 * drift of more than MAX_DRIFT_SECONDS is shown to the user (SimpleMessageEvent SHOW_MSG).
 * Run as execute(postTime, hash).
 */
public class syncTime extends AsyncTask<String, Void, String> {
    /**
     * The check runs after truncation to whole seconds, so a message needs at least 3000 ms of
     * difference.
     */
    private static final long MAX_DRIFT_SECONDS = 2;
    private final Context context;
    private long sentAt;

    public syncTime(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        if (!new MyNetwork(context).isConnected()) return null;
        Request request = new Request("get-server-time");
        request.addParam("postTime", params[0]);
        request.addParam("hash", params[1]);
        request.addParam("token", Utility.getStringPreference(context, "user_token", ""));
        request.addParam("deviceId", Utility.getStringPreference(context, "deviceId", ""));
        request.addParam("systemId", "3");
        // Taken just before the request, so any delay until the server reads its clock lowers
        // driftSeconds and pushes the result toward "behind". onPostExecute reads this field after
        // this method has finished.
        sentAt = System.currentTimeMillis();
        Response response = new RestClient(new LLConnection(context).getBaseUrl()).get(request);
        return response == null ? null : response.getResponse();
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) return;
        try {
            JSONObject responseObj = new JSONObject(result);
            if (!responseObj.getString("isError").equalsIgnoreCase("false")) return;
            // The pattern carries no zone, so the server time is read in the device's default time
            // zone.
            long serverMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .parse(responseObj.getJSONObject("data").getString("serverTime")).getTime();
            // A positive value means the device is ahead. Example: sentAt 7,500 ms past
            // serverMillis gives 7, since the division truncates toward zero, and the message "7
            // seconds ahead of". A difference of -2,900 ms gives -2 and no message.
            long driftSeconds = (sentAt - serverMillis) / 1000;
            if (Math.abs(driftSeconds) > MAX_DRIFT_SECONDS) {
                EventBus.getDefault().post(new SimpleMessageEvent("This device's clock is " + Math.abs(driftSeconds)
                        + " seconds " + (driftSeconds > 0 ? "ahead of" : "behind") + " the server. Please set the time.",
                        SimpleMessageEvent.SHOW_MSG));
            }
        } catch (Exception e) {
            // Parse and JSON errors are only logged; the user sees nothing.
            e.printStackTrace();
        }
    }
}
