/*
 * Shows who a scanned tag belongs to and lets the operator start a registration or tie the tag to
 * the registrant on screen. A read arrives on the EventBus and goes through showScan to
 * displayScan, which finds the tag's owner in the local Tags table and restarts a registrant
 * CursorLoader. If that finds no row, getRegistrantInfo asks the server, and it falls back to
 * GetRegistrantByTagId when it gets no data or no reply. Reads are gated by readFlag, which
 * reopens 3 seconds after an accepted read, and a shown registrant clears itself after 3 seconds.
 * The lookup stages and the Edit save share lookupTagId, workingTagId, lastTagId and the reused
 * RegistrantsBean rb. onResume registers the bus and receiver and may start a repeating sync
 * request, and onPause undoes both.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.UserBean;
import com.fenbetra.utility.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the loader callback and as the click listener for all three buttons. Loader id 0 is the
 * only loader it starts, and the host activity must be Options, since it is cast to that type
 * throughout.
 */
public class verifyTags extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{

    /**
     * Bundle key for the section number; onAttach hands it to the host's onSectionAttached.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private TextView fragTitle, txtTagId, txtName, txtNumber, txtClass, txtMember, tvShowMsg, txtSyncStatus;
    private Handler handler = new Handler(), repeatsync;
    private Button btnNew, btnEdit, btnRead;
    /**
     * rName, rClass and rNumber hold the last registrant's fields, and mTagId holds the latest
     * read. lastTagId is the last tag looked up; setting it to "" lets the same tag be looked up
     * again. workingTagId is the raw tag on screen that the buttons act on. statusMsg is the text
     * shown by showStatus.
     */
    private String rNumber = "-1", mTagId = "", rClass = "", rName = "", lastRNumber = "", lastTagId = "", syncMsg = "", loadMsg = "", temNumber = "-1", statusMsg = "", organizationName = "", workingTagId = "";
    private View rootView;
    /**
     * userId is the registrant id handed to the loader, where -1 means no local tag row was found.
     * syncStat picks the branch of the syncStatus runnable.
     */
    private int syncStat = -1, scoringDevice = -1, userId = -1;
    /**
     * h1 only schedules allowNextRead, and resetHandler only schedules screen clears. Each can
     * therefore be cancelled on its own without dropping other posted work.
     */
    private Handler h1 = new Handler(), resetHandler = new Handler();
    /**
     * Gate for incoming reads: true means the next displayScan run is accepted.
     */
    private Boolean readFlag = true;
    private EventBus bus = EventBus.getDefault();
    private RelativeLayout rlSyncStatus;
    /**
     * Reset to true on each onCreateView, so the reader message in onResume is sent once per
     * created view.
     */
    private boolean setupReading = true;
    /**
     * One bean reused across lookups. The loader cursor or the network JSON fills it, onClick sets
     * its tag id, and saveRegistrant sends it.
     */
    private RegistrantsBean rb = new RegistrantsBean();
    /**
     * Set by the New button just before it switches screens. It is true only when the shown
     * registrant has a name but no class and no number.
     */
    public static boolean isVerifyUser = false;
    /**
     * Tag whose lookup is in progress; the loader and both network tasks show this tag next to
     * their result.
     */
    private String lookupTagId = "";


    /**
     * Assigned in onAttach only when arguments exist, and used for preference reads in onResume
     * and repeatSync.
     */
    public Context context;
    /**
     * restartLoader with the fixed id 0 drops any earlier query for this loader and runs a new
     * one. onCreateLoader reads userId back from the bundle.
     */
    private void startDBLoad(int userId) {
        Bundle mBundle = new Bundle();
        mBundle.putInt("userId", userId);
        getLoaderManager().restartLoader(0, mBundle, this);
    }

    /**
     * The tag id is sent to the server as the registrant number by getRegistrantInfo.
     */
    private void startNetLoad(String tagId) {
        getRegistrantInfo regInfo = new getRegistrantInfo();
        regInfo.execute(tagId);
    }

