/*
 * Reads nearby tags through RcpApi2, lists them, and writes an EPC built from the entered
 * participant number onto the tag the user taps, then reads again to confirm the new EPC. The tag
 * callbacks switch on readerStatus, which the code updates as it sends commands, so one success or
 * failure callback drives different steps. The usual path is startReadProcess, runnable filling
 * the list, a tap, a reserved-bank read, startWriteProcess_old, an optional lock and password
 * chain, writeToTag, then Verify and tagWritten. View work is posted to Handlers; use_racetimer
 * skips the password steps and changes the EPC layout.
 */
package com.fenbetra.promoters;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenbetra.adapters.TagReadAdapter;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.extensions.clearableEditText;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;
import com.talvivan.rcp.RcpApi2;
import com.talvivan.rcp.RcpLib;
import com.talvivan.rcp.iRcpEvent2;
import com.talvivan.utility.EpcConverter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

public class writeTagsArete extends Fragment implements iRcpEvent2 {

    /**
     * Each Handler binds to the looper of the thread that constructs this fragment, so the
     * runnables below, which change views and the tag list, run on that thread rather than inside
     * the reader callback itself.
     */
    private Handler handler = new Handler();
    private Handler handler2 = new Handler();
    private Handler handler3 = new Handler();
    private Handler handler4 = new Handler();

    /**
     * writeDone is posted through this handler alone, so onFailureReceived can cancel a pending
     * writeDone with removeCallbacks here; posted through another handler, it would escape that
     * cancel.
     */
    private Handler verifyHandler = new Handler();

    /**
     * Set from each report by showScan and from the tapped row in onItemClick; onSuccessReceived
     * in STATUS_EPC copies it into selEpc, the EPC that every later write and lock command
     * addresses.
     */
    private String scanId = "";

    /**
     * Rows shown in the list; onCreateView binds it to ma, so each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<TagReadBean> tags;
    /**
     * Tags rejected by validation outside fix mode; startReadProcess empties it before each read,
     * and runnable searches it only while allowTagFix is set.
     */
    private ArrayList<TagReadBean> tagsNotToWrite;
    private TagReadAdapter ma;

    private String msg;

    public View rootView;

    private static final String ARG_SECTION_NUMBER = "section_number";

    private clearableEditText edit;
    private CheckBox writeLLId;

    private int battery;

    private Button btnWriteTag;
    private Button btnVerify;
    private Button btnBack;
    private Button btnRead;

    private RegistrantsBean rb;

    private AudioManager mAudioManager = null;

    private ToggleButton aretePower;

    private ListView lv;

    private TextView batteryView;

    private String passedNumber = "";

    /**
     * Written by onBatteryStateReceived and shown by the showBattery runnable.
     */
    private String batteryText = "";

    /**
     * Set by the reserved-bank read in onTagMemoryReceived, and forced false in use_racetimer mode
     * and after a failed read; when true, startWriteProcess_old starts with lockTagEpc and the
     * password chain instead of writing the EPC at once.
     */
    private boolean needToSecure = false;
    private boolean regWrite = false;
    private boolean tagSelected = false;
    /**
     * Set by onResume for a registrant write and consumed by turnOnArete, which then schedules a
     * read.
     */
    private boolean startReading = false;
    /**
     * Fix mode, set after a failed EPC write and after a STATUS_HADVERIFY re-check runs out. While
     * set, invalid tags stay in the list, a tap skips the tag check and the registration sync, and
     * startWriteProcess_old builds the EPC from a random key instead of validateTag, clearing the
     * flag as it does.
     */
    private boolean allowTagFix = false;
    /**
     * True from a successful EPC write until the next writeToTag or handleFailedWrite; the default
     * branch of onFailureReceived uses it to choose between re-checking the written tag and
     * starting a fresh read.
     */
    private boolean hadWritten = false;
    /**
     * Copied from the host in each onResume.
     */
    private boolean use_racetimer = false;

    /**
     * Holds the number field's text, then its uppercase hex form once startWriteProcess_old has
     * run; that is why each path that posts startWriteProcess_old reloads it from the field first,
     * since converting twice would hex the hex.
     */
    private String toBeWritten = "";
    /**
     * Characters 8 to 15 of the reserved-bank reply; empty means lockTagEpc and writeTagPassword
     * authenticate with their zero default.
     */
    private String tmpPassword = "";

    /**
     * onAttach reads all three arguments back, so the fragment must be created through here; with
     * no arguments set, getArguments() returns null there.
     */
    public static writeTagsArete newInstance(String sectionNumber, int userId, String number) {
        writeTagsArete fragment = new writeTagsArete();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt("userId", userId);
        args.putString("number", number);
        fragment.setArguments(args);
        return fragment;
    }

    public writeTagsArete() {
    }

    /**
     * Only stores the report and posts runnable; runnable reads scanId and rssi when it runs, so
     * it sees whatever report was stored last.
     */
    public void showScan(String epc, int rssi) {
        this.scanId = epc;
        this.rssi = rssi;
        handler.post(runnable);
    }

    /**
     * Same pattern as showScan: msg is read when runnable2 runs on the handler's thread.
     */
    public void showMsg(String message) {
        this.msg = message;
        handler2.post(runnable2);
    }

    /**
     * The buttons are hidden only when close() returns normally; an exception is logged and
     * reported as false, with the buttons left as they were.
     */
    public boolean turnOffArete() {
        try {
            RcpApi2.getInstance().close();

            btnRead.setVisibility(View.INVISIBLE);
            btnWriteTag.setVisibility(View.INVISIBLE);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the reader and applies the stored power level, returning false if any of it throws.
     */
    public boolean turnOnArete() {
        // requestPermissions only starts the request and returns; the code below runs in the same
        // call without waiting for the user's answer.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            String[] permissionrequest = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(getActivity(), permissionrequest, 3);
        }
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            String[] permissionrequest = {Manifest.permission.MODIFY_AUDIO_SETTINGS};
            ActivityCompat.requestPermissions(getActivity(), permissionrequest, 2);
        }
        try {
            // Raises STREAM_MUSIC to its maximum, showing the system volume UI, whenever it is
            // below maximum before opening.
            if(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),  AudioManager.FLAG_SHOW_UI);
            }

            RcpApi2.getInstance().open();

            // The power level comes from a stored preference, 10 when unset.
            int power = Utility.getIntPreference(getActivity(), "aretePopPower", 10);
            RcpApi2.getInstance().setOutputPowerLevel(power);

