/*
 * Shows the riders checked in at the selected race's current check and sends them off at the time
 * shown on the on-screen clock, either by button or automatically on a minute or interval
 * boundary. Tag reads arrive as EventBus DeviceResponseEvent messages, or as numbers typed on the
 * manual-entry layout, and are scored through the host Options activity; the list is then rebuilt
 * from ScoringProvider rows still marked scanned=1 and posted=0. A send-off appends each scanned
 * rider to the Options file, clears their scanned flag, stamps the time, vibrates and asks Options
 * to sync. Most shared state (checkNum, onNextMin, onNextHalfMin, selectedRace, raceModeInt) lives
 * on the host, so the fragment only works attached to an Options activity. Checkbox changes go
 * through a confirmation dialog that calls back confirmChangeHandler.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.fenbetra.adapters.CheckInAdapter;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.CheckInBean;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.utility.SoftKeyboard;
import com.fenbetra.utility.Utility;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class checkInStart extends Fragment implements CheckInAdapter.ListenerActivity{
    // Debugging
    private static final String TAG = writeTagsBT.class.getSimpleName();
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Registered in onResume and unregistered in onPause, so device responses are only delivered
     * while the fragment is resumed.
     */
    private EventBus bus = EventBus.getDefault();
    private TextView checkInTime, lastScan;
    private Button check, sOff, addNumber, btnClear;
    private ListView listView;
    private TextView txtAddNumber;
    private RelativeLayout rtlSendOff, rtlAddNumber;
    /**
     * Set when a checkbox listener opens the confirmation dialog and cleared at the end of
     * confirmChangeHandler; while it is true, the checkbox listeners ignore the setChecked calls
     * the code itself makes.
     */
    public Boolean confirmFlag = false;
    public Boolean use_racetimer = false;
    private CheckBox onMinuteBox, onHalfMinuteBox;
    private TextWatcher textWatcher;
    /**
     * Set true each time the view is built and cleared by onResume, so the device setup message is
     * posted once per view creation rather than on every resume.
     */
    public Boolean setupReading = true;
    /**
     * timekeeper and sprint are read from the selected race only in race mode 8; in other modes
     * they stay 0.
     */
    private int timekeeper = 0;
    private int sprint = 0;
    /**
     * Replaced in onResume by the "sendOffTime" preference (default 60) and used as the divisor in
     * the half-minute check, so the stored value must be non-zero.
     */
    private int sendOffInterval = 30;
    private Context context;
    private SoftKeyboard softKeyboard;
    /**
     * Overwritten from Options in onCreateView; it picks the layout and decides whether the
     * soft-keyboard handling and the last-scan label are used.
     */
    private int scoringDevice = 2;
    private Handler handler = new Handler();

    /**
     * Runs when the soft keyboard hides: it shows the send-off panel again, and a rule value of 0
     * removes the bottom alignment so the add-number panel returns to its normal place.
     */
    private Runnable hideKeyboard = new Runnable() {

        @Override
        public void run() {
            rtlSendOff.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rtlAddNumber.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            rtlAddNumber.setLayoutParams(lp);
        }

    };

    /**
     * Runs when the soft keyboard shows: it hides the send-off panel and pins the add-number panel
     * to the bottom of its parent.
     */
    private Runnable showKeyboard = new Runnable() {

        @Override
        public void run() {

            rtlSendOff.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rtlAddNumber.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            rtlAddNumber.setLayoutParams(lp);
        }

    };

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static checkInStart newInstance(String sectionNumber) {
        // The section number stored here is read back in onAttach; a fragment built without these
        // arguments would fail there.
        checkInStart fragment = new checkInStart();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void updateList(){
        showList();
    }

    /**
     * Returns the displayed clock text, the same string that a manual send-off uses as its
     * timestamp.
     */
    public String getTime(){
        return checkInTime.getText().toString();
    }

    /**
     * Changes only the button label; showList reads Options.checkNum, so the list reflects
     * whatever check number the host already holds.
     */
    public void changeCheckInTime( Integer checkNumber ){
        check.setText("Check #" + checkNumber.toString());
        showList();
    }

    /**
     * Applies a confirmed checkbox change, where type is "onM" or "onHM" and condition is the
     * requested checked state. The two modes exclude each other, and the manual send-off button is
     * visible only while both are off. For example, "onM" with true while the half-minute box is
     * checked sets onNextMin true and onNextHalfMin false, hides sOff and unchecks the half-minute
     * box. Because confirmFlag is still true, none of these setChecked calls opens another dialog.
     */
    public void confirmChangeHandler(String type, Boolean condition){
        if( type.equals("onM") ){

            if(condition){
                ((Options)getActivity()).onNextMin = true;
                onMinuteBox.setChecked(true);
                ((Options)getActivity()).onNextHalfMin = false;
                sOff.setVisibility(View.GONE);
                if( onHalfMinuteBox.isChecked() )
                    onHalfMinuteBox.setChecked(false);
            }
            else{
                ((Options)getActivity()).onNextMin = false;
                onMinuteBox.setChecked(false);
                if( !((Options)getActivity()).onNextHalfMin )
                    sOff.setVisibility(View.VISIBLE);
            }

        }
        else if( type.equals("onHM") ){

            if(condition){
                ((Options)getActivity()).onNextMin = false;
                ((Options)getActivity()).onNextHalfMin = true;
                onHalfMinuteBox.setChecked(true);
                sOff.setVisibility(View.GONE);
                if( onMinuteBox.isChecked() )
                    onMinuteBox.setChecked(false);
            }
            else{
                ((Options)getActivity()).onNextHalfMin = false;
                onHalfMinuteBox.setChecked(false);
                if( !((Options)getActivity()).onNextMin )
                    sOff.setVisibility(View.VISIBLE);
            }
        }
        // Cleared last so the programmatic setChecked calls above are ignored by the listeners. An
        // unknown type changes nothing but still clears the flag.
        confirmFlag = false;
    }

    @Override
    public void onResume() {
    	super.onResume();

        // Views are re-synced from the host flags because the host may have changed them while the
        // fragment was paused.
        if( ((Options)getActivity()).onNextHalfMin || ((Options)getActivity()).onNextMin )
            sOff.setVisibility(View.GONE);
        Boolean pendingConfirm = confirmFlag;
        confirmFlag = true;
        if(((Options)getActivity()).onNextMin)
            onMinuteBox.setChecked(true);
        if( ((Options)getActivity()).onNextHalfMin )
            onHalfMinuteBox.setChecked(true);
        confirmFlag = pendingConfirm;

        ((Options)getActivity()).checkIfRotationOn();
        // Re-read on every resume so a changed preference takes effect, and shown in the
        // half-minute checkbox label.
        sendOffInterval = Utility.getIntPreference(context, "sendOffTime", 60);
        onHalfMinuteBox.setText("On " + sendOffInterval + " Seconds");

        use_racetimer = ((Options)getActivity()).use_racetimer;
        // The LAN reader's tag stream scores check-ins only while reading is on.
        ((Options)getActivity()).startReading = true;

        // EventBus rejects registering the same subscriber twice, hence the guard.
        if(!bus.isRegistered(this))
            bus.register(this);

        // Only scoring device 4 gets the setup message, and only on the first resume after the
        // view is built.
        if(setupReading){
            if( scoringDevice == 4 )
                bus.post(new MessageToDeviceServiceEvent(8));
            setupReading = false;
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        // The keyboard callback exists only for device 3; any exception from unregistering is
        // printed and ignored.
        if( scoringDevice == 3 ){
            try{
                softKeyboard.unRegisterSoftKeyboardCallback();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
        if( scoringDevice == 3 ){
            softKeyboard.closeSoftKeyboard();
        }
        bus.unregister(this);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The instance survives configuration changes with its fields, but onCreateView still runs
        // again and rebuilds every view reference.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        // Read before inflating because the layout depends on it: device 3 gets the manual layout,
        // which has no last-scan label.
        scoringDevice = ((Options) getActivity()).scoringDevice;

        View rootView;
        if( scoringDevice == 3 )
            rootView = inflater.inflate(R.layout.activity_check_in_manual, container, false);
        else
            rootView = inflater.inflate(R.layout.activity_check_in_sendoff, container, false);

        rtlSendOff = (RelativeLayout)rootView.findViewById(R.id.rtlSendOff);

        check = (Button)rootView.findViewById(R.id.checkInSelect);
        checkInTime = (TextView)rootView.findViewById(R.id.checkInTime);
        Typeface typeFace = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        check.setTypeface(typeFace);

        // lastScan is looked up only outside device 3, and every later use is guarded the same
        // way.
        if( scoringDevice != 3 ) {
            lastScan = (TextView) rootView.findViewById(R.id.txtLastScan);
            lastScan.setText("");
        }
        sOff = (Button)rootView.findViewById(R.id.sendOffButton);

        int raceMode = ((Options)getActivity()).raceModeInt;

        // Race mode 8: sprint race
        if( raceMode == 8 ){
            sprint = ((Options) getActivity()).selectedRace.getSprint();
            timekeeper = ((Options) getActivity()).selectedRace.getTimekeeper();
        }

        String buttonText;
        // With timekeeper 1 in mode 8 the button reads "Start" and checkNum is forced to 1. Mode 6
        // leaves checkNum as it is. Otherwise checkNum takes checkInNum; with checkInNum 2 the
        // label is "Check #2 In" and checkNum becomes 2.
        if( timekeeper == 1 && raceMode == 8 ){
            ((Options)getActivity()).checkNum = 1;
            buttonText = "Start";
        }

        else if( raceMode == 6 )
            buttonText = "Start everyone together";
        else {
            buttonText = "Check #" + ((Options) getActivity()).checkInNum + " In";
            ((Options) getActivity()).checkNum = ((Options) getActivity()).checkInNum;
        }

        check.setText(buttonText);

        if(((Options)getActivity()).onNextHalfMin || ((Options)getActivity()).onNextMin )
            sOff.setVisibility(View.GONE);

        // Only race mode 6 reacts to a tap on this button; in the other modes it is just a label.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( raceMode == 6 )
                    ((Options)getActivity()).showStartRaceDialog();
            }
        });

        sOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual send-off uses whatever time the clock shows at the moment of the tap.
                checkInSendOff(checkInTime.getText().toString());
            }
        });

        listView = (ListView) rootView.findViewById(R.id.checkInList);
        showList();

        onMinuteBox = (CheckBox)rootView.findViewById(R.id.onMinute);
        onHalfMinuteBox = (CheckBox)rootView.findViewById(R.id.onHalfMinute);


        // The saved state is restored before the listeners are attached, so these calls open no
        // dialog.
        if(((Options)getActivity()).onNextMin)
            onMinuteBox.setChecked(true);

        if( ((Options)getActivity()).onNextHalfMin)
            onHalfMinuteBox.setChecked(true);

        // Reverts the user's tap at once, so the box keeps its old state, and asks for
        // confirmation with the requested state. The real change happens in confirmChangeHandler.
        // The revert fires this listener again, but the already set confirmFlag makes it return.
        onMinuteBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!confirmFlag) {
                            confirmFlag = true;
                            if( isChecked){
                                onMinuteBox.setChecked(false);

                                FragmentManager fm = getFragmentManager();
                                Options.confirmChange confirmDialog = new Options.confirmChange();
                                Bundle args = new Bundle();
                                args.putString("confirmType", "onM");
                                args.putBoolean("condition", true);
                                confirmDialog.setArguments(args);
                                confirmDialog.show(fm, "confirm_change");

                            }
                            else {
                                onMinuteBox.setChecked(true);

                                FragmentManager fm = getFragmentManager();
                                Options.confirmChange confirmDialog = new Options.confirmChange();
                                Bundle args = new Bundle();
                                args.putString("confirmType", "onM");
                                args.putBoolean("condition", false);
                                confirmDialog.setArguments(args);
                                confirmDialog.show(fm, "confirm_change");
                            }
                        }
                    }
                }
        );

        // Same confirm-then-apply flow as the minute box, tagged "onHM".
        onHalfMinuteBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!confirmFlag) {
                            confirmFlag = true;
                            if (isChecked) {
                                onHalfMinuteBox.setChecked(false);

                                FragmentManager fm = getFragmentManager();
                                Options.confirmChange confirmDialog = new Options.confirmChange();
                                Bundle args = new Bundle();
                                args.putString("confirmType", "onHM");
                                args.putBoolean("condition", true);
                                confirmDialog.setArguments(args);
                                confirmDialog.show(fm, "confirm_change");

                            } else {
                                onHalfMinuteBox.setChecked(true);

                                FragmentManager fm = getFragmentManager();
                                Options.confirmChange confirmDialog = new Options.confirmChange();
                                Bundle args = new Bundle();
                                args.putString("confirmType", "onHM");
                                args.putBoolean("condition", false);
                                confirmDialog.setArguments(args);
                                confirmDialog.show(fm, "confirm_change");

                            }
                        }
                    }
                }
        );

        // Fires on every change of the clock text and triggers the automatic send-off when the
        // enabled mode's boundary is reached.
        textWatcher =
            new TextWatcher() {

            String time;
            String seconds;
             public void afterTextChanged(Editable s) {
                if( onMinuteBox.isChecked() ) {
                    time = checkInTime.getText().toString();

                    // Seconds are the first two characters after the last colon; with no colon the
                    // whole string is used. For example, "10:15:00.3" gives "00.3", then "00",
                    // then 0. Text that is not a number there throws NumberFormatException.
                    int t = time.lastIndexOf(":");
                    seconds = time.substring(t + 1);
                    if( seconds.length() > 2 )
                        seconds = seconds.substring(0, 2);
                    int remainingMin = 60 - Integer.valueOf(seconds).intValue();
                    // remainingMin is 60 only when the seconds are 0, so this fires at the top of
                    // each minute. Further updates within the same second find no scanned rows
                    // left, so they do nothing.
                    if (remainingMin == 60) {
                        checkInSendOff(time);
                    }
                }
                else if( onHalfMinuteBox.isChecked() ){
                    time = checkInTime.getText().toString();

                    int t = time.lastIndexOf(":");
                    seconds = time.substring(t + 1);
                    if( seconds.length() > 2 )
                        seconds = seconds.substring(0, 2);
                    // With an interval of 30, seconds 00 and 30 trigger; with 60 only 00; with 45,
                    // both 00 and 45.
                    if( Integer.valueOf(seconds).intValue() % sendOffInterval == 0 )
                        checkInSendOff(time);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        checkInTime.addTextChangedListener(textWatcher);

        // Only the manual-entry layout has keyboard tracking and typed rider numbers.
        if( scoringDevice == 3 ){
            handler = new Handler();

            rtlAddNumber = (RelativeLayout)rootView.findViewById(R.id.rtlAddNumber);
            RelativeLayout mainLayout = (RelativeLayout)rootView.findViewById(R.id.mainLayout);
            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if( softKeyboard != null ){
                try{
                    softKeyboard.unRegisterSoftKeyboardCallback();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            softKeyboard = new SoftKeyboard(mainLayout, inputMethodManager);
            softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

                @Override
                public void onSoftKeyboardHide() {

                    handler.post(hideKeyboard);

                }

                @Override
                public void onSoftKeyboardShow() {

                    handler.post(showKeyboard);

                }
            });

            addNumber = (Button)rootView.findViewById(R.id.btnAddRiderNumber);
            btnClear = (Button)rootView.findViewById(R.id.btnCloseKeyboard);
            txtAddNumber = (TextView)rootView.findViewById(R.id.txtAddRiderNumber);

            addNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String addNumber = txtAddNumber.getText().toString();
                    if( !addNumber.isEmpty() ) {
                        // Typed numbers are scored like tag reads, at the current checkNum, with
                        // an empty third argument and device code 3.
                        TagBean tempTag = new TagBean(addNumber, ((Options) getActivity()).checkNum, "");
                        ((Options) getActivity()).scoreCheckIn(tempTag, 3);
                        txtAddNumber.setText("");
                    } else{
                        ((Options) getActivity()).displayMessage("Please enter a number.");
                        txtAddNumber.setText("");
                    }
                }
            });

            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtAddNumber.setText("");
                    // Clears the entry and closes the keyboard, which in turn fires the hide
                    // callback.
                    softKeyboard.closeSoftKeyboard();
                }
            });
        }

        // Set after the view is built so that the next onResume posts the device setup message.
        setupReading = true;

        return rootView;
    }

    private void showList(){

        // The check number; race mode 6 uses -1 so that every rider
        // shares one check.
        int checkNumber = ((Options)getActivity()).checkNum;

        if( ((Options)getActivity()).raceModeInt == 6 )
            checkNumber = -1;

        ArrayList<CheckInBean> tempList = new ArrayList<>();

        String checkArg = String.valueOf(checkNumber);
        String checkMode = "in"; // in,out
        String selectedRace = String.valueOf(((Options)getActivity()).selectedRace.getRaceId());

        Cursor riderCursor = null;
        // Lists rows still scanned and not posted, with checkType "in", for this check and race,
        // in ascending checkTime order.
        Cursor listCursor = getActivity().getContentResolver().query(ScoringProvider.CONTENT_URI, null, "checkNumber=? AND scanned=1 AND posted=0 AND checkType LIKE ? AND raceId = ?", new String[]{checkArg, checkMode, selectedRace}, "checkTime");

        try{
            int scanNumber = 0;
            if( listCursor != null && listCursor.getCount() != 0 && listCursor.moveToFirst()){
                do {
                    String rider = listCursor.getString(listCursor.getColumnIndex("riderId"));

                    // Only in mode 8 with sprint 1 is scanNumber the count of all "in" rows for
                    // this rider at this check, whatever their scanned or posted state, so repeat
                    // scans show up. Otherwise it is 1, and it is also 1 when the count query
                    // returns no cursor.
                    if( ((Options)getActivity()).raceModeInt == 8 ){
                        int sprint = ((Options)getActivity()).selectedRace.getSprint();
                        if( sprint == 1 ) {
                            String selection = "checkNumber=? AND checkType LIKE ? AND raceId=? AND riderId LIKE ?";

                            String racecheckMode = "in"; // in,out
                            String racecheckArg = String.valueOf(checkNumber);
                            String selectedRaceID = String.valueOf(((Options)getActivity()).selectedRace.getRaceId());

                            try {
                                riderCursor = getActivity().getContentResolver().query(ScoringProvider.CONTENT_URI, new String[]{"count(*)"}, selection, new String[]{racecheckArg, racecheckMode, selectedRaceID, rider}, null);
                                if( riderCursor != null ) {
                                    if( riderCursor.getCount() == 0 )
                                        scanNumber = 0;
                                    else{
                                        riderCursor.moveToFirst();
                                        scanNumber = riderCursor.getInt(0);
                                    }
                                } else
                                    scanNumber = 1;
                            } finally {
                                if( riderCursor != null)
                                    riderCursor.close();
                            }
                        }
                        else
                            scanNumber = 1;
                    }
                    else
                        scanNumber = 1;

                    CheckInBean tempCheck = new CheckInBean();
                    tempCheck.setRiderNumber(rider);
                    tempCheck.setScanNumber(scanNumber);
                    // A null, 0 or -1 classId marks the start as "scan"; any other class id marks
                    // it "class".
                    if( !listCursor.isNull(listCursor.getColumnIndex("classId")) ){
                        int classId = listCursor.getInt(listCursor.getColumnIndex("classId"));
                        if( (classId == -1) || (classId == 0) )
                            tempCheck.setStartType("scan");
                        else
                            tempCheck.setStartType("class");
                    } else{
                        tempCheck.setStartType("scan");
                    }

                    // Inserting at the front reverses the query order, so the newest check-in
                    // appears first.
                    tempList.add(0, tempCheck);

                } while(listCursor.moveToNext());
            }
        }
        finally {
            if(listCursor != null)
                    listCursor.close();
        }

        // Passes this fragment as the adapter's listener so that item removals call back into
        // RemoveCheckInItem.
        CheckInAdapter adapter = new CheckInAdapter(this, getActivity().getBaseContext(), tempList, ((Options)getActivity()).raceModeInt );

        listView.setAdapter(adapter);
    }

    private void checkInSendOff( String time ){

        int checkNumber = ((Options)getActivity()).checkNum;
        if( ((Options)getActivity()).raceModeInt == 6 )
            checkNumber = -1;

        int totalNumber = 0;
        // Unlike showList, this selects every scanned row for the check and race, with no posted
        // or checkType filter.
        Cursor scoreCursor = getActivity().getContentResolver().query(ScoringProvider.CONTENT_URI, null, "checkNumber=? AND scanned=1 AND raceId = ?", new String[]{String.valueOf(checkNumber), String.valueOf(((Options)getActivity()).selectedRace.getRaceId())}, null);
        try{
            if(scoreCursor != null) {
                totalNumber = scoreCursor.getCount();
                if (totalNumber != 0 && scoreCursor.moveToFirst()) {

                    String scanList = "";
                    do {

                        String rider = scoreCursor.getString(scoreCursor.getColumnIndex("riderId")).trim().toUpperCase();

                        try {
                            // For example, rider " ab12 " at "10:15:00" on check 2 gives
                            // "AB12,10:15:00,2,in", then a newline and another line separator. The
                            // file is opened in append mode and closed for each rider, and a write
                            // failure is ignored while the database update still goes ahead.
                            String record = rider + "," + time.trim() + "," + checkNumber + ",in\n";

                            //BufferedWriter for performance, true to set append to file flag
                            BufferedWriter buf = new BufferedWriter(new FileWriter(((Options) getActivity()).file, true));
                            buf.append(record);
                            buf.newLine();
                            buf.close();

                        } catch (IOException e) {
                        }

                        // With several riders each id is put in front, so riders A then B show as
                        // "A," and then "B,A,". A single rider shows just the id.
                        if( scoringDevice != 3 ) {
                            if (totalNumber > 1) {
                                scanList = rider + "," + scanList;
                                lastScan.setText(scanList);
                            } else
                                lastScan.setText(rider);
                        }

                    } while( scoreCursor.moveToNext() );

                }
            }
        } finally{
            if(scoreCursor != null)
                    scoreCursor.close();
        }

        // Clearing scanned and stamping the send-off time removes these riders from showList and
        // turns repeat triggers in the same second into no-ops. Then the phone vibrates for 500
        // ms, the host syncs and the list is rebuilt.
        if( totalNumber > 0 ) {
            ContentValues addRider = new ContentValues();
            addRider.put("scanned", 0);
            addRider.put("checkTime", time);

            getActivity().getContentResolver().update(ScoringProvider.CONTENT_URI, addRider, "raceId=? AND checkNumber=? AND scanned=1", new String[]{String.valueOf(((Options) getActivity()).selectedRace.getRaceId()), String.valueOf(checkNumber)});

            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            v.vibrate(500);

            ((Options) getActivity()).callSync();
            showList();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be Options, since the cast throws otherwise. The saved context is used for
        // the preference read in onResume.
        super.onAttach(activity);
        ((Options) activity).onSectionAttached(
                getArguments().getString(ARG_SECTION_NUMBER));
        context = getActivity();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponseEvent(DeviceResponseEvent event){
        // Only messageType 1 is handled: each non-null tag is scored with its EPC, the current
        // checkNum and its first-read value, and the list is rebuilt once after the whole batch.
        // MAIN thread mode lets the views be touched here.
        if( event.messageType == 1 ) {
            for( TagReadBean tag : event.tagList ){
                if( tag != null){
                    TagBean taggie = new TagBean(tag.getEpc(), ((Options) getActivity()).checkNum, tag.firstRead );
                    ((Options)getActivity()).scoreCheckIn(taggie, scoringDevice);
                }
            }
            updateList();
        }
    }

    @Override
    public void RemoveCheckInItem(CheckInBean checkInBean) {
        // Deletes the rider's rows the list shows (this check and race, scanned, not posted, "in"),
        // and does not rebuild the list itself.
        ContentResolver resolver = getActivity().getContentResolver();
        int check = ((Options)getActivity()).raceModeInt == 6 ? -1 : ((Options)getActivity()).checkNum;
        if( resolver != null)
            resolver.delete(ScoringProvider.CONTENT_URI, "riderId=? AND checkNumber=? AND scanned=1 AND posted=0 AND checkType LIKE ? AND raceId = ?", new String[]{checkInBean.getRiderNumber(), String.valueOf(check), "in", String.valueOf(((Options)getActivity()).selectedRace.getRaceId())});
    }
}