    /**
     * Last lookup stage, asking the server for a user by tag id.
     */
    private void startNetLoadTagId(String tagId) {
        GetRegistrantByTagId tagGet = new GetRegistrantByTagId();
        tagGet.execute(tagId);
    }
    /*
	 * Returns a new instance of this fragment for the given section number.
	 */
    public static verifyTags newInstance(String sectionNumber) {
        verifyTags fragment = new verifyTags();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments go through newInstance instead.
     */
    public verifyTags() {
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Clears the tag, name, class, number and member fields after the given delay, disables both
     * buttons and restores their default style. It also empties workingTagId and lastTagId, so
     * re-reading the same tag starts a fresh lookup. It does not cancel earlier posts, but
     * showRegistrant does. Any exception thrown while touching views or resources is printed and
     * ignored. For example, showRegistrant calls this with 3000, so the display empties 3 s later
     * unless another registrant is shown first.
     */
    public void resetScreen(final long delay) {
        Log.d("VerifyTags", "resetScreen()");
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
                    lastTagId = "";
                    btnNew.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
                    btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }
        }, delay);


    }

    /**
     * Only FenbeTra tags trigger a lookup. tagId and riderNumber are stored regardless, so a later
     * FenbeTra read can still pick up riderNumber in temNumber.
     */
    public void showScan(String tagId, String riderNumber, Boolean isFenbeTra) {
        // isFenbeTra is unboxed below, so it must not be null.
        temNumber = riderNumber;
        mTagId = tagId;
        if (isFenbeTra) {
            // Posting runs displayScan on the looper of handler, which was created with the
            // fragment.
            userId = -1;
            handler.post(displayScan);
        }
    }

    /**
     * Colors Edit blue when the bean carries a tag id, and red when the tag id is null, empty or
     * the text "null". A missing drawable is printed and leaves the button as it was.
     */
    private void associateButtonColor(RegistrantsBean rb)
    {
        if (rb != null)
        {
            try {
                // The literal text "null" counts as no tag here, the same as null or an empty
                // string.
                if (rb.getTagId() != null && !rb.getTagId().equals(null) && !rb.getTagId().equals("null") && ! rb.getTagId().equalsIgnoreCase(""))
                    btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_blue_button));
                else
                    btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_red_button_style));
            } catch (Resources.NotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a registrant and sets the buttons for it; enabling New is left to the callers. An
     * empty class means there is no registration for this event, so New turns red and Edit is
     * disabled. For example, the tag-id fallback passes "" for class and number, which gives a red
     * New and a disabled Edit.
     */
    public void showRegistrant(String vName, String vClass, String vNumber, String vMember, String vTagId) {
        // Pending clears are removed first, so each new display stays for a full 3 s.
        resetHandler.removeCallbacksAndMessages(null);
        // The display shows the formatted tag, while workingTagId keeps the raw id that the
        // buttons send on.
        txtTagId.setText(TagBean.displayFormatTag(vTagId));
        workingTagId = vTagId;
        txtName.setText(vName);
        txtClass.setText(vClass);
        txtNumber.setText(vNumber);
        txtMember.setText(vMember);
        if (vClass.equalsIgnoreCase("")) {
            btnNew.setBackground(getResources().getDrawable(R.drawable.flat_red_button_style));
        } else {
            btnNew.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
        }

        if (vClass.equalsIgnoreCase(""))
        {
            btnEdit.setBackground(getResources().getDrawable(R.drawable.flat_button_style));
            btnEdit.setEnabled(false);
        }
        else
            btnEdit.setEnabled(true);


        resetScreen(3000);
    }

    /**
     * Stores the code and message, then lets the syncStatus runnable update the popup on the
     * handler's thread.
     */
    public void syncStatus(int istat, String msg) {

        syncStat = istat;
        syncMsg = msg;
        handler.post(syncStatus);
    }

    // Shows the scanned tag and looks up the registrant it belongs to
    private Runnable displayScan = new Runnable() {
        public void run() {
            // Takes mTagId once, so a showScan call during this run cannot change the tag part way
            // through.
            String displayTagId = mTagId;
            // Reads arriving while the gate is closed are dropped, not queued. For example, tag A
            // at 0 s is accepted, tag B at 1 s is ignored, and the gate opens again at 3 s.
            if (readFlag) {
                readFlag = false;
                // An empty tag id leaves the display alone but still re-arms the gate below.
                if (!displayTagId.equals("") && !displayTagId.equals(null)) {
                    txtTagId.setText(TagBean.displayFormatTag(displayTagId));
                    workingTagId = displayTagId;
                    // A repeat of the last looked-up tag only refreshes the tag text. resetScreen,
                    // the New button and a save result clear lastTagId, so the next read of that
                    // tag is looked up again.
                    if (!displayTagId.equals(lastTagId)) {
                        // A rider found for an earlier tag is not this tag's owner.
                        ((Options) getActivity()).selectedFindUser = null;
                        try {
                            if (!displayTagId.equalsIgnoreCase("")) {
                                String[] projection = new String[]{"userId"};
                                String selection = "tagId LIKE ?";
                                String[] args = new String[]{displayTagId};
                                // Local lookup of the tag's owner. If no row matches, userId keeps
                                // its previous value, which showScan sets to -1 for FenbeTra tags,
                                // so the loader then finds nothing and the network lookup runs.
                                Cursor cur = getActivity().getContentResolver().query(RegistrantsProvider.Tags.CONTENT_URI, projection, selection, args, null);
                                if (cur != null) {
                                    // When several rows match, only the first row's userId is
                                    // used.
                                    if (cur.moveToFirst() && cur.getCount() > 0) {
                                        int colIndex = cur.getColumnIndex("userId");
                                        userId = cur.getInt(colIndex);
                                    }
                                    cur.close();
                                }
                                // Set before the loader starts, because onLoadFinished and both
                                // network tasks read it.
                                lookupTagId = displayTagId;
                                startDBLoad(userId);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        lastTagId = displayTagId;
                    }
                }
                // Reopens the gate 3 s after an accepted read; the Read button can cancel this and
                // reopen at once.
                h1.postDelayed(allowNextRead, 3000);
            }
        }
    };

    // This opens up a flag to allow for the next read after a 3 second delay
    private Runnable allowNextRead = new Runnable() {
        public void run() {
            readFlag = true;
        }
    };


    /**
     * Posts itself again every 4 s until onPause removes it. Each run requests a sync only while
     * the host's registrationSyncRunning is false; otherwise it just waits for the next run.
     */
    private Runnable repeatSync = new Runnable() {
        public void run() {
            if (!((Options) getActivity()).registrationSyncRunning) {
                Bundle mBundle = new Bundle();
                mBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                mBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                mBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
                mBundle.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
                mBundle.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
                // The extras match the ones in onResume and initiateSync: a manual, expedited sync
                // for the selected event, with the device id and user token.
                ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", mBundle);
            }
            repeatsync.postDelayed(repeatSync, 4000);
        }
    };

    // This will initiate the close of the Sync status popup
    private Runnable closeSyncStatus = new Runnable() {
        public void run() {
            rlSyncStatus.setVisibility(View.GONE);
        }
    };

    // This will adjust the display based on the sync status
    private Runnable syncStatus = new Runnable() {
        public void run() {
            // Code 0 shows the popup with a progress text. Code 1 changes the text and hides the
            // popup 4 s later, so the popup only appears if an earlier 0 or 3 showed it. Code 3
            // shows syncMsg and hides the popup after 4 s. Code 2 and any other value leave the
            // popup as it is. For example, 0 then 1 gives progress, then complete, then gone 4 s
            // after the 1.
            switch (syncStat) {
                case 0:
                    rlSyncStatus.setVisibility(View.VISIBLE);
                    txtSyncStatus.setText("Sync in progress...");
                    break;
                case 1:
                    txtSyncStatus.setText("Sync complete.");
                    handler.postDelayed(closeSyncStatus, 4000);
                    break;
                case 2:
                    break;
                case 3:
                    rlSyncStatus.setVisibility(View.VISIBLE);
                    txtSyncStatus.setText(syncMsg);
                    handler.postDelayed(closeSyncStatus, 4000);
                    break;
                default:
                    break;
            }
        }
    };


    // Shows the stored registrant name, class and number
    private Runnable showReg = new Runnable() {
        public void run() {
            txtName.setText(rName);
            txtClass.setText(rClass);
            txtNumber.setText(rNumber);
        }

    };

    /**
     * Shows statusMsg through the host. saveRegistrant posts this through handler, including from
     * its background thread.
     */
    private Runnable showStatus = new Runnable() {
        public void run() {
            ((Options) getActivity()).displayMessage(statusMsg);
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both action buttons start disabled and are enabled only once a registrant or a lookup
        // result is shown.
        rootView = inflater.inflate(R.layout.verify_tags_fragment, container, false);
        fragTitle = (TextView) rootView.findViewById(R.id.txtMainTitle);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        fragTitle.setTypeface(tf);
        txtNumber = (TextView) rootView.findViewById(R.id.txtNumber11);
        tvShowMsg = (TextView) rootView.findViewById(R.id.tvShowMsg);
        txtTagId = (TextView) rootView.findViewById(R.id.txtTagId);
        txtName = (TextView) rootView.findViewById(R.id.txtName11);
        txtClass = (TextView) rootView.findViewById(R.id.txtClass11);
        txtMember = (TextView) rootView.findViewById(R.id.txtMember);
        btnRead = (Button) rootView.findViewById(R.id.btnRead);
        btnEdit = (Button) rootView.findViewById(R.id.btnEdit);
        btnNew = (Button) rootView.findViewById(R.id.btnNew);
        btnNew.setEnabled(false);
        btnEdit.setEnabled(false);
        btnNew.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnRead.setOnClickListener(this);

        // Defaults to 2 when the preference is missing.
        scoringDevice = Utility.getIntPreference(getActivity(), "selectedDevice", 2);

        btnEdit.setVisibility(View.VISIBLE);




        // Sync Progress popup
        txtSyncStatus = (TextView) rootView.findViewById(R.id.txtSyncStatus);
        rlSyncStatus = (RelativeLayout) rootView.findViewById(R.id.rlSyncStatus);
        rlSyncStatus.setVisibility(View.GONE);

        // Created here so that onResume and onPause use the same handler for the repeat-sync loop.
        repeatsync = new Handler();

        setupReading = true;


        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // startReading is cleared only when this fragment is the one in the container, so a
        // different fragment already there keeps the host's setting.
        if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options) getActivity()).startReading = false;
        try
        {
            repeatsync.removeCallbacks(repeatSync);
            // The Android framework throws if the receiver was not registered; the try keeps that
            // from stopping the bus unregister below.
            getActivity().unregisterReceiver(((Options) getActivity()).myReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Tag events stop while paused, and onResume registers again.
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws when a subscriber registers twice, hence the check.
        if (!bus.isRegistered(this))
            bus.register(this);


        final IntentFilter intentFilter = new IntentFilter("com.fenbetra.registrantsync");
        // Registered on every resume and paired with the unregister in onPause.
        getActivity().registerReceiver(((Options) getActivity()).myReceiver, intentFilter);
        Utility.getBooleanPreference(getActivity(), "sync_registrants", false);


        // Quick sync On Resume
        if (!Utility.getBooleanPreference(
                getActivity(),
                "sync_registrants", false)) {
            Bundle mBundle = new Bundle();
            mBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            mBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            mBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
            mBundle.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
            mBundle.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
            ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", mBundle);

            // Keep requesting the sync until it has finished
            repeatsync.postDelayed(repeatSync, 4000);

        }
        ((Options) getActivity()).startReading = true;
        // Sent once per created view, with reader 4 only, and matches the message the Read button
        // sends.
        if (setupReading) {
            if (((Options) getActivity()).scoringDevice == 4) {
                bus.post(new MessageToDeviceServiceEvent(8));
            }
            setupReading = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            context = getActivity();
            ((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // unused
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // New instance of CursorLoader for the registrant with the given user id
        userId = args.getInt("userId");
        String[] args2 = new String[]{String.valueOf(userId)};
        CursorLoader loader = new CursorLoader(
                getActivity(),
                RegistrantsProvider.Entities.CONTENT_URI,
                null,
                "registrants.userId LIKE ?",
                args2,
                null
        );

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // This is called when the query in Loader returns a Cursor
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            // The name is firstName and lastName joined with one space.
            String name = cursor.getString(cursor.getColumnIndex("firstName")) + " " + cursor.getString(cursor.getColumnIndex("lastName"));
            String className = cursor.getString(cursor.getColumnIndex("className"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            // The value read here is discarded. The displayed tag is the one looked up.
            cursor.getString(cursor.getColumnIndex("tagId"));
            // The bean is filled from this row, so a later Edit save sends this registrant.
            rb.setCursor(cursor);
            showRegistrant(name, className, number, "", lookupTagId);
            associateButtonColor(rb);
            btnNew.setEnabled(true);
        } else {
            ((Options) getActivity()).displayMessage("Processing Tag");
            startNetLoad(lookupTagId);
        }
    }

   /**
    * Posts the shared bean as JSON to the save-registrant call. Success needs isError "false" and
    * a non-empty token; that triggers a sync and a confirmation message. A reply that fails to
    * parse leads to one more attempt, and a null reply shows an API error.
    */
   private class saveRegistrant extends AsyncTask<Object, Void, String> {

        /**
         * Set only on the retry instance, so a failing save is tried at most twice.
         */
        private boolean isRetry = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusMsg = "Saving Registrant...";
            handler.post(showStatus);
        }

        @Override
        protected String doInBackground(Object... params) {
            String text = null;
            try {
                LLConnection conn = new LLConnection(getActivity());
                RestClient client = new RestClient(conn.getBaseUrl());
                Request req = new Request("save-registrant");
                req.addParam("postTime", conn.getPublicKey());
                req.addParam("hash", conn.getApiHash());
                req.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                req.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                req.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                // The bean is serialized when the background step runs, so onClick sets its tag id
                // before calling execute.
                req.addParam("registrant", rb.toJSON().toString());
                req.addParam("systemId","3");
                Response apiResp = client.post(req);
                if (apiResp != null)
                    text = apiResp.getResponse();
                else
                    text = null;
            } catch (Exception err) {
                statusMsg = "There was an error saving the registrant.";
                handler.post(showStatus);
                err.printStackTrace();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Cleared so that the next read of this tag is looked up again and shows the saved
            // association.
            lastTagId = "";

            if (result != null)
            {
                try {

                    JSONObject reply = new JSONObject(result);
                    LoginDataBean bean = new LoginDataBean();

                    bean.setErrorMessage(reply.getString("errorMessage"));
                    bean.setIsError(reply.getString("isError"));
                    // getJSONObject throws when loginDetails is missing or null, which leads to
                    // the catch and the single retry.
                    JSONObject details = reply.getJSONObject("loginDetails");
                    bean.setDeviceId(details.getString("deviceId"));
                    bean.setId(details.getString("id"));
                    bean.setToken(details.getString("token"));
                    bean.setUserId(details.getString("userId"));

                    if (bean.getIsError().equalsIgnoreCase("false") && bean.getToken() != null && ! bean.getToken().isEmpty())
                    {
                        initiateSync();

                        ((Options) getActivity()).displayMessage(" Registrant is associated");
                    }
                    else
                    {
                        statusMsg = bean.getErrorMessage();
                        handler.post(showStatus);
                    }
                }
                catch (Exception err)
                {
                    //attempt to resave the registrant once
                    if (!isRetry)
                    {
                        try
                        {
                            saveRegistrant retry = new saveRegistrant();
                            retry.isRetry = true;
                            // The retry needs no parameters, since doInBackground reads the bean
                            // directly.
                            retry.execute();
                        } catch (Exception err2) { err2.printStackTrace(); }
                    }

                    // A crash report is sent for every failed parse, the retry's included.
                    FirebaseCrash.report(new Exception("Error saving registrant. The error given is: " + err.getMessage() + " and the result given by the api is: " + result));
                    err.printStackTrace();
                }

            } else
            {
                statusMsg = "Api Error. Try logging out and logging in again. 3";
                FirebaseCrash.report( new Exception("Error saving registrant. Api result from save-registrant or add-registrant was null."));
                handler.post(showStatus);
            }
        }

    }


    /**
     * Final lookup stage: asks get-user-by-tagid for the user behind the tag. It shows only the
     * name and membership text, with empty class and number, and keeps the user in the host's
     * selectedFindUser. When offline, the background step returns null and only New is enabled.
     */
    private class GetRegistrantByTagId extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String text = null;
            try {
                MyNetwork net = new MyNetwork(getActivity());
                if (net.isConnected())
                {
                    LLConnection conn = new LLConnection(getActivity());
                    RestClient client = new RestClient(conn.getBaseUrl());
                    String tagId = (String) params[0];
                    Request req = new Request("get-user-by-tagid");
                    req.addParam("postTime", conn.getPublicKey());
                    req.addParam("hash", conn.getApiHash());
                    req.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                    req.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    req.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                    req.addParam("tagId", tagId);
                    req.addParam("systemId","3");
                    Response apiResp = client.get(req);
                    if (apiResp != null) {
                        text = apiResp.getResponse();
                    } else {
                        text = null;
                    }
                }

            } catch (Exception err) {
                ((Options) getActivity()).displayMessage("Problem processing Tag!");
                err.printStackTrace();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null)
            {
                try {
                    JSONObject reply = new JSONObject(result);
                    LoginDataBean bean = new LoginDataBean();
                    bean.setErrorMessage(reply.getString("errorMessage"));
                    bean.setIsError(reply.getString("isError"));
                    // loginDetails is optional here, unlike in the other two tasks.
                    if (!reply.isNull("loginDetails"))
                    {
                        JSONObject details = reply.getJSONObject("loginDetails");
                        bean.setDeviceId(details.getString("deviceId"));
                        bean.setId(details.getString("id"));
                        bean.setToken(details.getString("token"));
                        bean.setUserId(details.getString("userId"));
                    }

                    if (bean.getIsError().equalsIgnoreCase("false"))
                    {
                        // Without data nothing is shown and the screen keeps what it had.
                        if (!reply.isNull("data"))
                        {
                            JSONObject data = reply.getJSONObject("data");
                            JSONObject userObj = data.getJSONObject("user");

                            // get if is a member
                            if (((Options) getActivity()).selectedEvent.getValidMembershipReq() == 1) {
                                organizationName = userObj.getString("organizationName");
                                if (organizationName.isEmpty() || organizationName == null)
                                    organizationName = "Not a member";
                                else {
                                    // For example, organization "Org", number "12" and expiry "E"
                                    // give "Org #: 12 Exp: E".
                                    organizationName += " #: " + userObj.getString("membershipNumber") + " Exp: " + userObj.getString("membershipExpiry");
                                }
                            }


                            rName = userObj.getString("firstName") + " " + userObj.getString("lastName");

                            // save copy of userObj
                            UserBean tempUserObj = new UserBean();
                            tempUserObj.setObj(userObj);
                            ((Options) getActivity()).selectedFindUser = tempUserObj;

                            // Empty class and number make showRegistrant turn New red and disable
                            // Edit. A New click then takes the verify-user path to the registrant
                            // screen.
                            showRegistrant(rName, "", "", organizationName, lookupTagId);


                        }
                    } else
                    {
                        ((Options) getActivity()).displayMessage("Api error!");
                    }

                } catch (Exception err)
                {
                    err.printStackTrace();
                }

            }

            // Enabled whatever the outcome, so the operator can still start a registration.
            btnNew.setEnabled(true);
        }

    }

    /**
     * First network stage: sends the tag id as registrantNumber to get-registrant-by-number. When
     * the reply has data, it fills the class, number, name and bean, then shows them. No data, an
     * empty reply or no reply moves on to the tag-id lookup. An API error or a parse failure only
     * enables New.
     */
    private class getRegistrantInfo extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String text = null;
            try {
                MyNetwork net = new MyNetwork(getActivity());
                if (net.isConnected())
                {
                    LLConnection conn = new LLConnection(getActivity());
                    RestClient client = new RestClient(conn.getBaseUrl());
                    String tagId = (String) params[0];
                    Request req = new Request("get-registrant-by-number");
                    req.addParam("postTime", conn.getPublicKey());
                    req.addParam("hash", conn.getApiHash());
                    req.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                    req.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    req.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                    req.addParam("registrantNumber", tagId);
                    req.addParam("systemId","3");
                    Response apiResp = client.get(req);
                    if (apiResp != null)
                    {
                        // An empty response leaves text null, which leads to the tag-id fallback.
                        if (!apiResp.getResponse().isEmpty())
                            text = apiResp.getResponse();
                    }
                }

            } catch (Exception err) {
                ((Options) getActivity()).displayMessage("Problem processing Tag!");
                err.printStackTrace();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null result covers being offline, a null or empty reply and any exception in the
            // background step.
            if (result != null && ! result.equals(""))
            {
                try {
                    JSONObject reply = new JSONObject(result);
                    LoginDataBean bean = new LoginDataBean();

                    bean.setErrorMessage(reply.getString("errorMessage"));
                    bean.setIsError(reply.getString("isError"));
                    JSONObject details = reply.getJSONObject("loginDetails");
                    bean.setDeviceId(details.getString("deviceId"));
                    bean.setId(details.getString("id"));
                    bean.setToken(details.getString("token"));
                    bean.setUserId(details.getString("userId"));


                    if (bean.getIsError().equalsIgnoreCase("false") && bean.getToken() != null && ! bean.getToken().isEmpty())
                    {
                        if (!reply.isNull("data"))
                        {
                            JSONObject data = reply.getJSONObject("data");
                            JSONObject regObj = data.getJSONObject("registration");
                            JSONObject userObj = data.getJSONObject("user");

                            rClass = regObj.getString("className");
                            rNumber = regObj.getString("number");
                            rName = userObj.getString("firstName") + " " + userObj.getString("lastName");
                            // The bean now holds the registration and user objects that an Edit
                            // save would send.
                            rb.setObj(regObj);
                            rb.setUserObj(userObj);
                            showRegistrant(rName, rClass, rNumber, "", lookupTagId);
                            associateButtonColor(rb);
                            btnNew.setEnabled(true);
                        }
                        else
                        {
                            startNetLoadTagId(lookupTagId);
                        }

                    }
                    else
                    {
                        ((Options) getActivity()).displayMessage("Api error!");
                        btnNew.setEnabled(true);
                    }
                }
                catch (Exception err)
                {
                    btnNew.setEnabled(true);
                    err.printStackTrace();
                }

            }
            else
            {
                // connection error
                startNetLoadTagId(lookupTagId);
            }

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnNew:
                // The current screen values are read back, so the chosen path depends on what is
                // displayed, not on the last lookup.
                lastTagId = "";
                rClass = txtClass.getText().toString();
                mTagId = workingTagId;
                rName = txtName.getText().toString();
                rNumber = txtNumber.getText().toString();

                if (! mTagId.equalsIgnoreCase("")) // make sure we have a tag read
                {
                    // A name with no class and no number, as shown by the tag-id fallback, opens
                    // the registrant screen in verify mode. Every other case, including all three
                    // fields empty, opens registration for the tag.
                    if (!mTagId.equalsIgnoreCase("") && rClass.equalsIgnoreCase("") && rNumber.equalsIgnoreCase("") && !rName.equalsIgnoreCase("")) {
                        isVerifyUser = true;
                        ((Options) getActivity()).switchToRegistrantScreen(null, "verifyTags", mTagId);


                    } else {
                        isVerifyUser = false;
                        ((Options) getActivity()).switchToRegistrationFromVerifyScreen(mTagId);
                    }
                }
                break;
            case R.id.btnEdit:
                // Edit ties the tag on screen to the registrant on screen.
                mTagId = workingTagId;

                if (! mTagId.equalsIgnoreCase("")) // make sure we have a tag read
                {
                    // validation returns true when something is missing, so the save runs only
                    // when tag, class and number are all present. While offline, the save is
                    // skipped without a message.
                    if (!validation()) {
                        try
                        {
                            MyNetwork net = new MyNetwork(getActivity());
                            if (net.isConnected())
                            {
                                // The tag id is set on the bean before the task serializes it.
                                rb.setTagId(mTagId);
                                new saveRegistrant().execute();
                            }

                        }
                        catch(Exception err)
                        {
                            err.printStackTrace();
                        }
                    }
                    else
                    {
                        ((Options) getActivity()).displayMessage("Associating didn't work, try again");
                    }
                }
                break;
            case R.id.btnRead:
                // Clears the shown registrant and takes the next read at once, even of the same
                // tag; the BT reader (device 4) is asked to read again.
                resetHandler.removeCallbacksAndMessages(null);
                resetScreen(0);
                h1.removeCallbacks(allowNextRead);
                readFlag = true;
                if (((Options) getActivity()).scoringDevice == 4)
                    bus.post(new MessageToDeviceServiceEvent(8));
                break;
            default:
                break;
        }
    }

    /**
     * Reloads mTagId, rName, rClass and rNumber from the screen as a side effect. Returns true
     * when the tag, class or number is empty or the text "null"; the name is not checked. For
     * example, class "Open" with number "" returns true.
     */
    private boolean validation()
    {
        rClass = txtClass.getText().toString();
        mTagId = workingTagId;
        rName = txtName.getText().toString();
        rNumber = txtNumber.getText().toString();

        return (mTagId.equals("null") || mTagId.equals(null) || mTagId.equalsIgnoreCase("") || rClass.equals("null") || rClass.equals(null) || rClass.equalsIgnoreCase("") || rNumber.equals("null") || rNumber.equals(null) || rNumber.equalsIgnoreCase("")  ) ? true : false;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponseEvent(DeviceResponseEvent deviceResponseEvent) {
        int msgType = deviceResponseEvent.messageType;

        switch (msgType)
        {
            case 1: // tag incoming, check it
                for(TagReadBean tagObj : deviceResponseEvent.tagList)
                {
                    if (tagObj !=  null && ! tagObj.getRiderNumber().equalsIgnoreCase("Invalid Tag"))
                        showScan(tagObj.getEpc(), tagObj.riderNumber, tagObj.isFenbeTra);
                }

                break;
            default:
                break;
        }
    }



    /**
     * Turns on automatic sync for the account and registrants authority, then requests an
     * expedited manual sync with the same extras used in onResume.
     */
    private void initiateSync()
    {
        // Let's trigger a sync
        ContentResolver.setSyncAutomatically(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", true);
        Bundle mBundle = new Bundle();
        mBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        mBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        mBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
        mBundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
        mBundle.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));
        ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", mBundle);
    }


}