            // Cleared before scheduling, so a later turnOnArete, such as the one the power toggle
            // triggers, does not start a second read; the 500 ms delay lets startReadProcess find
            // the reader open.
            if(startReading) {
                startReading = false;

                handler.postDelayed(startReadProcess,500);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onSessionReceived(int i) {

    }

    @Override
    public void onResetReceived() {

    }

    @Override
    public void onQueryParamReceived(int[] ints) {

    }

    /**
     * Only the verify states act on plain tag reports: each report's EPC, with its header dropped,
     * is compared with epcToVerify, the EPC last sent by writeToTag.
     */
    @Override
    public void onTagReceived(int[] ints) {
        String epc = EpcConverter.toString(0, ints);

        // drop the 4 leading header characters
        epc = epc.substring(4);

        // STATUS_CHECK_WRITE stops reading and moves to STATUS_FINISH_WRITE, whose success reply
        // then posts writeTagEpc.
        switch(readerStatus) {
            case STATUS_CHECK_WRITE:
                RcpApi2.getInstance().stopReadTags();
                readerStatus = STATUS_FINISH_WRITE;
                break;
            case STATUS_FILL:
                // verifyCount counts every report in this state, whichever tag sends it: reports 1
                // to 9 are checked for a match, and the 10th ends the verify even if it matches.
                // Example: eight reports of a neighbouring tag then one of the written tag verify
                // it; nine of the neighbour make the 10th give up.
                verifyCount = verifyCount + 1;

                if(verifyCount < 10) {
                    if (epc.equals(epcToVerify)) {
                        RcpApi2.getInstance().stopReadTags();

                        // With RSSI 0, showScan puts the verified tag back into the emptied list;
                        // tagWritten then records the write for a registrant, and resetToRead
                        // hides both buttons.
                        showScan(epc, 0);

                        handler2.post(tagWritten);
                        readerStatus = STATUS_EMPTY;
                        handler3.post(resetToRead);

                        showMsg("Write verified...");
                    }
                } else {
                    // Resetting the count lets the next Verify start from zero; startOver clears
                    // the list and buttons, so the user must read again.
                    verifyCount = 0;
                    showMsg("Cannot verify. Try again.");

                    readerStatus = STATUS_READ;

                    RcpApi2.getInstance().stopReadTags();
                    handler.post(startOver);
                }
                break;
            case STATUS_HADVERIFY: // checking a write that reported a failure
                verifyCount = verifyCount + 1;

                // Same counting as STATUS_FILL with a wider window: this re-check, started by
                // handleFailedWrite after a failure that followed a successful write, checks up to
                // 14 reports before giving up.
                if(verifyCount < 15) {
                    if (epc.equals(epcToVerify)) {
                        RcpApi2.getInstance().stopReadTags();

                        showScan(epc, 0);

                        handler2.post(tagWritten);
                        readerStatus = STATUS_EMPTY;
                        handler3.post(resetToRead);

                        showMsg("Write verified...");
                    }
                } else {
                    verifyCount = 0;
                    showMsg("There was an error and cannot verify. Please try again.");

                    // Giving up here turns on fix mode, so the next read lists the tag even if
                    // validation now rejects it, and lets it be written again.
                    allowTagFix = true;
                    readerStatus = STATUS_READ;

                    RcpApi2.getInstance().stopReadTags();
                    handler.post(startOver);
                }
                break;
        }
    }

    /**
     * Called when the power toggle turns on: only Read is offered, and STATUS_EMPTY makes both tag
     * callbacks ignore reports until a read starts.
     */
    public void resetButtons() {
        readerStatus = STATUS_EMPTY;

        btnRead.setVisibility(View.VISIBLE);
        btnWriteTag.setVisibility(View.INVISIBLE);
        btnVerify.setVisibility(View.INVISIBLE);
    }

    /**
     * The host activity must be an Options, or the cast throws; the arguments from newInstance are
     * copied here, before onCreateView uses them to prefill the number.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));
        passedUserId = getArguments().getInt("userId");
        passedNumber = getArguments().getString("number");
    }

    @Override
    public void onTagMemoryLongReceived(int[] ints) {

    }

    /**
     * Only the STATUS_PASSWORD reply matters: it answers the read requested from
     * onSuccessReceived, and whatever it shows, the write continues through startWriteProcess_old.
     */
    @Override
    public void onTagMemoryReceived(int[] data) {
        String hexString = EpcConverter.toString(0, data);

        switch(readerStatus) {
            case STATUS_PASSWORD:
                RcpApi2.getInstance().stopReadTags();

                // Three outcomes: an all-zero reply needs securing with tmpPassword left empty;
                // any other reply except the value writeTagPassword writes needs securing with
                // characters 8 to 15 kept, e.g. 1111111122222222 keeps 22222222; a tag already
                // holding the written value is written without securing.
                if(hexString.equals("0000000000000000")) {
                    needToSecure = true;

                    tmpPassword = "";
                } else if(!hexString.equals("8989898989898989")) {
                    needToSecure = true;

                    // the reserved bank holds the kill password, then the access password
                    tmpPassword = hexString.substring(8,16);
                } else {
                    needToSecure = false;
                }

                toBeWritten = edit.getText().toString();

                handler4.post(startWriteProcess_old);
                break;
        }
    }

    @Override
    public void onSelectParamReceived(int[] ints) {

    }

    @Override
    public void onReaderInfoReceived(int[] ints) {

    }

    /**
     * Success replies are routed by readerStatus. The secured path runs lockTagEpc,
     * writeTagPassword, lockTagRfu, then writeToTag; each later step is posted 100 ms after the
     * previous one's success, with the state set first so the next reply lands in the right case.
     */
    @Override
    public void onSuccessReceived(int[] ints, int i) {
        switch(readerStatus) {
            case STATUS_WRITE:
                // STATUS_EMPTY means a failure arriving before the user verifies falls to the
                // default branch of onFailureReceived, which sees hadWritten and re-checks the
                // tag.
                readerStatus = STATUS_EMPTY;

                showMsg("Write complete. Please wait for verify button.");

                hadWritten = true;

                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);

                // Verify appears only after 3000 ms without a failure; a failure in between
                // removes this callback.
                verifyHandler.postDelayed(writeDone, 3000);
                break;
            case STATUS_LOCK_EPC:
                // The lock sent by lockTagEpc succeeded; the password write comes next, its retry
                // counter back at 1.
                isWritingPassCnt = 1; // reset counter

                readerStatus = STATUS_PASSCODE;

                handler.postDelayed(writeTagPassword, 100);
                break;
            case STATUS_PASSCODE:
                isLockingPassCnt = 1; // reset counter

                readerStatus = STATUS_LOCK_PASS;

                handler2.postDelayed(lockTagRfu, 100);
                break;
            case STATUS_LOCK_PASS:
                // After lockTagRfu, the chain ends with the EPC write, which writeToTag sends with
                // the same access password lockTagRfu used; readerStatus stays STATUS_LOCK_PASS
                // until writeToTag sets STATUS_WRITE.
                isWritingEpcCnt = 1; // reset counter

                handler3.postDelayed(writeTagEpc, 100);
                break;
            case STATUS_EPC:
                // selEpc is refreshed from the tapped tag here, before any command addresses it.
                selEpc = scanId;

                if(!use_racetimer) {
                    // read the tag's current password first
                    String tmpEpc = selEpc;
                    readerStatus = STATUS_PASSWORD;

                    // The reply to this read arrives in onTagMemoryReceived and a failure in the
                    // STATUS_PASSWORD case of onFailureReceived; both continue to
                    // startWriteProcess_old.
                    RcpApi2.getInstance().readFromTagMemory(0L, RcpLib.convertStringToByteArray(tmpEpc), 0, 0, 0);
                } else {
                    // use_racetimer mode skips the password read and the lock chain, so the EPC is
                    // written at once.
                    needToSecure = false;
                    toBeWritten = edit.getText().toString();

                    handler4.post(startWriteProcess_old);
                }
                break;
            case STATUS_FINISH_WRITE:
                readerStatus = STATUS_WRITE;

                handler.postDelayed(writeTagEpc, 100);
                break;
        }
    }

