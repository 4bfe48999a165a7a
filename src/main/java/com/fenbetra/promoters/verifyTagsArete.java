/*
 * Drives a tag-verification screen that reads RFID tags through the RcpApi2 reader, identifies the
 * registrant behind a scanned tag, and lets the user open the registration or registrant screen or
 * link the tag to that registrant on the server. The Read button posts startReadProcess, reader
 * callbacks feed onTagWithRssiReceived, and processScan filters tags through Utility.validateTag
 * before displayScan looks the tag up in the local Tags provider. A CursorLoader then queries
 * registrants, and when nothing is found the two AsyncTasks fall back to the REST API, first by
 * number and then by tag id. The integer readerStatus is shared by every reader callback and
 * decides how each reply is handled. onAttach, onCreateView and onResume must run in that order,
 * because later steps use the context, views, lists and sync handler that earlier ones set up, and
 * onPause undoes the reader, bus, receiver and sync registrations made in onResume.
 */
package com.fenbetra.promoters;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.crash.FirebaseCrash;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.extensions.clearableEditText;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.objects.UserBean;
import com.fenbetra.utility.Utility;
import com.talvivan.rcp.RcpApi2;
import com.talvivan.rcp.RcpLib;
import com.talvivan.rcp.iRcpEvent2;
import com.talvivan.utility.EpcConverter;

import java.math.BigInteger;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The fragment is its own loader callback, click listener for btnNew and btnEdit, and reader event
 * listener, so all three kinds of result land on the methods below.
 */
public class verifyTagsArete extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, iRcpEvent2 {

    /**
     * Key under which newInstance stores the section string, read back in onAttach for
     * Options.onSectionAttached.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Static, so it holds across instances; onClick sets it true only on the branch that opens the
     * registrant screen for a known user, and false on the registration branch.
     */
    public static boolean isVerifyUser = false;

    /**
     * Created at field initialisation, so it is bound to the looper of the thread that builds the
     * fragment; reader callbacks post through it to run scan, read and status work there.
     */
    private Handler handler = new Handler();

    /**
     * Used only by showMsg to queue displayMessage.
     */
    private Handler handler2 = new Handler();

    /**
     * Used only by onBatteryStateReceived to queue showBattery.
     */
    private Handler handler3 = new Handler();

    private Handler handler4 = new Handler();

    private Handler verifyHandler = new Handler();

    private TextView txtNumber;

    private TextView txtName;

    private TextView txtMember;

    private TextView txtTagId;

    private TextView txtClass;

    private TextView batteryView;

    private ToggleButton aretePower;

    private CheckBox writeLLId;

    private TextView tvShowMsg;

    private TextView fragTitle;

    private RelativeLayout rlSyncStatus;

    private clearableEditText edit;

    private Button btnNew;

    private Button btnEdit;

    private ListView lv;

    /**
     * EPC of the last reader report, copied by showScan(String, int) for processScan to pick up
     * when it runs.
     */
    private String scanId = "";

    /**
     * Single slot read by displayMessage when it runs, so two showMsg calls made before it runs
     * both show the second message.
     */
    private String msg;

    private AudioManager mAudioManager = null;

    private String passedNumber = "";

    private int battery;

    private String batteryText = "";

    /**
     * Set from the tag memory reply in state 2, or cleared on a failed read or when use_racetimer
     * is set.
     */
    private boolean needToSecure = false;

    private boolean regWrite = false;

    private boolean tagSelected = false;

    private boolean startReading = false;

    private boolean allowTagFix = false;

    private boolean hadWritten = false;

    private boolean use_racetimer = false;

    private String toBeWritten = "";

    /**
     * Holds the first eight characters of the tag memory string when that reply matches neither
     * fixed value tested in onTagMemoryReceived.
     */
    private String tmpPassword = "";

    private String statusMsg = "";

    /**
     * Tag id currently on screen; btnNew and btnEdit copy it into mTagId, and resetScreen clears
     * it with the text views.
     */
    private String workingTagId = "";

    private int passedUserId = -1;

    /**
     * State for the reader callbacks: 0 idle, 1 inventory in progress; the other values (2, 3, 5,
     * 6, 7, 8, 10, 11) select the branches in onSuccessReceived, onFailureReceived,
     * onTagMemoryReceived and onTagReceived.
     */
    private int readerStatus = 0;

    private int isWritingEpcCnt = 1;

    private int isLockingEpcCnt = 1;

    /**
     * Failure counters for states 5 and 6; they start at 1 and are checked before being
     * incremented, so the replace-tag message first appears on the sixth failure.
     */
    private int isWritingPassCnt = 1;

    private int isLockingPassCnt = 1;

    private Button btnReadTag;

    private int rssi = 0;

    /**
     * Validated tags seen during the current inventory; startReadProcess and startOver clear it,
     * and processScan appends to it.
     */
    private ArrayList<TagReadBean> tags;
    /**
     * Checked by processScan only while allowTagFix is true; startReadProcess clears it at the
     * start of every read.
     */
    private ArrayList<TagReadBean> tagsNotToWrite;

    /**
     * Number of tag reports in the current inventory, reset to 0 by startReadProcess and capped in
     * onTagWithRssiReceived.
     */
    private int readCount = 0;

    private int verifyCount = 0;

    /**
     * Registrant shown on screen; it is filled from the loader cursor or from the API JSON,
     * replaced in onResume after a tag write, and sent by saveRegistrant.
     */
    private RegistrantsBean rb = new RegistrantsBean();

    private String selEpc = "";
    private String epcToWrite = "";
    private String epcToVerify = "";
    /**
     * Registrant number; onClick and validation overwrite it from txtNumber.
     */
    private String rNumber = "-1";
    /**
     * Tag id used by the lookups; showScan sets it before displayScan reads it, and the clicks and
     * validation reload it from workingTagId.
     */
    private String mTagId = "";
    private String rClass = "";
    private String rName = "";
    private String lastRNumber = "";
    /**
     * Stops displayScan from looking up the same tag twice in a row; resetScreen, btnNew and
     * saveRegistrant clear it so the next scan of that tag is looked up again.
     */
    private String lastTagId = "";
    private String syncMsg = "";
    private String loadMsg = "";
    private String temNumber = "-1";
    private String organizationName = "";

    private int syncStat = -1;
    /**
     * Read from the selectedDevice preference in onCreateView with a default of 2; value 1 hides
     * btnEdit and changes which lookup each fallback uses.
     */
    private int scoringDevice = -1;
    /**
     * Result of the Tags provider query; showScan resets it to -1 so a tag with no row passes -1
     * on to startDBLoad.
     */
    private int userId = -1;

    /**
     * True after onCreateView, so the device setup in onResume runs only on the first resume after
     * the view is built.
     */
    private boolean setupReading = true;

    /**
     * Set true by startNetLoad and startNetLoadTagId, and set false on every completion or error
     * path of the two lookup tasks.
     */
    private Boolean loadingNet = false;

    /**
     * Debounce flag for displayScan: cleared when a scan is shown and set again by allowNextRead
     * one second later.
     */
    private Boolean readFlag = true;

