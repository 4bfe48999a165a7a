/*
 * Builds a get-open-numbers request from the three execute() arguments plus the stored token,
 * device id and event id, and sends it on the background thread. The raw body then goes to
 * onPostExecute on the main thread. There it is parsed, and one SimpleMessageEvent is posted for
 * each outcome: the data, the server's error message, or the network message.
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

/**
 * Fetches the event's open race numbers, run as execute(postTime, hash, type), and posts them on the
 * bus as a JSON array of numbers (SimpleMessageEvent SHOW_DATA), or SHOW_ERROR with the reason.
 */
public class loadOpenPositions extends AsyncTask<String, Void, String> {
    private final Context context;

    public loadOpenPositions(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... params) {
        // Offline returns null; parsing null in onPostExecute then throws, and the catch posts the
        // network message.
        if (!new MyNetwork(context).isConnected()) return null;
        Request request = new Request("get-open-numbers");
        request.addParam("postTime", params[0]);
        request.addParam("hash", params[1]);
        request.addParam("type", params[2]);
        // Missing preferences are sent as an empty token, an empty device id and eventId "0".
        request.addParam("token", Utility.getStringPreference(context, "user_token", ""));
        request.addParam("deviceId", Utility.getStringPreference(context, "deviceId", ""));
        request.addParam("eventId", String.valueOf(Utility.getIntPreference(context, "eventId", 0)));
        request.addParam("systemId", "3");
        Response response = new RestClient(new LLConnection(context).getBaseUrl()).get(request);
        // A null Response reaches onPostExecute as null, like the offline case.
        return response == null ? null : response.getResponse();
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            JSONObject responseObj = new JSONObject(result);
            // getString yields "false" for a JSON boolean false as well as for the string, and the
            // comparison ignores case. Any other value is handled as a server error. A missing
            // isError key throws into the catch.
            if (responseObj.getString("isError").equalsIgnoreCase("false")) {
                EventBus.getDefault().post(new SimpleMessageEvent(responseObj.getJSONArray("data").toString(),
                        SimpleMessageEvent.SHOW_DATA));
                return;
            }
            EventBus.getDefault().post(new SimpleMessageEvent(responseObj.getString("errorMessage"),
                    SimpleMessageEvent.SHOW_ERROR));
        } catch (Exception e) {
            EventBus.getDefault().post(new SimpleMessageEvent("Network Issue. Please check your network Settings",
                    SimpleMessageEvent.SHOW_ERROR));
        }
    }
}