    /**
     * Failure replies are routed the same way: lock and password steps retry after 100 ms up to a
     * limit, a failed EPC write switches to fix mode and reads again, and states without their own
     * case fall to the default branch.
     */
    @Override
    public void onFailureReceived(int[] ints) {
        switch(readerStatus) {
            case STATUS_PASSCODE: // failed to set password
                // Counters start at 1 and grow after every failure: failures 1 to 5 retry, and the
                // 6th in a row gives up, empties the state and re-offers Write through readDone.
                // Each counter is reset to 1 before its step first runs.
                if(isWritingPassCnt > 5) {
                    showMsg("Tag writing failed 5 times. Please replace tag.");
                    readerStatus = STATUS_EMPTY;
                    handler4.post(readDone);
                } else {
                    showMsg("Password write failed. Trying again, please wait...");
                    handler.postDelayed(writeTagPassword, 100);
                }
                isWritingPassCnt++;
                break;
            case STATUS_LOCK_PASS:
                if(isLockingPassCnt > 5) {
                    showMsg("Tag writing failed 5 times. Please replace tag.");
                    readerStatus = STATUS_EMPTY;

                    handler4.post(readDone);
                } else {
                    showMsg("Locking password failed. Trying again, please wait...");
                    handler.postDelayed(lockTagRfu, 100);
                }
                isLockingPassCnt++;
                break;
            case STATUS_LOCK_EPC:
                if(isLockingEpcCnt > 5) {
                    showMsg("Tag writing failed 5 times. Please replace tag.");
                    readerStatus = STATUS_EMPTY;

                    handler4.post(readDone);
                } else {
                    handler.postDelayed(lockTagEpc, 100);
                    showMsg("Lock epc failed. Trying again, please wait...");
                }
                isLockingEpcCnt++;
                break;
            // A failure while verifying restarts the verify read; verifyCount is not reset, so the
            // report limit holds across restarts.
            case STATUS_FILL:
                RcpApi2.getInstance().startReadTags(0, 0, 0);

                readerStatus = STATUS_FILL;
                break;
            // allowTagFix lets the tag show up on the next read even if validation now rejects it;
            // the user must tap it again to retry.
            case STATUS_WRITE: // failure to write
                showMsg("The write failed. Now reading tags again, then choose the tag that had failed even if it is now showing invalid.");
                allowTagFix = true;

                readerStatus = STATUS_EMPTY;
                handler.post(startReadProcess);
                break;
            case STATUS_READ:
                break;
            // A failed password read continues without securing, so the EPC is written directly
            // with the access password of writeToTag.
            case STATUS_PASSWORD:
                RcpApi2.getInstance().stopReadTags();
                needToSecure = false;
                toBeWritten = edit.getText().toString();

                handler4.post(startWriteProcess_old);
                break;
            // if failure, get tag status
            default:
                // Covers states such as STATUS_EMPTY after a successful write. Removing writeDone
                // keeps Verify hidden; with hadWritten set, the last EPC write reported success,
                // so handleFailedWrite reads again to see whether the new EPC is on the tag.
                verifyHandler.removeCallbacks(writeDone);

                if(hadWritten) {
                    showMsg("Checking write...");

                    handler4.post(handleFailedWrite);
                } else {
                    showMsg("There was a failure. Please try again.");

                    handler.post(startReadProcess);
                }
                break;
        }
    }

    @Override
    public void onChannelReceived(int i, int i1) {

    }

    @Override
    public void onTxPowerLevelReceived(int i) {

    }

    @Override
    public void onRegionReceived(int i) {

    }

    @Override
    public void onFhLbtReceived(int[] ints) {

    }

    @Override
    public void onGenericTransportReceived(int i, int[] ints) {

    }

    /**
     * Handles the RSSI reports of the read that startReadProcess starts; only STATUS_READ acts on
     * them.
     */
    @Override
    public void onTagWithRssiReceived(int[] ints, int rssiVal) {

        String epc = EpcConverter.toString(0, ints);

        // drop the 4 leading header characters
        epc = epc.substring(4);

        switch(readerStatus) {
            case STATUS_READ: // reading tags
                readCount = readCount + 1;

                // readCount counts every report: reports 1 to 20 reach the list through showScan,
                // and the 21st stops reading without being listed. Example: one tag reporting 25
                // times has its RSSI updated 20 times, then reading stops.
                if(readCount > 20) {
                    readerStatus = STATUS_READ;

                    handler.post(resetToRead);

                    RcpApi2.getInstance().stopReadTags();
                } else {
                    showScan(epc, rssiVal);
                }
                break;
        }
    }

    /**
     * Turns the reader's current, minimum and maximum readings into a percentage rounded to a step
     * of 25.
     */
    @Override
    public void onBatteryStateReceived(int[] ints) {
        int cur;
        int min;
        int max;

        if (ints.length < 3) {
            return;
        }

        // Each value keeps only its low 8 bits, so it reads as 0 to 255.
        cur = ints[0] & 0xFF;
        min = ints[1] & 0xFF;
        max = ints[2] & 0xFF;

        // Equal bounds would divide by zero below; widening max by 1 avoids that.
        if (min == max) {
            max = max + 1;
        }

        // Example: cur 150, min 100, max 200 gives 50, plus 12 is 62, divided by 25 is 2, times 25
        // shows 50%; cur 190 gives 90, 102, 4, so 100%. A cur below min gives a negative value,
        // clamped to 0.
        battery = (100 * (cur - min)) / (max - min);

        battery = battery + 12;
        battery = (battery / 25);
        battery = battery * 25;

        if(battery > 100) {
            battery = 100;
        } else if (battery < 0)  {
            battery = 0;
        }

        batteryText = String.valueOf(battery) + "%";

        handler3.post(showBattery);
    }

    /**
     * Hex of the string's bytes in the default charset, e.g. "12" gives "3132". BigInteger drops
     * leading zero bytes and %x adds no padding, so the result has odd length when the first byte
     * is below 0x10, and "" gives "0".
     */
    public String toHex(String arg) {
        return String.format("%x", new BigInteger(1, arg.getBytes()));
    }