    /**
     * Dedicated to allowNextRead so the one-second debounce is timed on its own queue.
     */
    private Handler h1 = new Handler();

    /**
     * Kept apart from the other handlers so btnReadTag can cancel every pending resetScreen with
     * removeCallbacksAndMessages(null) without dropping scan or status work.
     */
    private Handler resetHandler = new Handler();

    /**
     * Created in onCreateView, not here, so repeatSync and onPause must not run before the view
     * exists.
     */
    private Handler repeatsync;

    /**
     * The process-wide default EventBus; onResume registers this fragment and onPause unregisters
     * it.
     */
    private EventBus bus = EventBus.getDefault();

    /* Repeats the sync routine every 4 seconds unless a sync is already running, so sync routines do not overlap */
    private Runnable repeatSync = new Runnable() {
        @Override
        public void run() {
            // Reads the flag that Options keeps, so a sync started from elsewhere in the activity
            // also suppresses this request.
            if (!((Options) getActivity()).registrationSyncRunning) {
                Bundle settingsBundle = new Bundle();
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                settingsBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
                settingsBundle.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
                settingsBundle.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
                ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", settingsBundle);
            }
            // Reschedules itself unconditionally, so the loop keeps running until onPause removes
            // the callback.
            repeatsync.postDelayed(repeatSync, 4000);
        }
    };

