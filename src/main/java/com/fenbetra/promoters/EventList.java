/*
 * Fetches the user's events from the server on a background task, lists their names, and when one
 * is tapped writes that event's columns into the events table before opening RaceList. The raw
 * JSON of each event is kept in events in the same order as the beans given to the adapter, so a
 * tapped row index picks the matching object. A launch or a new intent that carries the selectFlag
 * extra skips the list entirely: it opens Options and finishes this screen.
 */
package com.fenbetra.promoters;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.adapters.EventListAdapter;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.database.EventsProvider;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the user's events. The chosen event is stored in the events table and its races are shown;
 * when RaceList comes back with selectFlag, the race setup is stored and the race screen opens.
 */
public class EventList extends BaseActivity {

    // the events table's columns after its id, in table order
    private static final String[] EVENT_COLUMNS = {"eventId", "userId", "eventName", "eventDate", "timezone", "image",
            "regOpt", "regFee", "currency", "scoreType", "paypalEmail", "registrationOpen", "registrationClose",
            "maxRegistrants", "waitingListLimit", "rowCount", "resetEnduro", "oneTimeTags", "enableBackupScoring",
            "firstRetrieval", "validMembershipReq", "isMultiReg"};

    private ListView eventListView;
    private TextView lblSelectEvent, lblNoEventAvailable;
    /**
     * Filled in the same loop as the adapter's beans, so index i here and row i in the list are
     * the same event; storeEvent depends on that match.
     */
    private final ArrayList<JSONObject> events = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a forwarding launch never inflates the layout or
        // starts the fetch, and the view fields stay null in that case.
        if (raceSelected(getIntent())) return;
        setContentView(R.layout.activity_event_list);
        eventListView = (ListView) findViewById(R.id.eventList);
        lblSelectEvent = (TextView) findViewById(R.id.lblSelectEvent);
        lblNoEventAvailable = (TextView) findViewById(R.id.lblNoRaceAvailable);
        findViewById(R.id.lblListViewNote).setVisibility(View.GONE);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row indexes events directly, which is correct only while the adapter
                // shows its items in the order they were added.
                storeEvent(events.get(i));
                startActivity(new Intent(EventList.this, RaceList.class));
            }
        });
        new getEvents().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent is delivered only when this existing instance is reused for a launch, so
        // without this call a selectFlag intent would leave the event list showing instead of
        // moving on to Options.
        raceSelected(intent);
    }

    private boolean raceSelected(Intent intent) {
        // A missing extra defaults to false, so a normal launch returns false and onCreate goes on
        // to build the list.
        if (!intent.getBooleanExtra("selectFlag", false)) return false;
        startActivity(new Intent(this, Options.class));
        // Finishing after starting Options removes this screen, so Back from Options does not come
        // back to the event list.
        finish();
        return true;
    }

    private void storeEvent(JSONObject event) {
        ContentValues values = new ContentValues();
        // Only keys that are present and non-null are put, so absent columns are left unset by the
        // insert; optString stores every value as text, e.g. a numeric regFee of 25 is put as
        // "25".
        for (String column : EVENT_COLUMNS) {
            if (event.has(column) && !event.isNull(column)) values.put(column, event.optString(column));
        }
        // The delete passes no selection, so it is not restricted to one event, and it runs before
        // the insert so that it cannot remove the row being added.
        getContentResolver().delete(EventsProvider.Events.CONTENT_URI, null, null);
        getContentResolver().insert(EventsProvider.Events.CONTENT_URI, values);
    }

    private class getEvents extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            showWait("Fetching Events...");
        }

        @Override
        protected String doInBackground(Void... params) {
            // With no connection the task returns null, which onPostExecute reports with the same
            // network dialog as a failed request.
            if (!new MyNetwork(EventList.this).isConnected()) return null;
            LLConnection con = new LLConnection(EventList.this);
            Request request = new Request("get-events");
            // The key and hash come from LLConnection, while the token and device id are the ones
            // Login saved; if either preference is missing, an empty string is sent.
            request.addParam("postTime", con.getPublicKey());
            request.addParam("hash", con.getApiHash());
            request.addParam("token", Utility.getStringPreference(EventList.this, "user_token", ""));
            request.addParam("deviceId", Utility.getStringPreference(EventList.this, "deviceId", ""));
            request.addParam("systemId", "3");
            Response response = new RestClient(con.getBaseUrl()).get(request);
            // A null response and a null body both become null for onPostExecute.
            return response == null ? null : response.getResponse();
        }

        @Override
        protected void onPostExecute(String result) {
            hideWait();
            if (result == null) {
                ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
                return;
            }
            try {
                JSONObject responseObj = new JSONObject(result);
                // isError is compared as text: any value other than "false" in any letter case is
                // treated as an error, and a missing key throws into the catch below.
                if (!responseObj.getString("isError").equalsIgnoreCase("false")) {
                    ShowSimpleDialog("Error", responseObj.getString("errorMessage"), false);
                    return;
                }
                JSONArray arr = responseObj.getJSONArray("data");
                ArrayList<EventsBean> items = new ArrayList<EventsBean>();
                // Cleared only after the error checks pass, so an error reply leaves the previous
                // events and list as they were.
                events.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject event = arr.getJSONObject(i);
                    EventsBean bean = new EventsBean();
                    // An event without eventId or eventName makes getInt or getString throw, and
                    // the catch then reports a network error without setting a new adapter.
                    bean.setEventId(event.getInt("eventId"));
                    bean.setEventName(event.getString("eventName"));
                    items.add(bean);
                    events.add(event);
                }
                // An empty data array shows the no-event label in place of the select prompt.
                lblSelectEvent.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                lblNoEventAvailable.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                eventListView.setAdapter(new EventListAdapter(EventList.this, items));
            } catch (Exception e) {
                // Any parse failure, including a body that is not JSON, ends up with the same
                // message as having no connection.
                ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
            }
        }
    }
}