    /**
     * Builds the views and wires the list, the buttons and the power toggle; no reader command is
     * sent here, since onResume opens the reader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.write_tags, container, false);

        Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");

        TextView textView = (TextView) rootView.findViewById(R.id.txtTitle1);
        textView.setTypeface(fontFace);

        textView = (TextView) rootView.findViewById(R.id.txtTitle2);
        textView.setTypeface(fontFace);

        batteryView = (TextView) rootView.findViewById(R.id.txtBattery);
        batteryView.setVisibility(View.VISIBLE);
        batteryView.setText("");

        tagsNotToWrite = new ArrayList<TagReadBean>();

        tags = new ArrayList<TagReadBean>();
        ma = new TagReadAdapter(getActivity().getBaseContext(), tags);

        lv = (ListView)rootView.findViewById(R.id.listTags);
        lv.setAdapter(ma);
        // Tapping a row picks the tag to write; nothing is selected without a number in the field.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                toBeWritten = edit.getText().toString();

                if(toBeWritten.equalsIgnoreCase("")) {
                    ((Options) getActivity()).displayMessage("Please enter participant number!");
                } else {
                    TagReadBean tmp = ma.getTagAtPosition(position);

                    String username = Utility.getStringPreference(getActivity(), "userName", "");

                    // The fix mode and the "tester" user skip the FenbeTra-tag check and the
                    // registration sync step.
                    if(allowTagFix || (username.equals("tester") && !use_racetimer)) {
                        // remove all other tags
                        Iterator<TagReadBean> checkIter = tags.iterator();

                        // Rows are removed through the iterator, since removing from tags inside a
                        // for-each loop would throw ConcurrentModificationException.
                        while (checkIter.hasNext()) {
                            TagReadBean tb = checkIter.next();

                            if(!tb.getEpc().equals(tmp.getEpc())) {
                                checkIter.remove();
                            }
                        }

                        ma.notifyDataSetChanged();

                        showMsg("Tag selected. Please wait...");
                        // STATUS_EPC is set before stopReadTags, so the success reply that follows
                        // reaches the STATUS_EPC case of onSuccessReceived.
                        readerStatus = STATUS_EPC;
                        scanId = tmp.getEpc();

                        selEpc = scanId;

                        RcpApi2.getInstance().stopReadTags();
                    } else {
                        // In use_racetimer mode runnable calls setIsFenbeTra(true) for each tag it
                        // lists, so this check passes for any row there.
                        if(tmp.isFenbeTra()) {
                            try {
                                // Records the tag-to-number mapping before the write starts. If
                                // that fails, the user is told and the write does not start.
                                registrationSyncData(toBeWritten, tmp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ((Options) getActivity()).displayMessage("Could not save the tag number. The tag was not written.");
                                return;
                            }

                            // remove all other tags
                            Iterator<TagReadBean> checkIter = tags.iterator();

                            while (checkIter.hasNext()) {
                                TagReadBean tb = checkIter.next();

                                if(!tb.getEpc().equals(tmp.getEpc())) {
                                   checkIter.remove();
                                }
                            }

                            ma.notifyDataSetChanged();

                            readerStatus = STATUS_EPC;
                            scanId = tmp.getEpc();

                            selEpc = scanId;

                            RcpApi2.getInstance().stopReadTags();
                        } else {
                            ((Options) getActivity()).displayMessage("Not a FenbeTra tag");
                        }
                    }
                }
            }
        });

        writeLLId = (CheckBox)rootView.findViewById(R.id.chkWriteLLID);

        edit = (clearableEditText)rootView.findViewById(R.id.txtAddRiderNumber);
        // The number is prefilled only when newInstance got a user id other than -1 and a
        // non-empty number.
        if(passedUserId != -1 && !"".equals(passedNumber)) {
            edit.setText(String.valueOf(passedNumber));
            writeLLId.setChecked(false);
        } else {
            writeLLId.setChecked(false);
        }

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        btnWriteTag = (Button) rootView.findViewById(R.id.writeTag);
        btnWriteTag.setTypeface(fontFace);
        btnWriteTag.setVisibility(View.INVISIBLE);
        // Manual retry after readDone: reloads the field and reruns startWriteProcess_old against
        // the selEpc still set from the last tap.
        btnWriteTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toBeWritten = edit.getText().toString();

                handler4.post(startWriteProcess_old);
            }
        });

        btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setTypeface(fontFace);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Options) getActivity()).switchToRegistrationListScreen();
            }
        });

        btnVerify = (Button) rootView.findViewById(R.id.btnVerify);
        btnVerify.setTypeface(fontFace);
        btnVerify.setVisibility(View.INVISIBLE);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Clearing selEpc makes startWriteProcess_old refuse another write until a new tap
                // selects a tag.
                selEpc = "";

                if (RcpApi2.getInstance().isOpen()) {
                    btnVerify.setVisibility(View.INVISIBLE);

                    verifyCount = 0;
                    tags.clear();
                    ma.notifyDataSetChanged();

                    readerStatus = STATUS_FILL;
                    // verifyCount and the list are reset before the read starts, since every
                    // report in STATUS_FILL is counted and a match is shown in the list.
                    RcpApi2.getInstance().startReadTags(0, 0, 0);
                } else {
                    turnOnArete();

                    ((Options) getActivity()).displayMessage("The Arete Pop is not on or plugged in yet. Trying to turn on again...");
                }
            }
        });

        btnRead = (Button) rootView.findViewById(R.id.btnRead);
        btnRead.setTypeface(fontFace);
        btnRead.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

                if(getView() != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                handler.post(startReadProcess);
            }
         });

        aretePower = (ToggleButton) rootView.findViewById(R.id.aretePower);
        aretePower.setTypeface(fontFace);
        // Turning on opens the reader and offers only Read; turning off closes it and drops the
        // list. setChecked calls in onPause and onResume run this listener too when the state
        // changes.
        aretePower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if(isChecked) {
                    turnOnArete();
                    resetButtons();
                } else {
                    turnOffArete();

                    // clear tags n what not
                    tags.clear();
                    ma.notifyDataSetChanged();

                    readerStatus = STATUS_EMPTY;
                    btnWriteTag.setVisibility(View.INVISIBLE);
                    btnVerify.setVisibility(View.INVISIBLE);
                }
            }
        });

        if(mAudioManager.isWiredHeadsetOn()) {
            aretePower.setClickable(true);
        } else {
            aretePower.setClickable(false); // disable turning on arete power if power port is not connected
        }

        ((Options)getActivity()).startReading = false;

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        if(getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        return rootView;
    }

    /**
     * Saves the tapped tag's EPC and the raw field text, not its hex form, for the host's selected
     * race, then asks the host to sync. Exceptions are not caught here, so the caller's catch
     * decides that the tag is not selected.
     */
    private void registrationSyncData(String toBeWritten, TagReadBean tmp) {

        RegistrationSyncBean rsb = new RegistrationSyncBean();

        rsb.setTagId(tmp.getEpc());
        rsb.setNumber(toBeWritten);
        rsb.setPosted(0);
        rsb.setScanned(0);
        rsb.setPrepost(0);

        Options o = (Options) getActivity();
        int raceId = o.selectedRace.getRaceId();

        rsb.setRaceId(raceId);
        rsb.setSyncTime("");

        String tagId = tmp.getEpc();
        String race = String.valueOf(raceId);

        Uri uri = RegistrationSyncProvider.CONTENT_URI;
        // A row for this tag and race is updated in place, otherwise a new one is inserted, so
        // rewriting a tag in the same race adds no rows.
        Cursor cursor = getActivity().getContentResolver().query(uri, null,"tagId=? AND raceId=?",
                new String[] {String.valueOf(tagId), race} , null);

        if(cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                getActivity().getContentResolver().update(RegistrationSyncProvider.CONTENT_URI,
                        rsb.getContentValues(), "tagId=? AND raceId=?",
                        new String[] {String.valueOf(tagId), race});
            }
        } else {
            getActivity().getContentResolver().insert(RegistrationSyncProvider.CONTENT_URI, rsb.getContentValues());
        }

