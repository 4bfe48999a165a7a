/*
 * Shows the registrant that matches each tag read from the scanning device, looked up first in the
 * local registrants provider and then over the network. Tag reads arrive on EventBus in
 * onDeviceResponseEvent and go to showScan, which stores the tag and number and posts displayScan.
 * displayScan lets through at most one read per second, clears the screen and restarts a
 * CursorLoader. onLoadFinished either draws the rows through showRegistrant or starts
 * getRegistrantInfo, and showRegistrant posts a shown-up call for every complete registrant. While
 * resumed, the fragment also asks for a registrants sync every 4 seconds when the sync_registrants
 * preference is false, and it shows sync progress passed in through syncStatus.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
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
import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.dialogs.addRaceNumberDialog;
import com.fenbetra.dialogs.editTagIdDialog;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class verifyStation extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the section number that onAttach passes to the activity's
     * onSectionAttached.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private View rootView;
    private RelativeLayout rlSyncStatus;
    /**
     * helmetImg is a TextView whose background is used to draw the helmet sticker shape and
     * colour.
     */
    private TextView txtName, txtClass, txtNumberBW, txtNumberPlate, txtTagId, txtSyncStatus, fragTitle, helmetImg;
    /**
     * rNumber and mTagId hold the latest read and are shared by the scan, loader and network
     * paths. lastTagId stops displayScan from reprocessing the same tag, and lastLoadedTagId stops
     * onLoadFinished from redrawing it. rName, rClass and rUserId are filled by the network
     * lookup.
     */
    private String rNumber = "-1", mTagId = "", rClass = "", rName = "", rUserId = "",
            lastLoadedTagId = "", lastRNumber = "", lastTagId = "", syncMsg = "", loadMsg="", temNumber = "-1",
            statusMsg = "", rPlateNumColor, rPlateBgColor, rHelmetStkColor;
    /**
     * scoringDevice comes from the "selectedDevice" preference (default 2) in onCreateView. Values
     * 1 and 5 switch lookups from tag id to race number. syncStat is read by the syncStatus
     * runnable.
     */
    private int syncStat = -1, rHelmetStkShape, scoringDevice = -1, userId = -1;
    /**
     * Separate handler that only carries allowNextRead, the timer that reopens the read gate.
     */
    private Handler h1 = new Handler();
    /**
     * Read gate: displayScan works only while this is true, and then closes it for one second.
     */
    private Boolean readFlag = true;
    private EventBus bus = EventBus.getDefault();
    private boolean setupReading = true;
    public Context context;
    /**
     * repeatsync carries the repeatSync loop and is created in onCreateView. handler is built when
     * the field is initialised, so every runnable posted to it runs on the thread that created the
     * fragment.
     */
    private Handler repeatsync, handler = new Handler();
    /**
     * Registrants for the current tag or number, refilled by onLoadFinished and getRegistrantInfo
     * and passed to editTagIdDialog.
     */
    private List<RegistrantsBean> registrantsBeanList = new ArrayList<>();

    private Button btnAddRaceNumber;
    private TextView tvShowMsg;
    private ShapeDrawable helmetShapeSquare,helmetShapeCircle, plateNumberShape;

    /**
     * Copies loadMsg into tvShowMsg. Writers set loadMsg first and then post this runnable.
     */
    private Runnable showLoadingMessage = new Runnable() {
        @Override
        public void run() {
            tvShowMsg.setText(loadMsg);
        }
    };

    /**
     * Handles one stored read. It copies mTagId and rNumber at the start so that a showScan
     * arriving mid-run cannot mix two reads.
     */
    private Runnable displayScan = new Runnable() {
        @Override
        public void run() {
            String tagId = mTagId;
            String rNum = rNumber;

            // Reads that arrive while the gate is closed are dropped. Their values stay in mTagId
            // and rNumber only until the next read replaces them.
            if (readFlag) {
                readFlag = false;
                if ((!tagId.equals("")) && (!tagId.equals(null))) {
                    // Devices 1 and 5 look up by number, so the tag field is not updated for them.
                    if (!(scoringDevice == 1 || scoringDevice == 5)) {
                        txtTagId.setText(TagBean.displayFormatTag(tagId));
                    }

                    loadMsg = "";


                    // A repeat of the last processed tag does nothing, so a tag held at the reader
                    // does not keep clearing and reloading the screen. lastTagId is set even when
                    // the lookup throws.
                    if (!tagId.equals(lastTagId)) {
                        try {
                            if (!tagId.equalsIgnoreCase("")) {
                                // empty registrant info
                                showRegistrant("","","","","","","","",0);
                                // Loader id 1 queries registrants by race number. Id 2 queries by
                                // tag id through the tag join (see onCreateLoader).
                                if (scoringDevice==1 || scoringDevice == 5) {
                                    startDBLoad(rNum, 1);
                                    txtNumberPlate.setText(rNum);
                                    txtNumberBW.setText(rNum);
                                } else {
                                    txtTagId.setText(TagBean.displayFormatTag(tagId));
                                    startDBLoad(tagId,2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lastTagId = tagId;
                    }
                }
                // Reopens the gate after 1000 ms. It is only scheduled when this run actually
                // closed the gate, so there is never more than one timer per open period.
                h1.postDelayed(allowNextRead, 1000);
            }
        }
    };
    private Runnable allowNextRead = new Runnable() {
        @Override
        public void run() {
            readFlag = true;
        }
    };

    /**
     * restartLoader with the same id drops the previous query, so only the latest lookup reaches
     * onLoadFinished. The bundle key is "tagId" even when the value is a race number.
     */
    private void startDBLoad(String tagOrNumber, int loaderId) {
        Bundle b = new Bundle();
        b.putString("tagId", tagOrNumber);
        getLoaderManager().restartLoader(loaderId, b, this);
    }

    /**
     * Network fallback used by onLoadFinished when the local provider has no row.
     */
    private void startNetLoad(String tagOrNumber) {
        new getRegistrantInfo().execute(tagOrNumber);
    }

    /**
     * Stores the section number as an argument, so it survives fragment re-creation and is read
     * back in onAttach.
     */
    public static verifyStation newInstance(String sectionNumber) {
        verifyStation fragment = new verifyStation();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public verifyStation() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called for each tag read. Reads not flagged as isFenbeTra only store the values and are
     * never displayed.
     */
    public void showScan(String tagId, String riderNumber, Boolean isFenbeTra) {
        // Values are stored for every read, including reads that are not displayed, so a later
        // displayScan uses whichever read came last.
        rNumber = riderNumber;
        mTagId = tagId;
        if (isFenbeTra) {
            userId = -1;
            // Posted rather than run here, so the throttle and the UI updates happen on the
            // handler's thread.
            handler.post(displayScan);
        }
    }

    /**
     * Does nothing unless tagId, name, className, number and userId are all non-null. Colours must
     * be strings accepted by Color.parseColor, such as "#FFFFFF"; the loaders add the leading '#'.
     * Calling it with empty strings clears the texts and both backgrounds.
     */
    public void showRegistrant(String tagId, String name, String className, String number, String userId, String plateNumbColor, String plateBgColor, String helmetColor, int helmetShape) {

        if(name != null && className != null && number != null && userId != null && tagId != null) {
            txtTagId.setText(tagId);
            txtName.setText(name);
            txtClass.setText(className);
            txtNumberPlate.setText(number);
            txtNumberBW.setText(number);

            // Both plate colours are needed. For example, text "#FFFFFF" on background "#000000"
            // gives white digits on a black oval; otherwise the background is removed so the
            // previous rider's plate does not stay on screen.
            if(!(plateNumbColor == null || plateBgColor == null || plateNumbColor.isEmpty() || plateBgColor.isEmpty())){
                txtNumberPlate.setTextColor(Color.parseColor(plateNumbColor));

                plateNumberShape = new ShapeDrawable(new OvalShape());
                plateNumberShape.getPaint().setColor(Color.parseColor(plateBgColor));
                txtNumberPlate.setBackground(plateNumberShape);

                Log.d("VerifyStation", "Racer Number:" + txtNumberPlate.getContext());
            }else{
                txtNumberPlate.setBackground(null);
            }

            // Shape 1 draws a square and shape 2 a circle. Shape 0 or an empty colour clears the
            // sticker. Any other shape value leaves the previous background in place.
            if (!(helmetShape == 0 || helmetColor == null || helmetColor.isEmpty())) {
                if(helmetShape == 1)
                {
                    Log.d("VerifyStation", "HelmetSticker Colors:" + helmetColor);
                    helmetShapeSquare = new ShapeDrawable(new RectShape());
                    helmetShapeSquare.getPaint().setColor(Color.parseColor(helmetColor));
                    helmetImg.setBackground(helmetShapeSquare);
                }
                else if(helmetShape == 2)
                {
                    helmetShapeCircle = new ShapeDrawable(new OvalShape());
                    helmetShapeCircle.getPaint().setColor(Color.parseColor(helmetColor));
                    helmetImg.setBackground(helmetShapeCircle);
                }
            } else {
                helmetImg.setBackground(null);
            }

            // update shown up
            if (!name.isEmpty() && !className.isEmpty() && !number.isEmpty() && !userId.isEmpty()) {
                new shownUpAsyncTask().execute(userId);
            }
        }
    }

    /**
     * Entry point for sync progress. It stores the status and message for the syncStatus runnable
     * and runs that runnable on handler.
     */
    public void syncStatus(int status, String msg) {
        syncStat = status;
        syncMsg = msg;
        handler.post(syncStatus);
    }

    /**
     * Draws the fields that getRegistrantInfo fills (rName, rClass, rNumber).
     */
    private Runnable showReg = new Runnable() {
        @Override
        public void run() {
            txtName.setText(rName);
            txtClass.setText(rClass);
            txtNumberPlate.setText(rNumber);
            txtNumberBW.setText(rNumber);
        }
    };

    /**
     * Status 0 shows the banner. Status 1 changes its text and hides it after 4 s without making
     * it visible. Status 3 shows syncMsg and hides it after 4 s. Any other status is ignored.
     */
    private Runnable syncStatus = new Runnable() {
        @Override
        public void run() {
            switch (syncStat) {
                case 0:
                    rlSyncStatus.setVisibility(View.VISIBLE);
                    txtSyncStatus.setText("Sync in progress...");
                    break;
                case 1:
                    txtSyncStatus.setText("Sync complete.");
                    handler.postDelayed(closeSyncStatus, 4000);
                    break;
                case 3:
                    rlSyncStatus.setVisibility(View.VISIBLE);
                    txtSyncStatus.setText(syncMsg);
                    handler.postDelayed(closeSyncStatus, 4000);
                    break;
            }
        }
    };

    private Runnable closeSyncStatus = new Runnable() {
        @Override
        public void run() {
            rlSyncStatus.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before the views are set up, because the listeners and button visibility below
        // depend on it.
        scoringDevice = Utility.getIntPreference(getActivity(), "selectedDevice", 2);
        rootView = inflater.inflate(R.layout.verify_station_fragment, container, false);
        fragTitle = (TextView) rootView.findViewById(R.id.txtMainTitle);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        fragTitle.setTypeface(tf);
        helmetImg = (TextView) rootView.findViewById(R.id.txtHelmetShape);
        txtNumberBW = (TextView) rootView.findViewById(R.id.txtNumberBlack);
        txtNumberPlate = (TextView) rootView.findViewById(R.id.txtNumberColor);
        tvShowMsg = (TextView) rootView.findViewById(R.id.tvShowMsg);
        txtName = (TextView) rootView.findViewById(R.id.txtName11);
        txtClass = (TextView) rootView.findViewById(R.id.txtClass11);
        txtTagId = (TextView) rootView.findViewById(R.id.txtTagId);

        // Tag editing is offered only on device 5. The dialog gets the tag and number currently on
        // screen and the current registrant list.
        txtTagId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scoringDevice == 5) {
                    FragmentManager fm = getFragmentManager();
                    editTagIdDialog editTagDialog = new editTagIdDialog();
                    editTagDialog.setTagId(txtTagId.getText().toString());
                    editTagDialog.setRegistrantsBeanList(registrantsBeanList);
                    editTagDialog.setNumber(txtNumberPlate.getText().toString());
                    editTagDialog.show(fm, "edit_tagId_dialog");
                }
            }
        });

        txtNumberPlate.setText("");
        txtNumberBW.setText("");
        txtName.setText("");
        txtClass.setText("");
        txtSyncStatus = (TextView) rootView.findViewById(R.id.txtSyncStatus);
        rlSyncStatus = (RelativeLayout) rootView.findViewById(R.id.rlSyncStatus);
        rlSyncStatus.setVisibility(View.GONE);

        btnAddRaceNumber = (Button) rootView.findViewById(R.id.btnAddNumber);
        btnAddRaceNumber.setTypeface(tf);
        btnAddRaceNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                addRaceNumberDialog enterNumberDialog = new addRaceNumberDialog();
                enterNumberDialog.show(fm, "add_race_number_dialog");
            }
        });

        // The manual race-number entry is only for the number-based devices 1 and 5.
        if (!(scoringDevice==1 || scoringDevice == 5)) {
            btnAddRaceNumber.setVisibility(View.GONE);
        }

        // Created here because onResume may post repeatSync to it, and onResume always follows
        // onCreateView.
        repeatsync = new Handler();
        // Makes the next onResume send the reader setup message once for this view.
        setupReading = true;
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // startReading is cleared only when this fragment is the one shown in the container, so a
        // replacing fragment's setting is not overwritten.
        if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options)getActivity()).startReading = false;
        try {
            // Stops the sync loop. Receiver unregistration is inside the try because unregistering
            // a receiver that is not registered throws IllegalArgumentException.
            repeatsync.removeCallbacks(repeatSync);
            getActivity().unregisterReceiver(((Options)getActivity()).myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops tag reads from arriving while paused. onResume registers again.
        bus.unregister(verifyStation.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws when the same subscriber registers twice, hence the check.
        if (!bus.isRegistered(verifyStation.this)) {
            bus.register(verifyStation.this);
        }
        // The activity's receiver listens for the registrants sync broadcast only while this
        // fragment is resumed, paired with unregistration in onPause.
        IntentFilter mFilter = new IntentFilter("com.fenbetra.registrantsync");
        getActivity().registerReceiver(((Options)getActivity()).myReceiver, mFilter);

        // When the preference is false, an expedited manual sync is requested at once and
        // repeatSync then asks again every 4 s until onPause.
        boolean isSync = Utility.getBooleanPreference(getActivity(), "sync_registrants", false);
        if (!isSync) {
            Bundle bundle = new Bundle();

            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putInt("eventId", ((Options)getActivity()).selectedEvent.getEventId());
            bundle.putString("deviceId", Utility.getStringPreference(context, "deviceId",""));
            bundle.putString("userToken", Utility.getStringPreference(context, "user_token",""));

            ContentResolver.requestSync(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", bundle);
            repeatsync.postDelayed(repeatSync, 4000);
        }

        ((Options)getActivity()).startReading = true;
        // Uses the activity's scoringDevice field rather than this fragment's copy, and sends the
        // message at most once per created view.
        if (setupReading) {
            if (((Options)getActivity()).scoringDevice == 4) {
                // ask the device service to set the reader up as a scoring station
                MessageToDeviceServiceEvent event = new MessageToDeviceServiceEvent(8);
                bus.post(event);
            }
            setupReading = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // context is set only when arguments exist, and onResume and repeatSync read preferences
        // through it.
        if (getArguments() != null) {
            context = getActivity();
            ((Options) activity).onSectionAttached(
                    getArguments().getString(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Returns null if building the query throws.
        Loader<Cursor> cursorLoader = null;
        try {
            // loader 1 looks up by race number, any other by tag id
            if (loaderId == 1) {
                String arg1 = args.getString("tagId");
                // The number is used as the LIKE pattern with no wildcards added, so a plain value
                // must match the whole column.
                String number = arg1.equals(null) ? "-1" : arg1;
                String[] args1 = {number};

                cursorLoader = new CursorLoader(
                        getActivity(),
                        RegistrantsProvider.Entities.CONTENT_URI,
                        null,
                        "registrants.number LIKE ?",
                        args1,
                        null);
            } else {
                String arg1 = args.getString("tagId");
                String tag = arg1.equals(null) ? "-1" : arg1;
                String[] args1 = {tag};
                // Queries the tag join URI with its full projection, so rows carry tagId, colours
                // and helmet fields alongside the registrant columns.
                cursorLoader = new CursorLoader(
                        getActivity(),
                        RegistrantsProvider.EntitiesByTags.CONTENT_URI,
                        RegistrantsProvider.EntitiesByTags.PROJECTION_ALL,
                        "tags.tagId LIKE ?",
                        args1,
                        null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Takes the current values, not the ones the loader was started with. For number lookups
        // the duplicate check below still keys on the tag id.
        String regNum = rNumber;
        String tagId = mTagId;
        try {
            // A second result for the same tag (for example from a provider change) is ignored, so
            // a displayed rider is not redrawn and shown-up is not posted again.
            if (!(tagId.equals(lastLoadedTagId))) {
                lastLoadedTagId = tagId;
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    // Name, user id, tag and colours come from the first row. They are read before
                    // the loop below moves the cursor.
                    String name = cursor.getString(cursor.getColumnIndex("firstName")) + " " + cursor.getString(cursor.getColumnIndex("lastName"));
                    String userId3 = cursor.getString(cursor.getColumnIndex("userId"));
                    String rowTagId = cursor.getString(cursor.getColumnIndex("tagId"));
                    String className = "";
                    String regNumber = "";
                    // Colours are stored without '#'. A null column becomes "", which makes
                    // showRegistrant clear that background.
                    String plateNumbColor = cursor.isNull(cursor.getColumnIndex("plateNumColor")) ? "" : "#" + cursor.getString(cursor.getColumnIndex("plateNumColor"));
                    String plateBgColor = cursor.isNull(cursor.getColumnIndex("plateBgColor")) ? "" : "#" + cursor.getString(cursor.getColumnIndex("plateBgColor"));
                    String helmetBgColor = cursor.isNull(cursor.getColumnIndex("helmetStkColor")) ? "" : "#" + cursor.getString(cursor.getColumnIndex("helmetStkColor"));
                    int helmetBgShape = cursor.getInt(cursor.getColumnIndex("helmetStkShape"));
                    registrantsBeanList.clear();
                    // Several rows: each becomes a bean, and className lists "number-class" one
                    // per line. A number is skipped only when the text collected so far equals it.
                    // Rows (12, Pro), (12, Vet), (34, Open) give "12-Pro\n12-Vet\n34-Open" and
                    // "12, 34"; a later 12 would be appended again.
                    if (cursor.getCount() > 1) {
                        do {
                            RegistrantsBean registrantsBean = new RegistrantsBean();
                            registrantsBean.setCursor(cursor);
                            registrantsBeanList.add(registrantsBean);
                            if (className == "") {
                                className = cursor.getString(cursor.getColumnIndex("number")) + "-" + cursor.getString(cursor.getColumnIndex("className"));
                            } else {
                                className = className + "\n" + cursor.getString(cursor.getColumnIndex("number")) + "-" + cursor.getString(cursor.getColumnIndex("className"));
                            }
                            if (!regNumber.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("number")))) {
                                if (regNumber == "") {
                                    regNumber = cursor.getString(cursor.getColumnIndex("number"));
                                } else {
                                    regNumber = regNumber + ", " + cursor.getString(cursor.getColumnIndex("number"));
                                }
                            }
                        } while (cursor.moveToNext());
                    } else {
                        RegistrantsBean registrantsBean = new RegistrantsBean();
                        registrantsBean.setCursor(cursor);
                        registrantsBeanList.add(registrantsBean);
                        className = cursor.getString(cursor.getColumnIndex("className"));
                        regNumber = cursor.getString(cursor.getColumnIndex("number"));
                    }
                    showRegistrant(rowTagId, name, className, regNumber, userId3, plateNumbColor, plateBgColor, helmetBgColor, helmetBgShape);
                } else {
                    // No local row: devices 1 and 5 search the server by race number, the others
                    // by tag id.
                    if (scoringDevice == 1 || scoringDevice == 5) {
                        startNetLoad(regNum);
                    } else {
                        startNetLoad(tagId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Delivered on the main thread. Because showScan stores values at once and only posts
     * displayScan, a displayScan that runs after this loop sees the last read of the batch, not
     * the read that posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponseEvent(DeviceResponseEvent event) {
        // message type 1 carries tag reads
        if (event.messageType == 1) {
            for (TagReadBean readTag: event.tagList) {
                if (readTag != null) {
                    // Null reads and reads whose rider number is "Invalid Tag" are skipped before
                    // showScan.
                    if (!readTag.getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
                        showScan(readTag.getEpc(), readTag.riderNumber, readTag.isFenbeTra);
                    }
                }
            }
        }
    }

    /**
     * Requests a sync only when the activity reports none running, and always reschedules itself 4
     * s later, so only removeCallbacks in onPause ends the loop.
     */
    private Runnable repeatSync = new Runnable() {
        @Override
        public void run() {
            if (!((Options)getActivity()).registrationSyncRunning) {
                Bundle bundle = new Bundle();

                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                bundle.putInt("eventId", ((Options)getActivity()).selectedEvent.getEventId());
                bundle.putString("deviceId", Utility.getStringPreference(context, "deviceId",""));
                bundle.putString("userToken", Utility.getStringPreference(context, "user_token",""));

                ContentResolver.requestSync(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", bundle);
            }
            repeatsync.postDelayed(repeatSync, 4000);
        }
    };

    /**
     * Turns on automatic sync of "com.fenbetra.provider.registrants" and asks for a manual run of it.
     */
    private void initiateSync() {
        // Turns on automatic sync before the manual request. The extras match those built in
        // onResume and repeatSync, but preferences are read through getActivity() instead of
        // context.
        ContentResolver.setSyncAutomatically(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", true);
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putInt("eventId", ((Options)getActivity()).selectedEvent.getEventId());
        bundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
        bundle.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));

        ContentResolver.requestSync(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", bundle);
    }

    /**
     * Reports a rider as shown up. The user id comes in as params[0] and the JSON reply is read in
     * onPostExecute. Only an error reply produces a message, which goes to the activity through
     * showStatus.
     */
    private class shownUpAsyncTask extends AsyncTask<Object, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String response = null;
            try {
                MyNetwork network = new MyNetwork(getActivity());
                // When offline the task returns null, and onPostExecute then does nothing.
                if(network.isConnected()) {
                    LLConnection conn = new LLConnection(getActivity());
                    RestClient restClient = new RestClient(conn.getBaseUrl());
                    String userId = (String) params[0];

                    Request request = new Request("post-shownUp");
                    request.addParam("postTime", conn.getPublicKey());
                    request.addParam("hash", conn.getApiHash());
                    request.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                    request.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    request.addParam("systemId", "3");
                    request.addParam("eventId", String.valueOf(((Options)getActivity()).selectedEvent.getEventId()));
                    request.addParam("userId", (String) params[0]);

                    Response response1 = restClient.post(request);
                    if (response1 != null) {
                        response = response1.getResponse();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Null or empty bodies are ignored. A body that is not JSON or lacks the two keys is
            // reported to FirebaseCrash together with the raw text.
            if (s != null && !s.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    LoginDataBean loginDataBean = new LoginDataBean();
                    loginDataBean.setErrorMessage(jsonObject.getString("errorMessage"));
                    loginDataBean.setIsError(jsonObject.getString("isError"));

                    // Any isError value other than "false", compared case-insensitively, is
                    // treated as a failure and its message is shown.
                    if (!loginDataBean.getIsError().equalsIgnoreCase("false")) {
                        statusMsg = loginDataBean.getErrorMessage();
                        handler.post(showStatus);
                    }
                } catch (Exception e) {
                    // Send report to firebase.
                    Exception myException = new Exception("Error setting shown up. The error given is: " + e.getMessage()
                            + " and the result given by the api is: " + s);
                    FirebaseCrash.report(myException);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up a registrant on the server by whatever value it is given, which is the tag id on
     * devices other than 1 and 5. The screen is changed only when the reply has isError "false"
     * and a non-empty loginDetails token.
     */
    private class getRegistrantInfo extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request and shows the current loadMsg, which
            // displayScan has already set to "".
            handler.post(showLoadingMessage);
        }

        @Override
        protected String doInBackground(Object... params) {
            String response = null;
            try {
                MyNetwork network = new MyNetwork(getActivity());
                if (network.isConnected()) {
                    LLConnection conn = new LLConnection(getActivity());
                    RestClient restClient = new RestClient(conn.getBaseUrl());
                    String arg = (String) params[0];

                    Request request = new Request("get-registrant-by-number");
                    request.addParam("postTime", conn.getPublicKey());
                    request.addParam("hash", conn.getApiHash());
                    request.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                    request.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    request.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                    request.addParam("registrantNumber", arg);
                    request.addParam("systemId", "3");

                    Response response1 = restClient.get(request);
                    if (response1 != null) {
                        response = response1.getResponse();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null && !s.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    LoginDataBean loginDataBean = new LoginDataBean();
                    loginDataBean.setErrorMessage(jsonObject.getString("errorMessage"));
                    loginDataBean.setIsError(jsonObject.getString("isError"));

                    // A reply without loginDetails throws here, and the exception is only printed,
                    // so the screen keeps its cleared state.
                    JSONObject loginDetails = jsonObject.getJSONObject("loginDetails");
                    loginDataBean.setDeviceId(loginDetails.getString("deviceId"));
                    loginDataBean.setId(loginDetails.getString("id"));
                    loginDataBean.setToken(loginDetails.getString("token"));
                    loginDataBean.setUserId(loginDetails.getString("userId"));

                    if (loginDataBean.getIsError().equalsIgnoreCase("false") && loginDataBean.getToken() != null && !(loginDataBean.getToken().isEmpty())) {
                        if (!jsonObject.isNull("data")) {
                            JSONObject mainDataObject = jsonObject.getJSONObject("data");
                            JSONObject registrationDetails = mainDataObject.getJSONObject("registration");
                            JSONObject userDetails = mainDataObject.getJSONObject("user");
                            // Overwrites rNumber, which is shared with the scan path, so a later
                            // number lookup on devices 1 and 5 sees the server's number until the
                            // next read.
                            registrantsBeanList.clear();
                            RegistrantsBean registrantsBean = new RegistrantsBean();
                            registrantsBean.setObj(registrationDetails);
                            registrantsBean.setUserObj(userDetails);
                            registrantsBeanList.add(registrantsBean);
                            rClass = registrationDetails.getString("className");
                            rNumber = registrationDetails.getString("number");
                            String fName = userDetails.getString("firstName");
                            String lName = userDetails.getString("lastName");
                            rName = fName + " " + lName;
                            rUserId = userDetails.getString("id");
                            String tagId = registrationDetails.getString("tagId");

                            String classId = registrationDetails.getString("classId");
                            // Class colours are read from the local events provider by classId.
                            // Each matching row calls showRegistrant, so the last row's colours
                            // stay on screen and shown-up is posted once per row.
                            Cursor cursor = getActivity().getContentResolver().query(EventsProvider.Classes.CONTENT_URI, null, " classId=? ", new String[]{ classId }, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                while(cursor.moveToNext()) {
                                    String plateBgColor = cursor.isNull(cursor.getColumnIndex("plateBgColor")) ? "" : "#" + cursor.getString(cursor.getColumnIndex("plateBgColor"));
                                    String plateNumbColor = cursor.isNull(cursor.getColumnIndex("plateNumColor")) ? "" : "#" + cursor.getString(cursor.getColumnIndex("plateNumColor"));
                                    String helmetBgColor = cursor.isNull(cursor.getColumnIndex("helmetStkColor")) ? "" : "#" + cursor.getString(cursor.getColumnIndex("helmetStkColor"));
                                    int helmetBgShape = cursor.getInt(cursor.getColumnIndex("helmetStkShape"));

                                    showRegistrant(tagId, rName, rClass, rNumber, rUserId, plateNumbColor, plateBgColor, helmetBgColor, helmetBgShape);
                                }
                            } else {
                                showRegistrant(tagId, rName, rClass, rNumber, rUserId, "", "", "", 0);
                            }
                            // The cursor is closed only after all rows are drawn. The loading text
                            // is then cleared.
                            if (cursor != null) cursor.close();
                            loadMsg = "";
                            handler.post(showLoadingMessage);
                        } else {
                            // empty
                            if (scoringDevice==1 || scoringDevice == 5) {
                                // Devices 1 and 5 keep the number on screen. Name and class stay
                                // empty, so no shown-up call is made.
                                showRegistrant("", "", "", rNumber, rUserId, "", "", "", 0);
                            } else {
                                showRegistrant("", "", "", "", "", "", "", "", 0);
                            }
                            loadMsg = "";
                            handler.post(showLoadingMessage);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes the last shown-up error message to the activity for display.
     */
    private Runnable showStatus = new Runnable() {
        @Override
        public void run() {
            ((Options)getActivity()).displayMessage(statusMsg);
        }
    };
}
