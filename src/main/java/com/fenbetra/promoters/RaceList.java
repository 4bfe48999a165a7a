/*
 * Lists the races of one stored event and lets the user pick one, keeping the server's event data
 * in the local content providers along the way. onCreate reads the alphabetically first stored
 * event and starts a chain of background tasks, each started by the previous one's onPostExecute:
 * event classes, then event brands, then race-class links, then the race list that fills the
 * ListView. The "Fetching Event Data..." wait dialog opened at the start of the chain is closed
 * either by stopChain on a failed step or by the race-list step. Tapping a race stores it as the
 * selected race, fetches its sections, and then returns to EventList. A menu item logs out with a
 * time-based hash and reopens Login.
 */
package com.fenbetra.promoters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.adapters.RaceListAdapter;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RacesProvider;
import com.fenbetra.objects.EventBrandsBean;
import com.fenbetra.objects.EventClassesBean;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.RaceClassLinkBean;
import com.fenbetra.objects.RaceSectionsBean;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity class that shows races available in the event
 *
 */

public class RaceList extends BaseActivity {

    // secret mixed into the logout request hash, unless the "api_secret" setting gives the server's
    private static final String SECRET_KEY = "YOUR_API_SECRET";

    /**
     * eventId is filled from the first stored event in onCreate, and later chain steps read it
     * again when they start the next task. If no event row exists, both fields keep their initial
     * values and the chain still runs with that eventId.
     */
    private String eventName = "", eventId = "";
    /**
     * getAllRaceList toggles lblSelectEvent and lblNoEventAvailable against each other, so only
     * one of the two shows after a race-list response is parsed.
     */
    private TextView lblSelectEvent, lblNoEventAvailable, lblListViewNote;
    /**
     * getAllRaceList gives the list its adapter. The click listener set in onCreate reads the
     * tapped RacesBean back from that adapter by position.
     */
    private ListView raceListView;
    /**
     * Set to this activity in onCreate before any task starts. The tasks use it for preferences,
     * the connectivity check and the base URL.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event-list layout is reused, so the heading and note text below are replaced with
        // race wording.
        setContentView(R.layout.activity_event_list);

        // initialize the views from layout xml
        raceListView = (ListView) findViewById(R.id.eventList);
        lblSelectEvent = (TextView) findViewById(R.id.lblSelectEvent);
        lblListViewNote = (TextView) findViewById(R.id.lblListViewNote);
        lblNoEventAvailable = (TextView) findViewById(R.id.lblNoRaceAvailable);
        mContext = this;
        this.lblListViewNote.setText(getString(R.string.listview_race_note_text));

        this.lblSelectEvent.setText("Select Race");

        //Get the event details from database to show race list by that event id
        Cursor eventCursor = null;
        try {
            // get all events
            eventCursor = getContentResolver().query(
                    EventsProvider.Events.CONTENT_URI, null, null, null, "eventName");

            // A null cursor or an empty result skips the read, and eventId stays unchanged for the
            // chain started below.
            if (eventCursor != null) {
                if(eventCursor.moveToFirst()) {
                    // Events are sorted by eventName, so the first name alphabetically is the
                    // event used. Columns 1 and 3 are the event id and name.
                    if (eventCursor.getCount() > 0) {

                        // get data from cursor
                        this.eventId = eventCursor.getString(1);
                        this.eventName = eventCursor.getString(3);
                    }
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a column throws.
            if (eventCursor != null)
                eventCursor.close();
        }

        //get all the details of event classes from server and store locally
        getEventClasses eventClassesDetails= new getEventClasses();
        // Starts the fetch chain. mContext must already be set, because every task's
        // doInBackground reads it for the base URL.
        eventClassesDetails.execute(eventId);

        //initialize listview on item click listener
        this.raceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Runs on the UI thread for each tap. It replaces the stored selected race with the
            // tapped one and then fetches that race's sections. The delete goes to
            // RacesProvider.CONTENT_URI and the insert to RacesProvider.Races.CONTENT_URI. The
            // delete comes first, so the row written here follows whatever the delete removed.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                //get selected race from adapter
                RacesBean raceObject = (RacesBean) RaceList.this.raceListView.getAdapter().getItem(i);

                // see if any stored value is already in table and delete it
                getContentResolver().delete(RacesProvider.CONTENT_URI, "",null);

                // make content values and add value to database
                ContentValues values = new ContentValues();
                // Every field of the tapped race is copied into the row, so later screens can read
                // the selection from the provider rather than from this activity.
                values.put("raceId", raceObject.getRaceId());
                values.put("eventId", raceObject.getEventId());
                values.put("raceName", raceObject.getRaceName());
                values.put("status", raceObject.getStatus());
                values.put("statusOverride", raceObject.getStatusOverride());
                values.put("trackImage", raceObject.getTrackImage());
                values.put("mode", raceObject.getMode());
                values.put("trackLength", raceObject.getTrackLength());
                values.put("checkCount", raceObject.getCheckCount());
                values.put("timekeeper", raceObject.getTimekeeper());
                values.put("sprint", raceObject.getSprint());
                // firstRetrieval is always written as 1 for a race picked here.
                values.put("firstRetrieval", 1);

                // insert value to the database
                getContentResolver().insert(RacesProvider.Races.CONTENT_URI, values);

                //get all races sections detail of that race from server and store it locally

                String raceidStr = String.valueOf(raceObject.getRaceId());

              // The race id is passed as a String because getRaceSections casts params[0] to
              // String. Passing another type would throw inside its try block, leave the response
              // null and end in the network error dialog.
              getRaceSections raceSectionsDetails= new getRaceSections();
                raceSectionsDetails.execute(raceidStr);
            }
        });

    }

    /**
     * Menu related methods
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logout, menu);
        // Returning true makes the inflated logout menu show.
        return true;
    }

    /**
     * Only action_logout is handled here; every other item falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // logout option from string menu resource file
        if (itemId == R.id.action_logout) {
            // The dialog is shown before the time string and hash are built, and before the logout
            // request is sent.
            ShowSimpleDialog("Logging out...", "We are logging you out.", false);

            // Each field is read from the same Calendar instance, so all of them describe one
            // moment.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Calendar.MONTH is zero-based, hence the + 1. No field is
            // zero-padded: 9:05:03 becomes "9:5:3". The hash below is built from this exact
            // string, so any change to the format changes the hash too.
            String currentTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
            // The time string is printed to standard output before it is hashed.
            System.out.println(currentTime);

            //Calculate the request hash from the current time
            String hashValue = Utility.generateMD5(Utility.getStringPreference(mContext, "api_secret", SECRET_KEY) + new String(Utility.generateMD5(currentTime)));

            // send user token as a part of the request
            String token = Utility.getStringPreference(mContext, "user_token", "");

            // The argument order matches what doInBackground reads: params[0] is the time string
            // sent as postTime, and params[1] is the hash.
            LogoutAsyncTask logoutTask = new LogoutAsyncTask();
            logoutTask.execute(currentTime, hashValue, token);
            return true;
        }

        // Items not handled here are passed to the base class, which decides the return value.
        return super.onOptionsItemSelected(item);
    }

    // An early step of the fetch chain failed: the chain stops, so its wait dialog goes and the user is told.
    private void stopChain() {
        // Used by the first three steps of the chain, so a failure there closes the wait dialog
        // opened by getEventClasses. The race-list step does its own hideWait instead.
        hideWait();
        ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
    }

    /**
     * ASync Class to Fetch the race class links of the event from API
     *
     */
 private class getRaceLinkClass extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread and returns the raw response text, or null when there is no
         * connection or the request throws. A null result makes onPostExecute call stopChain.
         */
        @Override
        protected String doInBackground(Object... params) {
            //call api
            // checking for internet connection
            Response response = null;
            MyNetwork net = new MyNetwork(RaceList.this);
            // Without a connection no request is made, response stays null and null is returned.
            if (net.isConnected()) {
                // every request goes to the one base URL that LLConnection picks by the use_labs setting
                String baseUrl = new LLConnection(mContext).getBaseUrl();

                RestClient client = new RestClient(baseUrl);
                try {
                    LLConnection con = new LLConnection(RaceList.this);
                    Request request = new Request("get-race-class-link");

                    // postTime and hash come from the same LLConnection instance, so the server
                    // receives them as a matching pair.
                    request.addParam("postTime", con.getPublicKey());
                    request.addParam("hash", con.getApiHash());
                    // send user token as a part of the request
                    request.addParam("token", Utility.getStringPreference(RaceList.this, "user_token", ""));
                    //get the deviceId stored in preference which got fetched during the login
                    String deviceId = Utility.getStringPreference(RaceList.this,"deviceId","");
                    request.addParam("deviceId",deviceId);
                    // params[0] is the eventId field passed in by getEventBrands.
                    request.addParam("eventId", (String) params[0]);
                    request.addParam("systemId","3");

                    response = client.get(request);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            // getResponse is only called on a non-null response. The null case is what the
            // UI-thread callback turns into the error path.
            if (response != null)
                return response.getResponse();
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with the text returned by doInBackground.
            super.onPostExecute(result);

            if (result != null) {

                try {

                    // Any JSON error below, including a missing key, is caught by the catch at the
                    // end and ends in stopChain.
                    JSONObject responseObj = new JSONObject(result);

                    LoginDataBean responseBean = new LoginDataBean();
                    responseBean.setErrorMessage(responseObj.getString("errorMessage"));
                    responseBean.setIsError(responseObj.getString("isError"));

                    // The response must carry loginDetails with all four keys. getString throws if
                    // any of them is absent, which sends this step to stopChain even when the data
                    // is fine.
                    JSONObject loginDetails = responseObj.getJSONObject("loginDetails");
                    responseBean.setDeviceId(loginDetails.getString("deviceId"));
                    responseBean.setId(loginDetails.getString("id"));
                    responseBean.setToken(loginDetails.getString("token"));
                    responseBean.setUserId(loginDetails.getString("userId"));

                    // Success is the exact text "false" in any letter case. Any other isError
                    // value stops the chain.
                    if (responseBean.getIsError().equalsIgnoreCase("false")) {

                        ArrayList<RaceClassLinkBean> items = new ArrayList<RaceClassLinkBean>();
                        JSONArray arr = responseObj.getJSONArray("data");
                        // Each link row is inserted as it is parsed. An empty array inserts
                        // nothing and still goes on to fetch the race list.
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject raceClassLinkObject = arr.getJSONObject(i);
                                RaceClassLinkBean bean = new RaceClassLinkBean();
                                bean.setRaceClassLinkId(raceClassLinkObject.getInt("id"));
                                bean.setRaceId(raceClassLinkObject.getInt("racesId"));
                                bean.setRaceClassesId(raceClassLinkObject.getInt("raceClassesId"));

                                getContentResolver().insert(RacesProvider.RaceClassLink.CONTENT_URI, bean.getContentValues());

                            }
                        }

                        //Fetch Race List
                        LLConnection con = new LLConnection(RaceList.this);

                        // The race-list task receives postTime, hash and eventId as arguments,
                        // computed here on the UI thread, whereas the other steps compute them
                        // inside doInBackground.
                        getAllRaceList raceList = new getAllRaceList();
                        raceList.execute(con.getPublicKey(), con.getApiHash(), eventId);
                    } else {
                        stopChain();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stopChain();
                }
            } else stopChain();
        }
    }
    /**
     * Fetch races of selected event from API
     *
     */
    private class getAllRaceList extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {


            super.onPreExecute();
        }

        /**
         * params are read as postTime, hash and eventId, in that order, matching the execute call
         * in getRaceLinkClass.
         */
        @Override
        protected String doInBackground(Object... params) {
            //call api
            // checking for internet connection
            Response response = null;
            MyNetwork net = new MyNetwork(RaceList.this);
            if (net.isConnected()) {
                // every request goes to the one base URL that LLConnection picks by the use_labs setting
                String baseUrl = new LLConnection(mContext).getBaseUrl();

                RestClient client = new RestClient(baseUrl);
                try {

                    String token = Utility.getStringPreference(RaceList.this, "user_token", "");
                    String deviceId = Utility.getStringPreference(RaceList.this, "deviceId", "");

                    Request request = new Request("list-races");

                    // The casts to String are inside the try block, so a wrong argument type ends
                    // with a null response.
                    request.addParam("postTime", (String) params[0]);
                    request.addParam("hash", (String) params[1]);
                    request.addParam("eventId", (String) params[2]);
                    request.addParam("token", token);
                    request.addParam("deviceId", deviceId);
                    request.addParam("systemId","3");
                    response = client.get(request);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            if (response != null)
                return response.getResponse();
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // This is the last step of the chain, so the wait dialog is closed first, whatever the
            // outcome. A null result then does nothing else, and the list keeps its previous
            // content.
            hideWait();

            if (result != null) {

                try {

                    JSONObject responseObj = new JSONObject(result);

                    LoginDataBean responseBean = new LoginDataBean();
                    responseBean.setErrorMessage(responseObj.getString("errorMessage"));
                    responseBean.setIsError(responseObj.getString("isError"));

                    JSONObject loginDetails = responseObj.getJSONObject("loginDetails");
                    responseBean.setDeviceId(loginDetails.getString("deviceId"));
                    responseBean.setId(loginDetails.getString("id"));
                    responseBean.setToken(loginDetails.getString("token"));
                    responseBean.setUserId(loginDetails.getString("userId"));

                    // Besides isError being "false", the token inside loginDetails must be present
                    // and non-empty. Otherwise the no-race label replaces the heading.
                    if (responseBean.getIsError().equalsIgnoreCase("false") && responseBean.getToken() != null && !responseBean.getToken().isEmpty()) {
                        lblSelectEvent.setVisibility(View.VISIBLE);
                        lblNoEventAvailable.setVisibility(View.GONE);

                        ArrayList<RacesBean> items = new ArrayList<RacesBean>();
                        JSONArray arr = responseObj.getJSONArray("data");
                        // With an empty data array no adapter is set, so the list keeps whatever
                        // it showed before while the heading stays visible.
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject eventObject = arr.getJSONObject(i);
                                RacesBean bean = new RacesBean();
                                int mode;
                                int timekeeper;
                                // sprint stays 0 when the race object has no sprint key. mode and
                                // timekeeper are required and throw if missing.
                                int sprint = 0;
                                mode = eventObject.getInt("mode");
                                timekeeper = eventObject.getInt("timekeeper");

                                if (eventObject.has("sprint")) {
                                    sprint = eventObject.getInt("sprint");
                                }

                                bean.setRaceId(eventObject.getInt("id"));
                                bean.setEventId(eventObject.getInt("eventId"));
                                bean.setRaceName(eventObject.getString("raceName"));
                                bean.setStatus(eventObject.getString("status"));
                                bean.setStatusOverride(eventObject.getInt("statusOverride"));
                                bean.setTrackImage(eventObject.getString("trackImage"));
                                bean.setMode(mode);
                                bean.setTrackLength(eventObject.getString("trackLength"));
                                bean.setTimekeeper(timekeeper);
                                bean.setSprint(sprint);
                                // mode 8 races take the check count from their sections
                                if (mode == 8) {
                                    JSONArray raceSections = eventObject.getJSONArray("raceSections");
                                    if (timekeeper == 1) {
                                        bean.setCheckCount(raceSections.length() - 1);
                                    } else
                                        bean.setCheckCount(raceSections.length());
                                } else {
                                    bean.setCheckCount(eventObject.getInt("checkCount"));
                                }

                                // Races whose status is "Un-Official" or "Official Results" (any
                                // letter case) are left out of the list. If every race is
                                // filtered, the adapter is set with an empty list.
                                if (!bean.getStatus().equalsIgnoreCase("Un-Official") && !bean.getStatus().equalsIgnoreCase("Official Results"))
                                    items.add(bean);
                            }
                            // The adapter is built after the whole array is parsed, so one bad
                            // race object throws before any race is shown.
                            RaceListAdapter adapter = new RaceListAdapter(RaceList.this, items);

                            raceListView.setAdapter(adapter);
                        }
                    } else {
                        // Reached when isError is not "false" or the token is missing or empty.
                        lblSelectEvent.setVisibility(View.GONE);
                        lblNoEventAvailable.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure shows the network message. The wait dialog is already closed
                    // above.
                    ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
                }
            }
        }
    }
    /**
     * ASync Class to Fetch Logout from API
     *
     */
    private class LogoutAsyncTask extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {


            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            //call api
            // checking for internet connection
            Response response = null;
            // The connectivity check, the preferences and the base URL all use mContext, the
            // activity that started the task.
            MyNetwork net = new MyNetwork(mContext);
            if (net.isConnected()) {
                // every request goes to the one base URL that LLConnection picks by the use_labs setting
                String baseUrl = new LLConnection(mContext).getBaseUrl();

                RestClient client = new RestClient(baseUrl);
                try {
                    // Logout is sent as a POST, while every other request in this activity uses
                    // GET.
                    Request request = new Request("logout");

                    // postTime must be the exact string the hash was built from in
                    // onOptionsItemSelected.
                    request.addParam("postTime", (String) params[0]);
                    request.addParam("hash", (String) params[1]);

                    // send token as part of the request
                    request.addParam("token", Utility.getStringPreference(mContext, "user_token", ""));
                    request.addParam("deviceId", Utility.getStringPreference(mContext, "deviceId", ""));
                    request.addParam("systemId","3");

                    // Any exception from building or sending the request leaves response null.
                    response = client.post(request);
                } catch (Exception e) {
                    // a null result shows the network message from onPostExecute, on the UI thread
                    e.printStackTrace();
                }
            }