        if(cursor != null) {
            cursor.close();
        }

        ((Options) getActivity()).callSync();
    }

    /**
     * Stops reading and turns the toggle off, whose listener then closes the reader and clears the
     * list; Back stays hidden until onResume shows it for a registrant write.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options)getActivity()).startReading = false;

        if (RcpApi2.getInstance().isOpen()) {
            RcpApi2.getInstance().stopReadTags();

            aretePower.setChecked(false);
        }

        btnBack.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks up a registrant handed over by the host: rb is taken and the host's copies cleared, so
     * each handover is used once, and startReading makes turnOnArete begin a read.
     */
    @Override
    public void onResume() {
        super.onResume();

        use_racetimer = ((Options)getActivity()).use_racetimer;

        if(((Options)getActivity()).regWrite && ((Options)getActivity()).tagWrittenRegistrant != null) {
            rb = ((Options)getActivity()).tagWrittenRegistrant;
            ((Options)getActivity()).tagWrittenRegistrant = null;

            regWrite = true;
            ((Options)getActivity()).regWrite = false;

            btnBack.setVisibility(View.VISIBLE);

            startReading = true;
        }

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        if(getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // Registers for reader callbacks on every resume, before the reader is opened below.
        RcpApi2.getInstance().setOnRcpEventListener(this);

        if(mAudioManager.isWiredHeadsetOn()) {

            turnOnArete();
            // If the toggle was off, setChecked runs its listener, which calls turnOnArete again
            // and resetButtons; startReading is already false by then, so only the
            // startReadProcess scheduled by the first call runs, 500 ms later.
            aretePower.setChecked(true);
        } else {
            ((Options)getActivity()).displayMessage("Please connect an Arete Pop.");
        }

        // ignore the sensor when auto-rotate is on
        if(((Options)getActivity()).checkIfRotationOn()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    private Runnable resetToRead = new Runnable() {
        public void run() {
            btnWriteTag.setVisibility(View.INVISIBLE);
            btnVerify.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * -1 until onAttach copies the newInstance argument; onCreateView prefills the number only
     * when it is not -1.
     */
    private int passedUserId = -1;

    /**
     * The values are only compared in switches, so each just has to be distinct.
     */
    private static final int STATUS_PASSCODE = 5;
    private static final int STATUS_READ = 1;
    private static final int STATUS_PASSWORD = 2;
    private static final int STATUS_LOCK_PASS = 6;
    private static final int STATUS_LOCK_EPC = 4;
    private static final int STATUS_EPC = 8;
    private static final int STATUS_WRITE = 3;
    private static final int STATUS_FILL = 7;
    private static final int STATUS_EMPTY = 0;
    private static final int STATUS_CHECK_WRITE = 10;
    private static final int STATUS_HADVERIFY = 12;
    private static final int STATUS_FINISH_WRITE = 11;

    /**
     * Single state shared by all reader callbacks; what a success or failure reply means depends
     * on its value when the reply arrives.
     */
    private int readerStatus = STATUS_EMPTY;

    /**
     * Retry counters for the secured write chain; onFailureReceived compares them with its limit
     * of 5.
     */
    private int isWritingEpcCnt = 1;
    private int isLockingEpcCnt = 1;
    private int isWritingPassCnt = 1;
    private int isLockingPassCnt = 1;

    private int rssi = 0;
    private int readCount = 0;
    private int verifyCount = 0;

    private String selEpc = "";
    private String epcToWrite = "";
    private String epcToVerify = "";

    /**
     * Sends epcToWrite to the tag at selEpc; its success and failure arrive in the STATUS_WRITE
     * cases.
     */
    private void writeToTag() {
        hadWritten = false;

        // Copied before sending, so Verify compares reports with exactly the value written here.
        epcToVerify = epcToWrite;

        String tmpEpc = selEpc;
        readerStatus = STATUS_WRITE;

        // use_racetimer tags are written with access password 0, others with the same access
        // password lockTagRfu uses.
        if(use_racetimer) {
            long accessPassword = Long.parseLong("00000000", 16);

            RcpApi2.getInstance().writeToTagMemory(accessPassword, RcpLib.convertStringToByteArray(tmpEpc), 1, Integer.parseInt("2", 16), RcpLib.convertStringToByteArray(epcToWrite));
        } else {
            long accessPassword = Long.parseLong("89898989", 16);

            RcpApi2.getInstance().writeToTagMemory(accessPassword, RcpLib.convertStringToByteArray(tmpEpc), 1, Integer.parseInt("2", 16), RcpLib.convertStringToByteArray(epcToWrite));
        }
    }

    /**
     * Merges one report into the list: a known EPC only gets its RSSI updated; a new one is
     * validated and added with a rider number and year, or, if invalid, kept out of the list
     * unless fix mode is on.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            boolean found = false;

            String epc = scanId;

            for (Iterator<TagReadBean> it = tags.iterator(); it.hasNext();) {
                TagReadBean tmp = it.next();

                if(tmp.getEpc().equals(epc)) {
                    // attach rssi value to bean
                    tmp.setRssi(rssi);

                    found = true;

                    break;
                }
            }

            if(found) {
                ma.notifyDataSetChanged();
            } else {
                // In fix mode, tags held back earlier as invalid are matched too, so they are not
                // validated again.
                if(allowTagFix && tagsNotToWrite.size() > 0) {
                    for(Iterator<TagReadBean> it = tagsNotToWrite.iterator(); it.hasNext(); ) {
                        TagReadBean tmp = it.next();

                        if(tmp.getEpc().equals(epc)) {
                            // attach rssi value to bean
                            tmp.setRssi(rssi);

                            found = true;

                            break;
                        }
                    }

                    if(found) {
                        ma.notifyDataSetChanged();
                    }
                }
                // new tag: validate it and add it to the list
                if(!found) {
                    TagReadBean bean = new TagReadBean();

                    try {
                        if(!use_racetimer) {
                            // Validation uses the EPC, the host's scoringDevice, the selected
                            // event's id and the one_time_tag preference, 0 when unset.
                            TagValuesBean tvb = Utility.validateTag(epc, ((Options) getActivity()).scoringDevice, ((Options) getActivity()).selectedEvent.getEventId(), Utility.getIntPreference(getActivity(), "one_time_tag", 0));

                            if(tvb.getIsFenbeTraTag()) {
                                // A year of -1 is listed as "New Tag" with no year.
                                if (tvb.getYear() == -1) {
                                    bean.setEpc(epc);
                                    bean.setRiderNumber("New Tag");
                                    bean.setYearWritten("");
                                    bean.setRssi(rssi);
                                    bean.setIsFenbeTra(true);

                                    if(!bean.getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
                                        tags.add(bean);
                                    }
                                } else {
                                    bean.setEpc(epc);
                                    bean.setRiderNumber(tvb.getParticipantId());

                                    if(tvb.isOneTimeTag()) {
                                        bean.setYearWritten("Event Tag");
                                    } else {
                                        // The year is prefixed with "20", so 19 shows as 2019.
                                        bean.setYearWritten("20" + String.valueOf(tvb.getYear()));
                                    }

                                    bean.setRssi(rssi);
                                    bean.setIsFenbeTra(true);

                                    if(!bean.getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
                                        tags.add(bean);
                                    }
                                }

                                // A valid FenbeTra tag seen while verifying ends the verify and
                                // clears the pending write state.
                                if(readerStatus == STATUS_FILL) {
                                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(500);

                                    ((Options) getActivity()).displayMessage("Tag is verified.");

                                    selEpc = "";
                                    epcToWrite = "";
                                    needToSecure = false;

                                    btnVerify.setVisibility(View.INVISIBLE);

                                    readerStatus = STATUS_EMPTY;
                                }
                            } else {
                                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);

                                bean.setEpc(epc);

                                // -3 is labelled "Expired Event Tag"; any other year leaves the
                                // label empty.
                                if (tvb.getYear() == -3) {
                                    bean.setYearWritten("Expired Event Tag");
                                } else {
                                    bean.setYearWritten("");
                                }

                                bean.setRiderNumber("Invalid Tag");

                                bean.setRssi(rssi);
                                bean.setIsFenbeTra(false);

                                // Outside fix mode this is false because the rider number was set
                                // to "Invalid Tag" just above, so invalid tags are listed only in fix mode.
                                if(allowTagFix || !bean.getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
                                    tags.add(bean);
                                }

                                if(!allowTagFix) {
                                    tagsNotToWrite.add(bean);
                                }
                            }
                        } else {
                            // use race timer style
                            TagValuesBean tvb = Utility.validateTag(epc, ((Options) getActivity()).scoringDevice, ((Options) getActivity()).selectedEvent.getEventId(), Utility.getIntPreference(getActivity(), "one_time_tag", 0));

                            TagValuesBean ttmp;

                            // In use_racetimer mode a tag that passes validation is shown as
                            // locked; any other is decoded from its EPC.
                            if(tvb.getIsFenbeTraTag()) {
                                ttmp = tvb;

                                ttmp.setParticipantId("LL Tag (Locked)");
                            } else {
                                ttmp = new TagValuesBean();

                                // An EPC with "00" at characters 12 and 13 is decoded: its first
                                // 12 hex characters become text two at a time, skipping "00"
                                // pairs. Example: 000000313233 followed by 00 gives "123".
                                // Anything else is listed as "Other".
                                if (epc.substring(12, 14).equals("00")) {
                                    String hexep = epc.substring(0, 12);

                                    StringBuilder output = new StringBuilder(hexep.length() / 2);
                                    for (int i = 0; i < hexep.length(); i += 2) {
                                        String str = "" + hexep.charAt(i) + hexep.charAt(i + 1);

                                        if (!str.equals("00")) {
                                            output.append((char) Integer.parseInt(str, 16));
                                        }
                                    }

                                    ttmp.setParticipantId(output.toString());
                                } else {
                                    ttmp.setParticipantId("Other");
                                }
                            }

                            bean.setEpc(epc);
                            bean.setRiderNumber(ttmp.getParticipantId());
                            bean.setYearWritten("");
                            bean.setRssi(rssi);
                            bean.setIsFenbeTra(true);

                            if (!bean.getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
                                tags.add(bean);
                            }
                        }
                    } catch (Exception e) {
                        // An EPC shorter than 14 characters, a non-hex pair or a failing
                        // validateTag throws; the tag is then not added, but the list is still
                        // refreshed below.
                        e.printStackTrace();
                    }

                    ma.notifyDataSetChanged();
                }
            }
        }
    };

    private Runnable runnable2 = new Runnable() {
        public void run() {
             ((Options)getActivity()).displayMessage(msg);
        }
    };

    private Runnable showBattery = new Runnable() {
        public void run() {
            batteryView.setText(batteryText);
        }
    };

    /**
     * Starts a fresh RSSI read: both lists are emptied, readCount restarts at 0, and reports then
     * arrive in STATUS_READ. If the reader is not open, it tries to open it instead of reading.
     */
    private Runnable startReadProcess = new Runnable() {
          public void run() {

              tagsNotToWrite.clear();

            if (RcpApi2.getInstance().isOpen()) {
                btnVerify.setVisibility(View.INVISIBLE);
                btnWriteTag.setVisibility(View.INVISIBLE);

                tags.clear();
                ma.notifyDataSetChanged();

                readCount = 0;
                readerStatus = STATUS_READ;

                RcpApi2.getInstance().startReadTagsWithRssi(0, 0, 0);
            } else {
                ((Options)getActivity()).displayMessage("The Arete Pop is not on or plugged in yet. Trying to turn on...");

                turnOnArete();
            }
         }
   };

    /**
     * Posted when a lock or password step fails a 6th time: re-offers Write for another attempt on
     * the same selected tag.
     */
    private Runnable readDone = new Runnable() {
        public void run() {
            // only show write button and have another go at this
            btnWriteTag.setVisibility(View.VISIBLE);

            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);

             showMsg("Proper tag found.");
        }
    };

    /**
     * Runs after a verified write and acts only when rb holds a registrant from onResume: it marks
     * the tag written, queues a change record for sync, and may request a sync.
     */
    private Runnable tagWritten = new Runnable() {
        public void run() {
            if(rb != null) {
                rb.setTagWritten(1);

                // The registrant row is addressed by appending "/" and its regId to the
                // registrants URI.
                getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.Registrants.CONTENT_URI, "/" + rb.getRegId()), rb.getContentValues(), null, null);

                // update sync data for sync too
                DataSyncBean dbean = new DataSyncBean();
                dbean.setEventId(((Options) getActivity()).selectedEvent.getEventId());
                dbean.setChanged(1);
                dbean.setAdded(0);
                dbean.setRemoved(0);
                dbean.setTableName("registeredParticipants");
                dbean.setRowId(rb.getSqliteRegId());

                getActivity().getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, dbean.getContentValues());

                // With the sync_registrants preference off (it defaults to on), automatic sync is
                // switched on for the account and an expedited manual sync is requested with the
                // event id, device id and user token.
                if(!Utility.getBooleanPreference(getActivity(), "sync_registrants", true)) {
                    // if preference is off, allow a sync as well
                    ContentResolver.setSyncAutomatically(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", true);

                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
                    settingsBundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    settingsBundle.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));

                    ContentResolver.requestSync(
                            ((Options) getActivity()).mAccount,
                            "com.fenbetra.provider.registrants",
                            settingsBundle);
                }
                // Clearing rb means a second verified write on this screen leaves the registrant
                // alone.
                rb = null;
            }
        }
    };

    /**
     * Ends a verify or re-check that gave up: clears the list and buttons and vibrates, leaving a
     * new Read as the next step.
     */
    private Runnable startOver = new Runnable() {
        public void run() {
            readerStatus = STATUS_EMPTY;

            tags.clear();
            ma.notifyDataSetChanged();

            btnWriteTag.setVisibility(View.INVISIBLE);
            btnVerify.setVisibility(View.INVISIBLE);

            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
    };

    /**
     * Posted 3000 ms after a successful EPC write and cancelled by any failure in between.
     */
    private Runnable writeDone = new Runnable() {
        public void run() {
            btnWriteTag.setVisibility(View.INVISIBLE);
            btnVerify.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Writes the fixed 16-character value to bank 0 from word 0, authenticating with the password
     * read earlier (tmpPassword) or the zero default; its success moves on to lockTagRfu.
     */
    private Runnable writeTagPassword = new Runnable() {
        public void run() {
            String tmpEpc = selEpc;

            String tmpPass = "000000000";

            if(!tmpPassword.isEmpty()) {
                tmpPass = tmpPassword;
            }

            long accessPassword = 0;
            int bankNo = 0;
            int wordOffset = Integer.parseInt("0000", 16);

            // Convert access password to integer
            accessPassword = Long.parseLong(tmpPass,16);

            // Convert secure id.
            byte[] resData = RcpLib.convertStringToByteArray(tmpEpc);

            RcpApi2.getInstance().writeToTagMemory(
                    accessPassword,
                    resData,
                    bankNo,
                    wordOffset,
                    RcpLib.convertStringToByteArray("8989898989898989"));
        }
    };

    /**
     * Locks with mask 300C0 while authenticating with the access password writeTagPassword has
     * just written, not tmpPassword; its success moves on to the EPC write.
     */
    private Runnable lockTagRfu = new Runnable() {
        public void run() {
            // EPC to lock password for
            String tmpEpc = selEpc;

            long accessPassword = 0;
            int mask = Integer.parseInt("300C0", 16);

            // convert access password to integer
            accessPassword = Long.parseLong("89898989",16);

            // convert secure id
            byte[] resData = RcpLib.convertStringToByteArray(tmpEpc);

            RcpApi2.getInstance().lockTagMemory(
                    accessPassword,
                    resData,
                    mask);
        }
    };

    /**
     * Starts a re-check read in STATUS_HADVERIFY after a failure that followed a successful write;
     * hadWritten is cleared, so a further failure starts a fresh read instead.
     */
    private Runnable handleFailedWrite = new Runnable() {
        public void run() {
            hadWritten = false;

            tags.clear();
            verifyCount = 0;

            ma.notifyDataSetChanged();

            RcpApi2.getInstance().startReadTags(0, 0, 10);

            readerStatus = STATUS_HADVERIFY;
        }
    };

    /**
     * First step of the secured chain: locks with mask C020 using the tag's current password, and
     * sets STATUS_LOCK_EPC itself because it is posted from startWriteProcess_old, not from a
     * success reply.
     */
    private Runnable lockTagEpc = new Runnable() {
        public void run() {
            // lock epc code
            String tmpEpc = selEpc;

            String tmpPass = "000000000";

            if(!tmpPassword.isEmpty()) {
                tmpPass = tmpPassword;
            }

            long accessPassword = 0;
            int mask = Integer.parseInt("C020", 16);

            accessPassword = Long.parseLong(tmpPass,16);

            byte[] resData = RcpLib.convertStringToByteArray(tmpEpc);
            readerStatus = STATUS_LOCK_EPC;
            RcpApi2.getInstance().lockTagMemory(
                    accessPassword,
                    resData,
                    mask);
        }
    };

    private Runnable writeTagEpc = new Runnable() {
        public void run() {
            writeToTag();
        }
    };

    /**
     * Builds epcToWrite from the number and the selected tag, then posts writeTagEpc or, when
     * needToSecure is set, lockTagEpc. It needs a number, a selected tag and an open reader;
     * otherwise it only shows a message or tries to open the reader.
     */
    private Runnable startWriteProcess_old = new Runnable() {
        public void run() {
            // The guard keeps an empty field empty: toHex("") returns "0", which would pass the
            // check below.
            if (!TextUtils.isEmpty(toBeWritten)) {
                toBeWritten = toHex(toBeWritten);
            }

            toBeWritten = toBeWritten.toUpperCase();

            if (TextUtils.isEmpty(toBeWritten)) {
                ((Options)getActivity()).displayMessage("Please enter participant number!");
            } else if (selEpc.isEmpty()) {
                ((Options)getActivity()).displayMessage("You must read the tag before you write to it!");
            } else {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

                if(getView() != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                if (RcpApi2.getInstance().isOpen()) {
                    if (use_racetimer) {
                        int len = toBeWritten.length();

                        // Example: "123" becomes 313233, 6 hex characters; it is passed through
                        // padStr with "0" and 12, then "00" and 10 random hex characters are
                        // appended. Seven digits give 14 hex characters and are refused.
                        if (len <= 12) {
                            String entry = Utility.padStr(toBeWritten, "0", 12);

                            entry += "00";

                            String rND = Utility.getRandomHexString(10);

                            entry += rND.toUpperCase();

                            epcToWrite = entry;

                            handler3.postDelayed(writeTagEpc, 100);
                        } else if (len > 12) {
                            ((Options)getActivity()).displayMessage("Your number is too large!");
                        }
                    } else {
                        // validate tag against our system

                        String username = Utility.getStringPreference(getActivity(), "userName", "");

                        int oneTimeTag = ((Options) getActivity()).selectedEvent.getOneTimeTags();

                        // Outside fix mode and the tester user, the selected tag is validated
                        // again, and its result picks the event-tag or permanent layout; the other
                        // branch uses a random key instead.
                        if(!allowTagFix && !username.equals("tester")) {
                            TagValuesBean tvb = Utility.validateTag(selEpc, ((Options) getActivity()).scoringDevice, ((Options) getActivity()).selectedEvent.getEventId(), Utility.getIntPreference(getActivity(), "one_time_tag", 0));

                            if(tvb.getIsFenbeTraTag()) {
                                if(tvb.isOneTimeTag()) {
                                    int eventId = ((Options) getActivity()).selectedEvent.getEventId();

                                    // make md5 key here from the event id and our password
                                    String hashedKey = Utility.TAG_SALT;

                                    String toDigest = Utility.generateMD5(hashedKey + eventId);

                                    toDigest = toDigest.toUpperCase();

                                    // add live laps identifier
                                    String entry = toBeWritten.toUpperCase();

                                    entry += "1";

                                    // add event tag
                                    entry += "EE";

                                    // add key
                                    entry += toDigest;

                                    // trim to exact length, leaving room for "E" + event id
                                    int fullEpcSize = 24 - (String.valueOf(eventId).length() + 1);

                                    // The EPC is cut so that "E" plus the event id fills it to 24
                                    // characters. Example: event 1234 gives 24 - 5 = 19; for
                                    // number "12" the entry begins 31321EE, its first 19
                                    // characters are kept and E1234 appended. entry must have at
                                    // least that many characters or substring throws.
                                    String newEpc = entry.substring(0, fullEpcSize);

                                    newEpc += "E";

                                    newEpc += eventId;

                                    epcToWrite = newEpc;

                                    try {
                                        btnWriteTag.setVisibility(View.INVISIBLE);

                                        // needToSecure picks the path: a direct EPC write, or the
                                        // lock and password chain that ends in the same write.
                                        if(!needToSecure) {
                                            isWritingEpcCnt = 1; // reset every write...

                                            handler3.postDelayed(writeTagEpc, 100);
                                        } else {
                                            isLockingEpcCnt = 1; // reset every write...

                                            handler3.postDelayed(lockTagEpc, 100);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showMsg("Sorry, there was a problem writing.");
                                    }
                                } else {
                                    // add live laps identifier
                                    String entry = toBeWritten.toUpperCase();

                                    entry += "16";

                                    // add 64 bit tag
                                    entry += "1";

                                    // add permanent tag
                                    entry += "FF";

                                    // add key
                                    entry += tvb.getFullHash();

                                    // The permanent layout keeps 20 characters and appends the
                                    // tag's public key; for "12" the kept part is 3132161FF plus
                                    // the first 11 characters of the full hash.
                                    String newEpc = entry.substring(0, 20);

                                    newEpc += tvb.getPublicKey();

                                    epcToWrite = newEpc;

                                    try {
                                        btnWriteTag.setVisibility(View.INVISIBLE);

                                        if(!needToSecure) {
                                            isWritingEpcCnt = 1; // reset every write...

                                            handler3.postDelayed(writeTagEpc, 100);
                                        } else {
                                            isLockingEpcCnt = 1; // reset every write...

                                            handler3.postDelayed(lockTagEpc, 100);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showMsg("Sorry, there was a problem writing.");
                                    }
                                }
                            } else {
                                showMsg("Sorry, not a FenbeTra tag.");
                            }
                        } else {
                            // Fix mode is used up by this one write, whichever layout follows.
                            allowTagFix = false;

                            // Here the one-time choice comes from the selected event, not from
                            // validateTag as in the branch above.
                            if(oneTimeTag == 1) {
                                // one time tag

                                // get key without special chars
                                String rand = Utility.getRandomHexString(4);

                                rand = rand.toUpperCase();

                                // With every E turned into 4, the E appended before rand below is
                                // the last E in the EPC, marking where the random part begins;
                                // rand then ends with DD.
                                rand = rand.replaceAll("E", "4");
                                rand += "DD";

                                // make md5 key here from that and our password
                                String hashedKey = Utility.TAG_SALT;

                                String chkEpcPre = hashedKey + rand;

                                String toDigest = Utility.generateMD5(chkEpcPre);

                                toDigest = toDigest.toUpperCase();

                                // add live laps identifier
                                String entry = toBeWritten;

                                entry += "1";

                                // add event tag
                                entry += "EE";

                                // add key
                                entry += toDigest;

                                // trim to exact length
                                int fullEpcSize = 24;
                                int rndEndSize = rand.length();

                                rndEndSize++; // pad rndEnd for E that is needed infront of it

                                fullEpcSize = fullEpcSize - rndEndSize;

                                // The kept prefix, "E" and rand total 24 characters whatever
                                // rand's length.
                                String newEpc = entry.substring(0, fullEpcSize);

                                newEpc += "E";

                                newEpc += rand; // tricky here, needs to be at end of epc

                                epcToWrite = newEpc;

                                try {
                                    btnWriteTag.setVisibility(View.INVISIBLE);

                                    if(!needToSecure) {
                                        isWritingEpcCnt = 1; // reset every write...

                                        handler3.postDelayed(writeTagEpc, 100);
                                    } else {
                                        isLockingEpcCnt = 1; // reset every write...

                                        handler3.postDelayed(lockTagEpc, 100);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showMsg("Sorry, there was a problem writing.");
                                }
                            } else {
                                // get key without special chars
                                String rand = Utility.getRandomHexString(4);

                                rand = rand.toUpperCase();

                                // make md5 key here from that and our password
                                String hashedKey = Utility.TAG_SALT;

                                String chkEpcPre = hashedKey + rand;

                                String toDigest = Utility.generateMD5(chkEpcPre);

                                toDigest = toDigest.toUpperCase();

                                // add live laps identifier
                                String entry = toBeWritten;

                                entry += "16";

                                // add 64 bit tag
                                entry += "1";

                                // add permanent tag
                                entry += "FF";

                                // add key
                                entry += toDigest;

                                // trim to exact length
                                int fullEpcSize = 24;
                                int rndEndSize = rand.length();

                                fullEpcSize = fullEpcSize - rndEndSize;

                                // Same 24-character total without the E separator: a prefix of 24
                                // minus rand's length, then rand.
                                String newEpc = entry.substring(0, fullEpcSize);

                                newEpc += rand; // tricky here, needs to be at end of epc

                                epcToWrite = newEpc;

                                try {
                                    btnWriteTag.setVisibility(View.INVISIBLE);

                                    if(!needToSecure) {
                                        isWritingEpcCnt = 1; // reset every write...

                                        handler3.postDelayed(writeTagEpc, 100);
                                    } else {
                                        isLockingEpcCnt = 1; // reset every write...

                                        handler3.postDelayed(lockTagEpc, 100);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showMsg("Sorry, there was a problem writing.");
                                }
                            }
                        }
                    }
                } else {
                    ((Options)getActivity()).displayMessage("The Arete Pop is not on or plugged in yet. Trying to turn on...");

                    turnOnArete();
                }
            }
        }
    };

    /**
     * Only checks the input and hides the keyboard. No tag command is sent from here, and
     * toBeWritten is replaced by its hex form. The screen posts startWriteProcess_old, which
     * makes the same checks and then writes.
     */
    private Runnable startWriteProcess = new Runnable() {
        public void run() {
            toBeWritten = toHex(toBeWritten);

            toBeWritten = toBeWritten.toUpperCase();

            if (TextUtils.isEmpty(toBeWritten)) {
                ((Options)getActivity()).displayMessage("Please enter participant number!");
            } else if (selEpc.isEmpty()) {
                ((Options)getActivity()).displayMessage("You must read the tag before you write to it!");
            } else {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

                if(getView() != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        }
    };

}