    /**
     * Shows the tag in mTagId and starts the registrant lookup chain: Tags provider to userId,
     * then startDBLoad, then onLoadFinished, and on to the network tasks if needed.
     */
    private Runnable displayScan = new Runnable() {
        @Override
        public void run() {

            // Copied once so the checks below all see the same value even if showScan changes
            // mTagId again.
            String idTag = mTagId;

            // Runs the body at most once per second; calls that arrive while readFlag is false are
            // dropped, not queued.
            if (readFlag) {
                readFlag = false;
                // workingTagId and the tag text update even for a repeat tag, but only a new tag
                // triggers a lookup.
                if (!idTag.equals("") && !idTag.equals(null)) {
                    txtTagId.setText(TagBean.displayFormatTag(idTag));
                    workingTagId = idTag;
                    if (!idTag.equals(lastTagId)) { // only when it doesn't equal the last tag scanned
                        try {
                            if (!idTag.equalsIgnoreCase("")) {
                                String[] projection = new String[]{"userId"};
                                String[] selectionArgs = new String[]{
                                        idTag
                                };
                                // LIKE with no wildcard characters in the argument matches the
                                // whole tagId, so this works as an equality lookup on the Tags
                                // table.
                                Cursor mCursor = getActivity().getContentResolver().query(RegistrantsProvider.Tags.CONTENT_URI,
                                        projection, "tagId LIKE ?", selectionArgs, null);
                                if (mCursor != null) {
                                    // When no row matches, userId keeps the -1 that showScan set,
                                    // and that value is what startDBLoad receives.
                                    if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                                        userId = mCursor.getInt(mCursor.getColumnIndex("userId"));
                                    }
                                    mCursor.close();
                                }

                                // Restarts loader 0, so a new scan replaces any lookup still
                                // pending for the previous tag.
                                startDBLoad(userId);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Recorded only after a lookup has been started, so a repeat of this tag
                        // is skipped until lastTagId is cleared.
                        lastTagId = idTag;

                    }
                }
                // Scheduled whenever the body ran, whether or not the tag was new, which opens the
                // next one-second window.
                h1.postDelayed(allowNextRead, 1000);
            }

        }
    };

    /**
     * Reopens displayScan one second after a scan was shown.
     */
    private Runnable allowNextRead = new Runnable() {
        @Override
        public void run() {
            readFlag = true;
        }
    };

    /**
     * btnNew is enabled only while loadMsg is empty, so a pending load message blocks the New
     * action.
     */
    private Runnable showLoadingMessage = new Runnable() {
        @Override
        public void run() {
            if (loadMsg.equalsIgnoreCase("")) {
                btnNew.setEnabled(true);
            } else {
                btnNew.setEnabled(false);
            }
            tvShowMsg.setText(loadMsg);
        }
    };

    /**
     * Handles one reader report: refreshes the RSSI of a known tag, or validates an unknown one
     * and adds it to tags if accepted.
     */
    private Runnable processScan = new Runnable() {
        @Override
        public void run() {

            // scanId and rssi are set just before this runs, so each run sees the values of its
            // own showScan call.
            String idTag = scanId;

            // look if tag is already there
            boolean exists = false;

            // Matching is exact on the EPC string; the first match gets the new RSSI and the
            // search stops.
            for (final TagReadBean tr : tags) {
                if (tr.getEpc().equals(idTag)) {
                    exists = true;
                    tr.setRssi(rssi);
                    break;
                }
            }

            // Tags in tagsNotToWrite also count as known, but only while allowTagFix is set, which
            // the write-failure path in onFailureReceived turns on.
            if (allowTagFix && tagsNotToWrite.size() > 0) {
                for (final TagReadBean tr : tagsNotToWrite) {
                    if (tr.getEpc().equals(idTag)) {
                        tr.setRssi(rssi);
                        exists = true;
                        break;
                    }
                }
            }

            if (!exists) {
                // validate tag to see if it's a fenbetra tag
                // if validated then add tag to the list; else ignore it
                TagReadBean t = new TagReadBean();
                try {

                    TagValuesBean tv = new TagValuesBean();
                    tv.setTagId(idTag);
                    // The one_time_tag preference (default 0), the Options scoringDevice and the
                    // selected event id all feed validateTag, so the same EPC can be accepted or
                    // rejected depending on them.
                    tv = Utility.validateTag(tv.getTagId(), ((Options) getActivity()).scoringDevice,
                            ((Options) getActivity()).selectedEvent.getEventId(),
                            Utility.getIntPreference(getActivity(), "one_time_tag", 0));
                    if (tv.getIsFenbeTraTag()) {
                        Log.d("addingTag", "Add tag to list:" + tv.getTagId());
                        t.setEpc(tv.getTagId());
                        t.setRiderNumber(tv.getParticipantId());
                        // The year label is "Event Tag" for one-time tags; otherwise it is "20"
                        // plus the two-digit year from the tag, so year 17 becomes "2017".
                        if (tv.isOneTimeTag()) {
                            t.setYearWritten("Event Tag");
                        } else {
                            t.setYearWritten("20" + tv.getYear());
                        }
                        t.setRssi(rssi);
                        t.setIsFenbeTra(true);
                        // A tag the validator accepts but whose participant text is "Invalid Tag"
                        // is never added, so it is validated again on each report.
                        if (!t.getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
                            tags.add(t);
                        }

                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                // Every listed tag calls showScan, which overwrites mTagId and queues displayScan
                // each time. All of these calls finish before the first queued displayScan runs,
                // so that run shows the last tag in the list and readFlag drops the rest.
                for (TagReadBean tr : tags) {
                    if (tr != null) {
                        showScan(tr.getEpc(), tr.riderNumber, tr.isFenbeTra);
                    }
                }
            }

        }
    };

    /**
     * Returns the reader state to idle, forgets all read tags and vibrates for 500 ms.
     */
    private Runnable startOver = new Runnable() {
        @Override
        public void run() {
            readerStatus = 0;
            tags.clear();
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    };

    private Runnable showBattery = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable resetToRead = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable displayMessage = new Runnable() {
        public void run() {
            ((Options) getActivity()).displayMessage(msg);
        }
    };

    /**
     * Starts a fresh inventory when the reader is open, or tries to power it on when it is not.
     */
    private Runnable startReadProcess = new Runnable() {
        @Override
        public void run() {
            // Cleared on both branches, so allowTagFix no longer finds any earlier entries.
            tagsNotToWrite.clear();
            if (RcpApi2.getInstance().isOpen()) {
                tags.clear();
                readCount = 0;
                readerStatus = 1;
                // Setting readerStatus to 1 before the call means onTagWithRssiReceived starts
                // counting the reports this inventory produces.
                RcpApi2.getInstance().startReadTagsWithRssi(0, 0, 10);
            } else {
                ((Options) getActivity()).displayMessage("The Arete Pop is not on or plugged in yet. Trying to turn on...");
                // turnOnArete starts reading only when startReading is set, so on this path the
                // user has to press Read again once the reader is open.
                turnOnArete();
            }
        }
    };

    /**
     * Shows statusMsg through Options; saveRegistrant sets that field before posting this
     * runnable.
     */
    private Runnable showStatus = new Runnable() {


        @Override
        public void run() {

            ((Options) getActivity()).displayMessage(statusMsg);


        }
    };

    /**
     * Builds the registrant query for the userId that startDBLoad put in the bundle; the result
     * arrives in onLoadFinished. LIKE without wildcards compares the whole userId.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        userId = args.getInt("userId");
        String[] selectionArgs = new String[]{String.valueOf(userId)};
        return new CursorLoader(
                getActivity(),
                RegistrantsProvider.Entities.CONTENT_URI,
                null,
                "registrants.userId LIKE ?",
                selectionArgs, null);
    }

    /**
     * Sets loadingNet and starts the by-number lookup; the argument is sent as registrantNumber
     * even when onLoadFinished passes a tag id.
     */
    private void startNetLoad(String rNumber) {
        loadingNet = true;
        getRegistrantInfo _registrant = new getRegistrantInfo();
        _registrant.execute(rNumber);
    }

    /**
     * Sets loadingNet and starts the by-tag user lookup, reached only from the fallbacks in
     * getRegistrantInfo.
     */
    private void startNetLoadTagId(String tagId) {
        loadingNet = true;
        GetRegistrantByTagId _tagRegistrant = new GetRegistrantByTagId();
        _tagRegistrant.execute(tagId);
    }

    /**
     * Looks up a registration by number through the get-registrant-by-number call. The raw
     * response text is handed to onPostExecute, or null when offline, on a null response or on an
     * exception.
     */
    private class getRegistrantInfo extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                //check if connected to the internet
                if ((new MyNetwork(getActivity())).isConnected()) {

                    LLConnection con = new LLConnection(getActivity());
                    RestClient client = new RestClient(con.getBaseUrl());

                    // The first and only parameter, passed in by startNetLoad.
                    String _rNumber = (String) params[0];

                    // get the required data to submit through the api
                    Request request = new Request("get-registrant-by-number");
                    // Every call in this fragment sends the same credentials: postTime, hash, the
                    // stored user_token and deviceId, the selected event id, and systemId 3.
                    request.addParam("postTime", con.getPublicKey());
                    request.addParam("hash", con.getApiHash());
                    request.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                    request.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    request.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                    request.addParam("registrantNumber", _rNumber);
                    request.addParam("systemId", "3");
                    // A GET request; any exception here ends in the catch block and the task
                    // returns null.
                    Response response = client.get(request);

                    if (response != null) {
                        return response.getResponse();

                    } else {
                        return null;
                    }

                }

                // Reached only when MyNetwork reports no connection, and onPostExecute treats it
                // like an empty response.
                return null;
            } catch (Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        btnNew.setEnabled(true);
                        ((Options) getActivity()).displayMessage("Problem processing Tag!");
                    }
                });
                loadingNet = false;
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread. On a valid response with data it fills rb and the screen; with
         * no data, or no response, a non-1 device falls back to the tag lookup.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Both null and an empty body count as no response.
            if (result != null && !result.equals("")) {
                try {
                    JSONObject obj = new JSONObject(result);

                    LoginDataBean loginResponse = new LoginDataBean();
                    loginResponse.setErrorMessage(obj.getString("errorMessage"));
                    loginResponse.setIsError(obj.getString("isError"));
                    JSONObject loginDet = obj.getJSONObject("loginDetails");

                    loginResponse.setDeviceId(loginDet.getString("deviceId"));
                    loginResponse.setId(loginDet.getString("id"));
                    loginResponse.setToken(loginDet.getString("token"));
                    loginResponse.setUserId(loginDet.getString("userId"));

                    // Any isError value other than "false", or a missing or empty token, counts as
                    // an API error even if data is present.
                    if (!loginResponse.getIsError().equalsIgnoreCase("false") || loginResponse.getToken() == null || loginResponse.getToken().isEmpty()) {

                        ((Options) getActivity()).displayMessage("API Error!");
                        btnNew.setEnabled(true);

                        loadingNet = false;

                    } else {
                        loadingNet = false;

                        // update registrant information
                        if (!obj.isNull("data")) {
                            JSONObject data = obj.getJSONObject("data");
                            JSONObject registrant = data.getJSONObject("registration");
                            JSONObject user = data.getJSONObject("user");

                            // populate registrant fields
                            rClass = registrant.getString("className");
                            rNumber = registrant.getString("number");
                            // The display name is first and last name joined by one space, for
                            // example "Ann" and "Lee" become "Ann Lee".
                            rName = user.getString("firstName") + " " + user.getString("lastName");

                            // rb takes both JSON objects, so a later btnEdit save sends this
                            // registration.
                            rb.setObj(registrant);
                            rb.setUserObj(user);
                            showRegistrant(rName, rClass, rNumber, "");
                            associateButtonColor(rb);
                            btnNew.setEnabled(true);
                        } else if (scoringDevice != 1) {
                            startNetLoadTagId(mTagId);
                        } else {
                            btnNew.setEnabled(true);
                        }
                    }
                } catch (Exception e) {
                    btnNew.setEnabled(true);
                    loadingNet = false;
                    e.printStackTrace();
                }
            } else {
                // A null or empty response follows the same device rule as the empty-data case
                // above.
                if (scoringDevice != 1) {
                    startNetLoadTagId(mTagId);
                } else {
                    btnNew.setEnabled(true);
                    loadingNet = false;
                }
            }
        }
    }

    /**
     * Looks up the user who owns a tag through get-user-by-tagid, for a tag that has no
     * registration in this event.
     */
    private class GetRegistrantByTagId extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                //check if connected to the internet
                if ((new MyNetwork(getActivity())).isConnected()) {

                    LLConnection con = new LLConnection(getActivity());
                    RestClient client = new RestClient(con.getBaseUrl());
                    String _tagId = (String) params[0];
                    // get the required data to submit through the api
                    Request request = new Request("get-user-by-tagid");
                    request.addParam("postTime", con.getPublicKey());
                    request.addParam("hash", con.getApiHash());
                    request.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                    request.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    request.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                    request.addParam("tagId", _tagId);
                    request.addParam("systemId", "3");
                    Response response = client.get(request);

                    if (response != null) {
                        return response.getResponse();

                    } else {
                        return null;
                    }

                }

                return null;
            } catch (Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Options) getActivity()).displayMessage("Problem processing Tag!");
                        btnNew.setEnabled(true);
                    }
                });
                loadingNet = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Unlike getRegistrantInfo, this accepts an empty string, which then fails JSON
            // parsing and ends in the catch block.
            if (result != null) {
                try {
                    JSONObject obj = new JSONObject(result);

                    LoginDataBean loginResponse = new LoginDataBean();
                    loginResponse.setErrorMessage(obj.getString("errorMessage"));
                    loginResponse.setIsError(obj.getString("isError"));

                    // loginDetails is optional here, and success depends only on isError being
                    // "false", not on a token.
                    if (!obj.isNull("loginDetails")) {
                        JSONObject loginDet = obj.getJSONObject("loginDetails");
                        loginResponse.setDeviceId(loginDet.getString("deviceId"));
                        loginResponse.setId(loginDet.getString("id"));
                        loginResponse.setToken(loginDet.getString("token"));
                        loginResponse.setUserId(loginDet.getString("userId"));
                    }

                    // On an API error the screen keeps whatever was already shown; no
                    // showRegistrant call is made.
                    if (!loginResponse.getIsError().equalsIgnoreCase("false")) {
                        ((Options) getActivity()).displayMessage("Api error!");
                        loadingNet = false;

                    } else {
                        loadingNet = false;

                        // update registrant information

                        if (!obj.isNull("data")) {
                            JSONObject data = obj.getJSONObject("data");
                            JSONObject user = data.getJSONObject("user");

                            // The membership line is built only when the selected event requires a
                            // valid membership; otherwise organizationName keeps its earlier
                            // value.
                            if (((Options) getActivity()).selectedEvent.getValidMembershipReq() == 1) {
                                organizationName = user.getString("organizationName");
                                if (organizationName.isEmpty() || organizationName == null) {
                                    organizationName = "Not a member";
                                } else {
                                    // The line joins organization, number and expiry, for example
                                    // "Club #: 12 Exp: value".
                                    organizationName = organizationName + " #: " + user.getString("membershipNumber") + " Exp: " +
                                            user.getString("membershipExpiry");
                                }
                            }
                            rName = user.getString("firstName") + " " + user.getString("lastName");

                            // The user is handed to Options as selectedFindUser, so the next
                            // screen can use it.
                            UserBean userBean = new UserBean();
                            userBean.setObj(user);
                            ((Options) getActivity()).selectedFindUser = userBean;

                            showRegistrant(rName, "", "", organizationName);
                        } else {
                            // Blank values turn btnNew red and enabled and disable btnEdit, so the
                            // user can still go on to register.
                            showRegistrant("", "", "", ""); // information not retrieved
                        }
                    }
                } catch (Exception e) {
                    loadingNet = false;
                    e.printStackTrace();
                }
            } else {
                showRegistrant("", "", "", ""); // information not retrieved
                loadingNet = false;
            }
        }
    }

    /**
     * Passes userId in the loader bundle because onCreateLoader reads it from there, not from the
     * field.
     */
    private void startDBLoad(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        // restartLoader, not initLoader, so each scan runs a new query even when loader 0 already
        // exists.
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Takes the first row when the registrant exists locally; otherwise it reports "Processing
     * Tag" and starts the network lookup.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is used; later rows for the same userId are ignored.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            // registrant exists - show info
            String name = cursor.getString(cursor.getColumnIndex("firstName")) + " "
                    + cursor.getString(cursor
                    .getColumnIndex("lastName"));
            String className = cursor.getString(cursor
                    .getColumnIndex("className"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            // rb reads its fields from this cursor, which lets associateButtonColor check the tag
            // id it holds.
            rb.setCursor(cursor);
            showRegistrant(name, className, number, "");
            associateButtonColor(rb);
            btnNew.setEnabled(true);
        } else {
            ((Options) getActivity()).displayMessage("Processing Tag");

            // Device 1 looks up by the number read from the tag; any other device sends the tag id as the
            // number, and getRegistrantInfo then falls back to the tag lookup.
            if (scoringDevice == 1) {
                startNetLoad(temNumber);
            } else {
                startNetLoad(mTagId);
            }

        }
    }

    /**
     * Colours btnEdit blue when rb already holds a tag id and red when it does not; a literal
     * "null" string or an empty id both count as no tag.
     */
    private void associateButtonColor(RegistrantsBean rb) {
        try {
            if (rb != null) {
                if (rb.getTagId() != null &&
                        !rb.getTagId().equals(null) &&
                        !rb.getTagId().equals("null") &&
                        !rb.getTagId().equalsIgnoreCase("")) {
                    btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_blue_button));
                } else {
                    btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_red_button_style));
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * btnNew opens a registration or registrant screen for the shown tag; btnEdit saves the shown
     * tag onto rb on the server.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNew:
                // Cleared so the same tag is looked up again when the user comes back to this
                // screen.
                lastTagId = "";
                rClass = txtClass.getText().toString();
                mTagId = workingTagId;
                rName = txtName.getText().toString();
                rNumber = txtNumber.getText().toString();

                if (!mTagId.equalsIgnoreCase("")) {
                    // Since mTagId is known to be non-empty here, the registration screen opens
                    // when a class or number is shown or the name is empty. Only a name with no
                    // class or number (a user found by tag id with no registration) opens the
                    // registrant screen.
                    if (mTagId.equalsIgnoreCase("") || !rClass.equalsIgnoreCase("") ||
                            !rNumber.equalsIgnoreCase("") ||
                            rName.equalsIgnoreCase("")) {
                        isVerifyUser = false;
                        ((Options) getActivity()).switchToRegistrationFromVerifyScreen(mTagId);
                    } else {
                        // The registrant screen receives no bean; the tag id and isVerifyUser
                        // carry the context instead.
                        isVerifyUser = true;
                        ((Options) getActivity()).switchToRegistrantScreen(null, "verifyTags", mTagId);
                    }
                }
                break;
            // Associates the shown tag with the loaded registrant; it needs a tag, a class and a
            // number on screen.
            case R.id.btnEdit:
                mTagId = workingTagId;
                if (!mTagId.equalsIgnoreCase("")) {
                    // validate that fields are not empty
                    if (!validation()) {
                        // save registrant
                        try {
                            // When offline nothing is saved and no message is shown.
                            if ((new MyNetwork(getActivity())).isConnected()) {
                                // rb is changed before the request is sent, so it keeps the new
                                // tag even if the save fails.
                                rb.setTagId(mTagId);
                                saveRegistrant sr = new saveRegistrant();
                                sr.execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((Options) getActivity()).displayMessage("Associating didn't work, try again");
                    }
                }
                break;
        }

    }

    /**
     * Returns true when there is an error, so callers proceed on false; it also refreshes rClass,
     * mTagId, rName and rNumber from the screen.
     */
    private boolean validation() {
        boolean hasError = false;

        rClass = txtClass.getText().toString();
        mTagId = workingTagId;
        rName = txtName.getText().toString();
        rNumber = txtNumber.getText().toString();

        // A literal "null" string and an empty string are both treated as missing.
        if (mTagId.equals("null") || mTagId.equals(null) || mTagId.equalsIgnoreCase(""))
            hasError = true;
        if (rClass.equals("null") || rClass.equals(null) || rClass.equalsIgnoreCase(""))
            hasError = true;
        if (rNumber.equals("null") || rNumber.equals(null) || rNumber.equalsIgnoreCase(""))
            hasError = true;

        // Name is refreshed but not checked, so a registrant with a blank name still passes.
        return hasError;
    }

    /**
     * Fills the four text views and sets button state from class and number, then schedules a
     * clear of the whole display 4.6 s later.
     */
    public void showRegistrant(String _name, String _class, String _number, String _member) {
        txtName.setText(_name);
        txtClass.setText(_class);
        txtNumber.setText(_number);
        txtMember.setText(_member);

        // Missing class or number turns btnNew red and enabled as a cue to register; when both are
        // present it keeps its current enabled state.
        if (_class.equalsIgnoreCase("") ||
                _number.equalsIgnoreCase("")) {
            btnNew.setBackground(getResources().getDrawable(R.drawable.flat_red_button_style));
            btnNew.setEnabled(true);
        } else {
            btnNew.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
        }

        // btnEdit needs both class and number, since associating requires an existing
        // registration.
        if (_class.equalsIgnoreCase("") ||
                _number.equalsIgnoreCase("")) {
            btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
            btnEdit.setEnabled(false);
        } else {
            btnEdit.setEnabled(true);
        }

        // Every call, including the blank one in onResume, queues a clear; btnReadTag cancels
        // pending clears before a new read.
        resetScreen(4600);

    }

    /**
     * Queues displayScan for a tag; temNumber keeps the participant text from validation, and
     * startLoad (the tag's isFenbeTra flag) decides whether anything is queued.
     */
    public void showScan(String _mTagId, String _temNumber, Boolean startLoad) {

        temNumber = _temNumber;
        mTagId = _mTagId;
        if (startLoad) {
            // Reset so that a tag missing from the Tags provider passes -1, not the previous
            // user's id, to startDBLoad.
            userId = -1;
            handler.post(displayScan);
        }
    }

    /**
     * Entry point from the reader callback thread: stores the report and lets processScan handle
     * it on handler's thread.
     */
    public void showScan(final String _scanId, final int _rssi) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scanId = _scanId;
                rssi = _rssi;
                processScan.run();
            }
        });
    }

    /**
     * Posts through handler2 so a message can come from a reader callback without touching views
     * on that thread.
     */
    public void showMsg(String _msg) {
        msg = _msg;
        handler2.post(displayMessage);
    }

    /**
     * Returns true when close() did not throw; readerStatus is reset by the toggle listener, not
     * here.
     */
    public boolean turnOffArete() {

        boolean offStarted = false;
        try {
            RcpApi2.getInstance().close();
            offStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return offStarted;
    }

    /**
     * Asks for the audio permissions, turns the music stream up to maximum, opens the reader and
     * sets its power. It returns true only when none of these steps threw.
     */
    public boolean turnOnArete() {
        boolean onStarted = false;

        // requestPermissions only shows the prompt and returns at once, so the steps below run
        // before the user answers.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(getActivity(), permissions, 3);
        }

        if (ActivityCompat
                .checkSelfPermission(getActivity(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager
                .PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            String[] permissions = new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS};
            ActivityCompat.requestPermissions(getActivity(), permissions, 2);
        }


        // The reader is driven through the audio jack, so the stream is raised to its maximum and
        // the volume UI is shown when it is not already there.
        try {
            // set volume to max
            if (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) !=
                    mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                // Set volume to max
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
            }

            // Opens the reader; it must already be the listener set in onResume so its replies
            // reach this fragment.
            RcpApi2.getInstance().open();

            // Power level comes from the aretePopPower preference, 10 when the preference is
            // unset.
            int outputPower = Utility.getIntPreference(getActivity(), "aretePopPower", 10);
            RcpApi2.getInstance().setOutputPowerLevel(outputPower);
            // If just started then start reading when this function is called
            if (startReading) {
                // One-shot: cleared before posting, and the 500 ms delay gives the reader time to
                // open before the inventory starts.
                startReading = false;
                handler.postDelayed(startReadProcess, 500);
            }

            // Not reached if open or setOutputPowerLevel throws, so the caller sees false.
            onStarted = true;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return onStarted;
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static verifyTagsArete newInstance(String sectionNumber) {
        // Stores the section string in the arguments, where onAttach reads it.
        verifyTagsArete fragment = new verifyTagsArete();
        Bundle args = new Bundle();

        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stops reading, unregisters the sync receiver, stops the repeat sync and leaves the event
     * bus, undoing onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options) getActivity()).startReading = false;

        // setChecked(false) fires the toggle listener when the toggle was on, which closes the
        // reader and sets readerStatus to 0.
        if (RcpApi2.getInstance().isOpen()) {
            RcpApi2.getInstance().stopReadTags();
            aretePower.setChecked(false);
            if (RcpApi2.getInstance().isOpen()) {
                turnOffArete();
                readerStatus = 0;
            }
        }

        try {
            // Both calls share one try, so if removing the callback threw, the receiver would stay
            // registered.
            repeatsync.removeCallbacks(repeatSync);
            getActivity().unregisterReceiver(((Options) getActivity()).myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bus.unregister(this);

    }

    /**
     * Takes over a registrant just written by another screen, powers the reader when a wired
     * headset is present, registers for events and sync, and starts a blank display.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Options hands the written registrant over once and then clears its own copy and flag, so
        // a later resume does not handle it again.
        if (((Options) getActivity()).regWrite) {

            if (((Options) getActivity()).tagWrittenRegistrant != null) {
                // startReading makes turnOnArete below start an inventory 500 ms after the reader
                // opens.
                rb = ((Options) getActivity()).tagWrittenRegistrant;
                ((Options) getActivity()).tagWrittenRegistrant = null;
                regWrite = true;
                ((Options) getActivity()).regWrite = false; // reset to false
                startReading = true;
            }
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // Registered before turnOnArete so the reader's replies reach this fragment from the
        // start.
        RcpApi2.getInstance().setOnRcpEventListener(this);

        // Check if headset is on
        if (mAudioManager.isWiredHeadsetOn()) {
            // Checking the toggle also fires its listener, which calls turnOnArete a second time
            // and sets readerStatus to 0.
            turnOnArete();
            aretePower.setChecked(true);
        } else {
            ((Options) getActivity()).displayMessage("Please connect an Arete Pop.");
        }

        // Locks the orientation when Options reports rotation on, so a turn does not rebuild the
        // fragment during a read.
        if (((Options) getActivity()).checkIfRotationOn()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // register bus
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }

        // register the sync broadcast
        IntentFilter filter = new IntentFilter("com.fenbetra.registrantsync");
        // The receiver belongs to Options, and onPause unregisters it.
        getActivity().registerReceiver(((Options) getActivity()).myReceiver, filter);

        // When the sync_registrants preference is false the fragment requests a sync now and
        // starts the 4-second repeat loop; when it is true neither happens here.
        if (!Utility.getBooleanPreference(getActivity(), "sync_registrants", false)) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
            settingsBundle.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
            settingsBundle.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
            ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", settingsBundle);

            // start repeat sync
            repeatsync.postDelayed(repeatSync, 4000);
        }

        ((Options) getActivity()).startReading = true;

        // Runs once per view; for scoringDevice 4 in Options it posts a
        // MessageToDeviceServiceEvent with value 8 on the bus.
        if (setupReading) {
            // setup device
            if (((Options) getActivity()).scoringDevice == 4) {
                bus.post(new MessageToDeviceServiceEvent(8));

            }

            setupReading = false;
        }

        // Shows a blank screen and, through showRegistrant, queues a reset 4.6 s later.
        showRegistrant("", "", "", "");

    }

    /**
     * Reads the platform-default bytes as one positive big-endian number and prints it in
     * lowercase hex, so "AB" gives "4142"; leading zero bytes disappear because the number drops
     * them.
     */
    public String toHex(String arg) {
        return String.format("%x", new BigInteger(1, arg.getBytes()));
    }

    public View rootView;
    /**
     * Set in onAttach from getActivity and used by the sync requests for preferences.
     */
    public Context context;

    /**
     * Inflates the layout, binds views and listeners, creates the tag lists and the sync handler,
     * and sets the toggle and edit button from the headset and device settings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.verify_tags_arete_fragment,
                container, false);

        fragTitle = (TextView) rootView.findViewById(R.id.txtMainTitle);
        Typeface robotoThin = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Thin.ttf");
        fragTitle.setTypeface(robotoThin);

        txtNumber = (TextView) rootView.findViewById(R.id.txtNumber11);
        tvShowMsg = (TextView) rootView.findViewById(R.id.tvShowMsg1);
        txtTagId = (TextView) rootView.findViewById(R.id.txtTagId);
        txtMember = (TextView) rootView.findViewById(R.id.txtMember);
        txtName = (TextView) rootView.findViewById(R.id.txtName11);
        txtClass = (TextView) rootView.findViewById(R.id.txtClass11);
        btnEdit = (Button) rootView.findViewById(R.id.btnEdit);
        btnNew = (Button) rootView.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        // The lists are created here, so processScan and startReadProcess must not run before the
        // view exists.
        tagsNotToWrite = new ArrayList<TagReadBean>();
        tags = new ArrayList<TagReadBean>();

        // btnEdit is hidden for device 1, so associating is not offered there.
        scoringDevice = Utility.getIntPreference(getActivity(), "selectedDevice", 2);
        if (scoringDevice == 1) {
            btnEdit.setVisibility(View.GONE);
        } else {
            btnEdit.setVisibility(View.VISIBLE);
        }

        txtNumber.setText("");
        txtTagId.setText("");
        workingTagId = "";
        txtName.setText("");
        txtClass.setText("");

        // Sync variables
        txtSyncStatus = (TextView) rootView.findViewById(R.id.txtSyncStatus);
        rlSyncStatus = (RelativeLayout) rootView.findViewById(R.id.rlSyncStatus);
        rlSyncStatus.setVisibility(View.GONE);
        // A new Handler per view; onPause removes repeatSync from it.
        repeatsync = new Handler();

        // Makes the device setup in onResume run again for this new view.
        setupReading = true;

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        aretePower = (ToggleButton) rootView.findViewById(R.id.aretePower);
        aretePower.setTypeface(robotoThin);
        // Checked turns the reader on and resets readerStatus to 0; unchecked closes it and sets
        // readerStatus to 0.
        aretePower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // turn on Arete
                    turnOnArete();
                    // resetButtons runs after turnOnArete, so a start posted there still finds
                    // readerStatus at 0 until the delayed startReadProcess sets 1.
                    resetButtons();
                } else {
                    // turn off Arete
                    turnOffArete();
                    readerStatus = 0;
                }
            }
        });

        // set the state of the button
        if (mAudioManager.isWiredHeadsetOn()) {
            // The toggle accepts taps only when a wired headset was present when the view was
            // built; onResume does not update this.
            aretePower.setClickable(true);
        } else {
            aretePower.setClickable(false);
        }

        btnReadTag = (Button) rootView.findViewById(R.id.btnReadTag);
        btnReadTag.setTypeface(robotoThin);
        btnReadTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    resetHandler.removeCallbacksAndMessages(null); // stop any reset from turning things off
                    // Clears the display 100 ms after the press, so the old registrant does not
                    // stay next to new reads.
                    resetScreen(100);

                    // close keypad
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getView() != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }

                    // Posted rather than called so it runs on handler's thread in order with scan
                    // work already queued.
                    handler.post(startReadProcess);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;

    }

    private TextView txtSyncStatus;

    /**
     * Records a tag and number for the selected race in RegistrationSyncProvider with posted,
     * scanned and prepost at 0, then asks Options to sync.
     */
    private void registrationSyncData(String registrant, TagReadBean tr) {
        RegistrationSyncBean rb = new RegistrationSyncBean();
        rb.setTagId(tr.getEpc());
        rb.setNumber(registrant);
        rb.setPosted(0);
        rb.setScanned(0);
        rb.setPrepost(0);
        rb.setRaceId(((Options) getActivity()).selectedRace.getRaceId());
        rb.setSyncTime("");

        int rId = ((Options) getActivity()).selectedRace.getRaceId();
        String tId = tr.getEpc();

        // A record is identified by the pair of tagId and raceId.
        Cursor mCursor = getActivity().getContentResolver().query(RegistrationSyncProvider
                        .CONTENT_URI, null,
                "tagId=? AND raceId=?", new String[]{String.valueOf(tId), String.valueOf(rId)}, null);

        if (mCursor != null && mCursor.getCount() > 0) {

            // The same update runs once per matching row, each time writing to every row with that
            // tag and race.
            while (mCursor.moveToNext()) {
                // Updates record to ensure that the post went through
                getActivity().getContentResolver().update(RegistrationSyncProvider.CONTENT_URI,
                        rb.getContentValues(), "tagId=? AND raceId=?",
                        new String[]{String.valueOf(tId), String.valueOf(rId)});
            }
        } else {

            // Inserts only when no row exists for this tag and race, which keeps one record per
            // pair.
            getActivity().getContentResolver().insert(RegistrationSyncProvider.CONTENT_URI,
                    rb.getContentValues());
        }
        if (mCursor != null) mCursor.close();

        edit.setText(""); // reset so entries are blank

        // go to syncprovider to sync to server
        ((Options) getActivity()).callSync();

    }

    /**
     * Only resets readerStatus to 0; the tag lists and counters stay as they are.
     */
    public void resetButtons() {
        readerStatus = 0;
    }

    /**
     * Registers the section with Options, reads the passed userId and number from the arguments,
     * and keeps the activity as context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Options) activity)
                .onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));

        // getInt returns 0 when the userId key is absent, replacing the -1 default.
        passedUserId = getArguments().getInt("userId");
        passedNumber = getArguments().getString("number");

        // keep a reference to the context
        if (getArguments() != null) {
            // context is set only when arguments exist, and the repeat sync and onResume read
            // preferences through it.
            context = getActivity();
            ((Options) activity)
                    .onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));

        }
    }

    /**
     * Success replies from the reader; only states 8 and 11 act, and the other states ignore them.
     */
    @Override
    public void onSuccessReceived(int[] data, int length) {
        switch (readerStatus) {
            // States 3 to 6 take no action on success.
            case 3:
            case 4:
            case 5:
            case 6:
                break;

            // Moves from state 11, set in onTagReceived, to state 3, whose failure path in
            // onFailureReceived resumes reading.
            case 11:
                readerStatus = 3;
                break;

            // State 8 uses the last scanned EPC as the tag being written.
            case 8: // success of selecting tag to write to
                selEpc = scanId;
                // Without use_racetimer it reads the tag memory and moves to state 2, and the
                // reply is handled in onTagMemoryReceived. With it, the memory check is skipped
                // and toBeWritten is taken from the edit field.
                if (!use_racetimer) {
                    readerStatus = 2; // read memory to see if secured
                    byte mem[] = RcpLib.convertStringToByteArray(selEpc);
                    RcpApi2.getInstance().readFromTagMemory(0, mem, 0x00, 0x00, 0x00);
                } else {
                    needToSecure = false;
                    toBeWritten = edit.getText().toString();
                }
                break;
        }

    }

    /**
     * Failure replies from the reader, handled by state.
     */
    @Override
    public void onFailureReceived(int[] data) {
        // Failures during an inventory (state 1) and in state 4 are ignored.
        switch (readerStatus) {
            case 4:
            case 1:
                break;

            // A failed memory read in state 2 stops reading and goes on as if the tag needs no
            // securing.
            case 2:
                RcpApi2.getInstance().stopReadTags();
                needToSecure = false;
                toBeWritten = edit.getText().toString();
                break;

            // State 7 restarts plain tag reading and stays in state 7.
            case 7:
                RcpApi2.getInstance().startReadTags(0, 0, 0);
                readerStatus = 7;
                break;

            case 5:
                // Checked before increment: starting at 1, the first five failures raise the
                // counter to 6 and the sixth failure shows the message and sets state 0.
                if (isWritingPassCnt > 5) {
                    showMsg("Tag writing failed 5 times. Please replace tag.");
                    readerStatus = 0;
                }
                isWritingPassCnt++;
                break;
            case 6:
                if (isLockingPassCnt > 5) {
                    showMsg("Tag writing failed 5 times. Please replace tag.");
                    readerStatus = 0;
                }
                isLockingPassCnt++;
                break;
            // Turns on allowTagFix so the next processScan treats entries in tagsNotToWrite as
            // known, then starts a fresh inventory.
            case 3: // write failed, resume ready to read mode
                showMsg(
                        "The write failed. Now reading tags again, then choose the tag that had failed even if it is now showing invalid.");
                allowTagFix = true;
                readerStatus = 0;
                handler.post(startReadProcess);
                break;
            // Any other state, idle included, restarts the inventory with a message unless
            // hadWritten is set.
            default:
                if (!hadWritten) {
                    showMsg("There was a failure. Please try again.");
                    handler.post(startReadProcess);
                }
                break;
        }
    }

    @Override
    public void onQueryParamReceived(int[] data) {

    }

    @Override
    public void onFhLbtReceived(int[] data) {

    }

    @Override
    public void onSelectParamReceived(int[] data) {

    }

    /**
     * Tag memory reply; only state 2 acts on it.
     */
    @Override
    public void onTagMemoryReceived(int[] data) {
        // EpcConverter turns the reply words into a string, which is compared against the fixed
        // values below.
        String str = EpcConverter.toString(0, data);
        switch (readerStatus) {
            // Stops reading before deciding, so no further reports arrive while toBeWritten is
            // being taken.
            case 2: // check to see if memory secured
                RcpApi2.getInstance().stopReadTags();

                // One fixed value sets needToSecure with an empty tmpPassword, another clears
                // needToSecure, and any other value sets it and keeps a prefix.
                if (str.equals("0000000000000000")) {
                    needToSecure = true;
                    tmpPassword = "";
                } else if (str.equals("8989898989898989")) {
                    needToSecure = false;
                } else {
                    needToSecure = true; // change the password
                    // Keeps the first eight characters; a reply shorter than eight would throw
                    // here.
                    tmpPassword = str.substring(0, 8);
                }
                toBeWritten = edit.getText().toString();
                break;

            case 7:
                break;
            default:
                break;
        }
    }

    @Override
    public void onTagMemoryLongReceived(int[] data) {

    }

    @Override
    public void onTagWithTidReceived(int[] epc, int[] tid) {

    }

    /**
     * Reply for a tag read without RSSI; only state 10 acts on it.
     */
    @Override
    public void onTagReceived(int[] data) {
        EpcConverter.toString(0, data).substring(4);
        switch (readerStatus) {
            // The first report in state 10 stops reading and moves to state 11, which the next
            // success reply turns into state 3.
            case 10:
                RcpApi2.getInstance().stopReadTags();
                readerStatus = 11;
                break;

            default:
                break;
        }
    }

    /**
     * Inventory report with signal strength; only state 1 passes it on, and other states drop it.
     */
    @Override
    public void onTagWithRssiReceived(int[] data, int strength) {
        // The first four characters of the converted string are dropped, and the remainder is used
        // as the EPC.
        String str = EpcConverter.toString(0, data);
        // only include items from the 4th character forward
        String epc = str.substring(4);
        switch (readerStatus) {
            case 1:
                readCount++;
                // After 20 reports the 21st stops the inventory, and later reports are not passed
                // to showScan; readerStatus stays 1 until something else changes it.
                if (readCount > 20) {
                    readerStatus = 1;
                    handler.post(resetToRead);
                    RcpApi2.getInstance().stopReadTags();
                } else {
                    showScan(epc, strength);
                }
                break;

            default:
                break; // don't do anything with tags until reading again
        }
    }

    @Override
    public void onSessionReceived(int session) {

    }

    @Override
    public void onResetReceived() {

    }

    /**
     * Converts the raw battery reading to a percentage in steps of 25 and queues showBattery; a
     * reply with fewer than three values is ignored.
     */
    @Override
    public void onBatteryStateReceived(int[] data) {
        if (data.length < 3) {
            return;
        }

        int level = data[0] & 0xFF;
        int empty = data[1] & 0xFF;
        int full = data[2] & 0xFF;
        // Equal empty and full readings would divide by zero, so full is moved one above empty.
        if (empty == full) {
            full = empty + 1;
        }

        // For example, level 150, empty 100 and full 200 give 50 * 100 / 100 + 12 = 62. The added
        // 12 makes the truncation below land on the nearest multiple of 25.
        battery = (level - empty) * 100 / (full - empty) + 12;

        // round down to a multiple of 25
        battery = battery / 25;
        // Continuing the example, 62 / 25 = 2 and 2 * 25 = 50, so 50% is shown.
        battery = battery * 25;

        // A level outside the empty-to-full range can give a result above 100 or below 0, so it is
        // clamped.
        if (battery > 100) {
            battery = 100;
        } else if (battery < 0) {
            battery = 0;
        }

        batteryText = String.valueOf(battery) + "%";
        handler3.post(showBattery);
    }

    @Override
    public void onTxPowerLevelReceived(int data) {

    }

    @Override
    public void onChannelReceived(int data, int response) {

    }

    @Override
    public void onReaderInfoReceived(int[] data) {

    }

    @Override
    public void onRegionReceived(int data) {

    }

    @Override
    public void onGenericTransportReceived(int data, int[] response) {

    }

    /**
     * Posts rb to save-registrant so the tag set by btnEdit is stored on the server, then starts a
     * registrant sync on success.
     */
    private class saveRegistrant extends AsyncTask<Object, Void, String> {

        private boolean retried = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Status is posted through handler because onPreExecute and the catch block share the
            // showStatus path.
            statusMsg = "Saving Registrant...";
            handler.post(showStatus);

        }

        @Override
        protected String doInBackground(Object... params) {

            try {

                LLConnection con = new LLConnection(getActivity());
                RestClient client = new RestClient(con.getBaseUrl());

                Request request = new Request("save-registrant");
                request.addParam("postTime", con.getPublicKey());
                request.addParam("hash", con.getApiHash());
                request.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                request.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                request.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));

                // The whole registrant is sent as one JSON string, including the tag id that
                // btnEdit set on rb.
                request.addParam("registrant", rb.toJSON().toString());
                request.addParam("systemId", "3");
                // A POST, unlike the two lookups, which use GET.
                Response response = client.post(request);

                if (response != null) {
                    return response.getResponse();

                } else {
                    return null;
                }
            } catch (Exception e) {

                statusMsg = "There was an error saving the registrant.";
                handler.post(showStatus);
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread. It clears lastTagId, then reports the server error, or syncs
         * and confirms on success.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Cleared whatever the result, so the next scan of the same tag is looked up again and
            // shows the saved link.
            lastTagId = "";
            if (result != null) {
                try {

                    JSONObject obj = new JSONObject(result);

                    LoginDataBean loginResponse = new LoginDataBean();
                    loginResponse.setErrorMessage(obj.getString("errorMessage"));
                    loginResponse.setIsError(obj.getString("isError"));
                    JSONObject loginDet = obj.getJSONObject("loginDetails");
                    loginResponse.setDeviceId(loginDet.getString("deviceId"));
                    loginResponse.setId(loginDet.getString("id"));
                    loginResponse.setToken(loginDet.getString("token"));
                    loginResponse.setUserId(loginDet.getString("userId"));

                    // Same success rule as getRegistrantInfo: isError must be "false" and a token
                    // must be present.
                    if (!loginResponse.getIsError().equalsIgnoreCase("false") ||
                            loginResponse.getToken() == null || loginResponse.getToken().isEmpty()) {

                        statusMsg = loginResponse.getErrorMessage();
                        handler.post(showStatus);

                    } else {

                        // The sync pulls the saved registrant back into the local provider.
                        initiateSync(); // initiate the sync server routine
                        ((Options) getActivity()).displayMessage(" Registrant is associated");
                    }

                } catch (Exception e) {
                    // On a parse error a new saveRegistrant is started once with the same rb; a
                    // parse error on that second attempt shows an error instead.
                    if (!retried) {
                        try {
                            saveRegistrant retry = new saveRegistrant();
                            retry.retried = true;
                            retry.execute();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        statusMsg = "There was an error saving the registrant.";
                        handler.post(showStatus);
                    }
                    FirebaseCrash.report(new Exception("Error saving registrant. The error given is: " + e.getMessage() +
                            " and the result given by the api is: " + result));

                    e.printStackTrace();

                }
            } else {

                // A null result means offline, a null response or an exception in doInBackground.
                statusMsg = "Api Error. Try logging out and logging in again. 3";
                FirebaseCrash.report(new Exception("Error saving registrant. Api result from save-registrant or add-registrant was null."));
                handler.post(showStatus);
            }
        }
    }

    /**
     * Turns on automatic sync for the database authority on the Options account and requests an
     * immediate manual sync of the registrants authority.
     */
    private void initiateSync() {
        //initiate the sync

        Account _mAccount;
        _mAccount = ((Options) getActivity()).mAccount;

        ContentResolver.setSyncAutomatically(_mAccount, "com.fenbetra.provider.registrants", true);

        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
        settingsBundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
        settingsBundle.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));
        ContentResolver.requestSync(_mAccount, "com.fenbetra.provider.registrants", settingsBundle);
    }

    /**
     * Entry point for sync progress; stores the state and message and queues the syncStatus
     * runnable on handler, so callers on other threads do not touch views.
     */
    public void syncStatus(int _stat, String _msg) {

        syncStat = _stat;
        syncMsg = _msg;
        handler.post(syncStatus);
    }

    /**
     * Hides the sync bar, posted 4 s after the complete or message states.
     */
    private Runnable closeSyncStatus = new Runnable() {
        @Override
        public void run() {
            rlSyncStatus.setVisibility(View.GONE);
        }
    };

    /**
     * Shows sync progress: 0 opens the bar with a progress text, 1 writes "Sync complete." and
     * hides the bar 4 s later, and 3 opens it with syncMsg and hides it 4 s later.
     */
    private Runnable syncStatus = new Runnable() {
        @Override
        public void run() {

            switch (syncStat) {
                case 0:
                    rlSyncStatus.setVisibility(View.VISIBLE);
                    txtSyncStatus.setText("Sync in progress...");
                    break;
                // State 1 does not make the bar visible, so the completion text is seen only if
                // state 0 or 3 opened it.
                case 1:
                    txtSyncStatus.setText("Sync complete.");
                    handler.postDelayed(closeSyncStatus, 4000);
                    break;
                // Values other than 0, 1 and 3 change nothing.
                case 3:
                    rlSyncStatus.setVisibility(View.VISIBLE);
                    txtSyncStatus.setText(syncMsg);
                    handler.postDelayed(closeSyncStatus, 4000);
                    break;
            }

        }
    };

    /**
     * Queues a full clear of the display after the given delay in milliseconds; btnReadTag cancels
     * queued clears through resetHandler.
     */
    public void resetScreen(long _delay) {
        Log.d("VerifyTags", "resetScreen()");

        // Each call adds a separate clear, so several pending calls each run unless they are
        // cancelled.
        resetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    txtTagId.setText("");
                    workingTagId = "";
                    txtName.setText("");
                    txtClass.setText("");
                    txtNumber.setText("");
                    txtMember.setText("");
                    btnEdit.setEnabled(false);
                    btnNew.setEnabled(false);

                    btnNew.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
                    btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
                    // Cleared together with the fields, so a tag scanned after the reset is looked
                    // up again.
                    lastTagId = "";

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, _delay);
    }

    /**
     * Receives device replies on the main thread while the fragment is registered between onResume
     * and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponseEvent(DeviceResponseEvent event) {

    }
}