            if (response != null)
                return response.getResponse();
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {

                try {

                    // Only errorMessage and isError are read here; loginDetails is not required
                    // for logout.
                    JSONObject responseObj = new JSONObject(result);

                    LoginDataBean responseBean = new LoginDataBean();
                    responseBean.setErrorMessage(responseObj.getString("errorMessage"));
                    responseBean.setIsError(responseObj.getString("isError"));

                    // Only an isError of "false" (any case) counts as a successful logout.
                    if (responseBean.getIsError().equalsIgnoreCase("false")) {
                        //set empty to user token
                        Utility.setStringPreference(mContext, "user_token", "");

                        // The stored token is cleared before Login opens, and finish removes this
                        // activity so Back does not return to it.
                        Intent i = new Intent(mContext, Login.class);
                        startActivity(i);
                        finish();
                    } else {
                        // On a server-side failure the user stays here and sees the server's own
                        // errorMessage.
                        ShowSimpleDialog("Error", responseBean.getErrorMessage(), false);
                    }
                } catch (Exception ex) {
                    // The trailing digit in this message and the next one tells a parse failure
                    // apart from a missing response.
                    ShowSimpleDialog("Error", "Network Issue. Please check your network Settings 2", false);
                }
            } else {
                // Reached when there was no connection or the request threw.
                ShowSimpleDialog("Error", "Network Issue. Please check your network Settings 3", false);
            }
        }
    }
    /**
     * ASync Class to Fetch Races Setup data from API
     *
     */
    private class getRaceSections extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {

            // The wait dialog opens on the UI thread before the request starts. onPostExecute
            // closes it on every path.
            showWait("Fetching Race Setup...");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            //call api
            // checking for internet connection
            Response response = null;
            // A missing connection or a request error returns null, which onPostExecute turns into
            // the network error dialog.
            MyNetwork net = new MyNetwork(RaceList.this);
            if (net.isConnected()) {
                // every request goes to the one base URL that LLConnection picks by the use_labs setting
                String baseUrl = new LLConnection(mContext).getBaseUrl();

                RestClient client = new RestClient(baseUrl);
                try {
                    LLConnection con = new LLConnection(RaceList.this);
                    Request request = new Request("get-race-sections");

                    // postTime and hash are taken from one LLConnection instance, as in the other
                    // steps.
                    request.addParam("postTime", con.getPublicKey());
                    request.addParam("hash", con.getApiHash());
                    // send user token as a part of the request
                    request.addParam("token", Utility.getStringPreference(RaceList.this, "user_token", ""));
                    //get the deviceId stored in preference which got fetched during the login
                    String deviceId = Utility.getStringPreference(RaceList.this,"deviceId","");
                    request.addParam("deviceId",deviceId);
                    // params[0] is the race id string passed in by the click listener.
                    request.addParam("raceId", (String) params[0]);
                    request.addParam("systemId","3");

                    // The catch block here is empty, so a failed request just leaves response
                    // null.
                    response = client.get(request);
                } catch (Exception e) {

                }
            }

            if (response != null)
                return response.getResponse();
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Every branch below either opens EventList or shows an error dialog, and hideWait
            // then runs after all of them.
            if (result != null) {

                try {

                    JSONObject responseObj = new JSONObject(result);

                    LoginDataBean responseBean = new LoginDataBean();
                    responseBean.setErrorMessage(responseObj.getString("errorMessage"));
                    responseBean.setIsError(responseObj.getString("isError"));

                    JSONObject loginDetails = responseObj.getJSONObject("loginDetails");
                    responseBean.setDeviceId(loginDetails.getString("deviceId"));
                    responseBean.setId(loginDetails.getString("id"));
                    responseBean.setToken(loginDetails.getString("token"));
                    responseBean.setUserId(loginDetails.getString("userId"));

                    // The same loginDetails keys are required here as in the other steps. A
                    // missing key is caught and shows the network error dialog.
                    if (responseBean.getIsError().equalsIgnoreCase("false")) {

                        ArrayList<RaceSectionsBean> items = new ArrayList<RaceSectionsBean>();
                        JSONArray arr = responseObj.getJSONArray("data");
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject sectionsObject = arr.getJSONObject(i);
                                RaceSectionsBean bean = new RaceSectionsBean();
                                bean.setSectionId(sectionsObject.getInt("id"));
                                bean.setRaceId(sectionsObject.getInt("raceId"));
                                bean.setFromCheck(sectionsObject.getInt("fromCheck"));
                                bean.setToCheck(sectionsObject.getInt("toCheck"));
                                bean.setIsTransit(sectionsObject.getInt("isTransit"));
                                // length arrives as a string. Example: "120" stores 120, while ""
                                // or a non-numeric value such as "n/a" stores 0. getString also
                                // accepts a JSON number and returns its text, so 120 parses as
                                // well.
                                if(!sectionsObject.getString("length").equals(""))
                                {
                                	try
                                	{
                                		bean.setLength(Integer.parseInt(sectionsObject.getString("length")));
                                	}
                                	catch(Exception e)
                                	{
                                		bean.setLength(0);
                                	}
                                }
                                else
                                {
                                	bean.setLength(0);
                                }

                                // measure, includeFlag, the key times and sectionName are
                                // required. A missing one throws and aborts the whole list of
                                // sections.
                                bean.setMeasure(sectionsObject.getString("measure"));
                                bean.setIncludeFlag(sectionsObject.getInt("includeFlag"));
                                bean.setFromKeyTime(sectionsObject.getString("fromKeyTime"));
                                bean.setToKeyTime(sectionsObject.getString("toKeyTime"));
                                // A null fromAdjustment or toAdjustment is stored as 0. A missing
                                // key still throws, because isNull is true for it and getInt is
                                // skipped, so only the default is used.
                                int fromAdj = 0, toAdj = 0;

                                if(!sectionsObject.isNull("fromAdjustment"))
                                    fromAdj = sectionsObject.getInt("fromAdjustment");

                                if(!sectionsObject.isNull("toAdjustment"))
                                    toAdj = sectionsObject.getInt("toAdjustment");

                                bean.setFromAdjustment(fromAdj);
                                bean.setToAdjustment(toAdj);
                                bean.setSectionName(sectionsObject.getString("sectionName"));
                                // A missing or null runLimit is stored as 1.
                                if(sectionsObject.has("runLimit") && (!sectionsObject.isNull("runLimit")))
                                	bean.setRunLimit(sectionsObject.getInt("runLimit"));
                                else
                                	bean.setRunLimit(1);
                                // A missing or null classRunLimits is stored as an empty string.
                                if(sectionsObject.has("classRunLimits") && ((!sectionsObject.isNull("classRunLimits"))))
                                	bean.setClassRunLimits(sectionsObject.getString("classRunLimits"));
                                else
                                	bean.setClassRunLimits("");

                                // Each section is inserted as soon as it is parsed, so a throw
                                // partway through leaves the earlier sections stored.
                                getContentResolver().insert(RacesProvider.Sections.CONTENT_URI, bean.getContentValues());
                            }
                        }

                        // CLEAR_TOP with SINGLE_TOP brings back an EventList that is already in
                        // the back stack and removes the activities above it, rather than stacking
                        // a new one.
                        Intent intent = new Intent(RaceList.this, EventList.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // selectFlag tells EventList that the return comes from a race selection.
                        intent.putExtra("selectFlag",true);

                        startActivity(intent);
                        // finish is called even though CLEAR_TOP already targets this activity, so
                        // it does not stay in the back stack.
                        finish();

                    } else {
                        // A server error here shows the generic network message, not the server's
                        // errorMessage.
                        RaceList.this.ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RaceList.this.ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
                }
            } else {
                RaceList.this.ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
            }
            // Runs after every branch, so the "Fetching Race Setup..." dialog is closed whether
            // the sections were stored or not.
            hideWait();
        }
    }
    /**
     * ASync Class to Fetch Event Brands from API
     *
     */
    private class getEventBrands extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            //call api
            // checking for internet connection
            Response response = null;
            // No connection or a failed request gives a null result, and onPostExecute then calls
            // stopChain.
            MyNetwork net = new MyNetwork(RaceList.this);
            if (net.isConnected()) {
                // every request goes to the one base URL that LLConnection picks by the use_labs setting
                String baseUrl = new LLConnection(mContext).getBaseUrl();

                RestClient client = new RestClient(baseUrl);
                try {
                    LLConnection con = new LLConnection(RaceList.this);
                    Request request = new Request("get-event-brands");

                    request.addParam("postTime", con.getPublicKey());
                    request.addParam("hash", con.getApiHash());
                    // send user token as a part of the request
                    request.addParam("token", Utility.getStringPreference(RaceList.this, "user_token", ""));
                    //get the deviceId stored in preference which got fetched during the login
                    String deviceId = Utility.getStringPreference(RaceList.this,"deviceId","");
                    request.addParam("deviceId",deviceId);
                    // params[0] is the eventId field passed in by getEventClasses.
                    request.addParam("eventId", (String) params[0]);
                    request.addParam("systemId","3");

                    response = client.get(request);
                } catch (Exception e) {

                }
            }

            if (response != null)
                return response.getResponse();
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {

                try {

                    JSONObject responseObj = new JSONObject(result);

                    LoginDataBean responseBean = new LoginDataBean();
                    responseBean.setErrorMessage(responseObj.getString("errorMessage"));
                    responseBean.setIsError(responseObj.getString("isError"));

                    JSONObject loginDetails = responseObj.getJSONObject("loginDetails");
                    responseBean.setDeviceId(loginDetails.getString("deviceId"));
                    responseBean.setId(loginDetails.getString("id"));
                    responseBean.setToken(loginDetails.getString("token"));
                    responseBean.setUserId(loginDetails.getString("userId"));

                    // Only an isError of "false" (any case) lets the chain go on to race-class
                    // links.
                    if (responseBean.getIsError().equalsIgnoreCase("false")) {

                        // The brands table has no unique rule, so a brand already stored is not
                        // inserted again.
                        JSONArray arr = responseObj.getJSONArray("data");
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject eventObject = arr.getJSONObject(i);
                                EventBrandsBean bean = new EventBrandsBean();
                                // Each brand is inserted only when no stored row has the same
                                // brandId.
                                bean.setBrandId(eventObject.getInt("id"));
                                bean.setName(eventObject.getString("brandName"));
                                bean.setEventId(eventObject.getInt("eventId"));

                                // The query runs once for each brand in the response. A null
                                // cursor skips the insert for that brand but not the rest of the
                                // loop.
                                Cursor stored = getContentResolver().query(EventsProvider.Brands.CONTENT_URI, null,
                                        "brandId = ?", new String[]{String.valueOf(eventObject.getInt("id"))}, null);
                                if (stored != null && stored.getCount() == 0)
                                    getContentResolver().insert(EventsProvider.Brands.CONTENT_URI, bean.getContentValues());
                                if (stored != null) stored.close();

                            }
                        }
                        LLConnection con = new LLConnection(RaceList.this);

                        // Runs once all brands are handled. An empty data array still moves on.
                        getRaceLinkClass raceLinkList = new getRaceLinkClass();
                        // If isError is not "false", the chain stops here.
                        raceLinkList.execute(eventId);
                    } else stopChain();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stopChain();
                }
            } else stopChain();
        }
    }

    /**
     * First step of the fetch chain. It stores the event's classes and then starts getEventBrands
     * with the same eventId.
     */
    private class getEventClasses extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            // This wait dialog stays open through the next three steps, until getAllRaceList or
            // stopChain closes it.
            showWait("Fetching Event Data...");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            //call api
            // checking for internet connection
            Response response = null;
            // Without a connection, null is returned and onPostExecute calls stopChain.
            MyNetwork net = new MyNetwork(RaceList.this);
            if (net.isConnected()) {
                // every request goes to the one base URL that LLConnection picks by the use_labs setting
                String baseUrl = new LLConnection(mContext).getBaseUrl();

                RestClient client = new RestClient(baseUrl);
                try {
                    LLConnection con = new LLConnection(RaceList.this);
                    Request request = new Request("get-event-classes");

                    request.addParam("postTime", con.getPublicKey());
                    request.addParam("hash", con.getApiHash());
                    // send user token as a part of the request
                    request.addParam("token", Utility.getStringPreference(RaceList.this, "user_token", ""));
                    //get the deviceId stored in preference which got fetched during the login
                    String deviceId = Utility.getStringPreference(RaceList.this,"deviceId","");
                    request.addParam("deviceId",deviceId);
                    // params[0] is the eventId read in onCreate.
                    request.addParam("eventId", (String) params[0]);
                    request.addParam("systemId","3");

                    response = client.get(request);
                } catch (Exception e) {

                }
            }

            if (response != null)
                return response.getResponse();
            else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {

                try {

                    JSONObject responseObj = new JSONObject(result);

                    LoginDataBean responseBean = new LoginDataBean();
                    responseBean.setErrorMessage(responseObj.getString("errorMessage"));
                    responseBean.setIsError(responseObj.getString("isError"));

                    JSONObject loginDetails = responseObj.getJSONObject("loginDetails");
                    responseBean.setDeviceId(loginDetails.getString("deviceId"));
                    responseBean.setId(loginDetails.getString("id"));
                    responseBean.setToken(loginDetails.getString("token"));
                    responseBean.setUserId(loginDetails.getString("userId"));

                    // Any isError other than "false" (any case) calls stopChain, so nothing after
                    // this step runs.
                    if (responseBean.getIsError().equalsIgnoreCase("false")) {

                        ArrayList<EventClassesBean> items = new ArrayList<EventClassesBean>();
                        JSONArray arr = responseObj.getJSONArray("data");
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject eventObject = arr.getJSONObject(i);
                                EventClassesBean bean = new EventClassesBean();
                                bean.setClassId(eventObject.getInt("id"));
                                bean.setName(eventObject.getString("name"));
                                bean.setEventId(eventObject.getInt("eventId"));
                                bean.setRowLimit(eventObject.getString("rowLimit"));
                                bean.setStartTime(eventObject.getString("startTime"));
                                bean.setPlateBgColor(eventObject.getString("plateBgColor"));
                                bean.setPlateNumColor(eventObject.getString("plateNumColor"));
                                bean.setHelmetStkColor(eventObject.getString("helmetStkColor"));
                                // optInt gives 0 when helmetStkShape is missing or not a number,
                                // unlike the getString fields around it, which throw.
                                bean.setHelmetStkShape(eventObject.optInt("helmetStkShape"));

                                // setAddedFee is skipped when addedFee is JSON null. A missing key
                                // makes isNull true, so it is skipped too.
                                if(!eventObject.isNull("addedFee"))
                                    bean.setAddedFee(eventObject.getDouble("addedFee"));

                                // Class rows are inserted one by one as they are parsed, so a
                                // throw partway through leaves the earlier classes stored and
                                // calls stopChain.
                                getContentResolver().insert(EventsProvider.Classes.CONTENT_URI, bean.getContentValues());

                            }
                        }

                        LLConnection con = new LLConnection(RaceList.this);
                        // The brands step is created only on the success path, after the loop
                        // finishes.
                        getEventBrands brands = new getEventBrands();
                        // Brands are fetched only after every class row is inserted. An error or a
                        // parse failure stops the chain here.
                        brands.execute(eventId);
                    } else stopChain();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stopChain();
                }
            } else stopChain();
        }
    }
}
