/*
 * Records rider check-ins for the selected race and drives a networked RFID reader that streams
 * tag reads back to the device. scoreCheckIn decides whether a scan is new, either by an in-memory
 * list plus a database lookup or by a time window. A new scan is appended to a log file and
 * inserted through ScoringProvider. The nested tasks check reader credentials, switch the reader's
 * autonomous tag streaming on or off, and discover readers on the network. Tags streamed back
 * arrive in StartTagStream.messageReceived, which routes each one by navPosition to check-in,
 * check-out, verification or the tag-writing list.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.discovery.DiscoveryListener;
import com.pribezo.enterpriseRFID.discovery.NetworkDiscoveryListenerService;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.MessageListener;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderConnectionException;
import com.pribezo.enterpriseRFID.reader.AlienReaderNotValidException;
import com.pribezo.enterpriseRFID.reader.AlienReaderTimeoutException;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.AlienBean;
import com.fenbetra.objects.BTBean;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.objects.ScoresBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class Options extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Context used for preference lookups inside scoreCheckIn and StartTagStream.
     */
    private Context optionsContext;

    public NetworkDiscoveryListenerService service;
    /**
     * Listener that receives the reader's tag stream; StartTagStream replaces it each time
     * streaming is started.
     */
    public MessageListenerService tagService;
    /**
     * Reader connection shared by StartTagStream and EndTagStream, which each open it, send
     * commands and close it again.
     */
    private AlienClass1Reader reader;
    /**
     * Tags already scored in this session. scoreCheckIn uses it to block repeats before it queries
     * the database, and TagBean equality decides what counts as the same tag.
     */
    private ArrayList<TagBean> tagsArrayIn;
    public BTBean selectedBT;
    public EventsBean selectedEvent;

    public File file;

    /**
     * Static, so every Options instance shares one selected race.
     */
    public static RacesBean selectedRace;
    /**
     * Check number stored with each check-in score, except in race mode 6, which stores -1.
     */
    public Integer checkNum;
    public Integer chosenWriter;
    public Integer raceModeInt;

    public int scoringDevice;
    public int navPosition;
    public boolean use_racetimer;
    /**
     * Passed straight through to Utility.validateTag.
     */
    private int oneTimeTags;
    /**
     * Minimum gap in milliseconds between two counted scans of one rider in mode 6 or sprint mode
     * 8.
     */
    public int mode6ScanTime;

    public Boolean alienStatus;
    public Boolean setupAlienWriting;
    /**
     * Gates messageReceived; while it is false, streamed tags are ignored.
     */
    public Boolean startReading;
    /**
     * Set true when streaming is started and false when it is ended.
     */
    public Boolean checkAlienFlag;
    public String lastScannedId;
    private boolean isRegistration;
    public String alienAddress;
    public String alienPort;
    public String alienUsername;
    public String alienPassword;
    private String thisIp;
    private Double lat;
    private Double lng;

    /**
     * Tags read while writing, appended from the listener thread; a copy-on-write list lets other
     * code iterate it while the listener adds to it.
     */
    public CopyOnWriteArrayList<TagReadBean> alienWriteTags;

    public Handler verifyHandler;

 /**
  * dType identifies the input source. The code checks 1, 3 and 4, the tag stream passes 2, and
  * Bluetooth type 4 is further split by selectedBT.btdevice. Any exception, including a null
  * raceModeInt or selectedRace, is printed and the scan is dropped.
  */
 public void scoreCheckIn(TagBean tag, int dType) {
        try {
            // Starts true, so any path that never clears it (a repeat in memory, an invalid tag,
            // or a null cursor) is handled as a repeat and nothing is stored.
            Boolean inArray = true;
            String riderId = tag.getTagId();
            String tagType = tag.getTagType();
            int checkMillis = 0;
            String checkTime;
            // A supplied time longer than 12 characters keeps only the part from index 11 on. For
            // example, a 23-character timestamp becomes its last 12 characters, such as
            // "12:34:56.789".
            if (tag.getCheckTime() != null && !tag.getCheckTime().isEmpty()) {
                checkTime = tag.getCheckTime();
                if (checkTime.length() > 12)
                    checkTime = checkTime.substring(11, checkTime.length());
            } else checkTime = getCheckInTime();

            // Every mode except 6 and sprint mode 8 counts a rider once per check number. Those
            // two modes instead allow repeats after mode6ScanTime.
            if (raceModeInt != 6 && (raceModeInt != 8 || selectedRace.getSprint() != 1)) {  //block scans if duplicate in an array
                TagValuesBean vlist;
                if (tagsArrayIn.contains(tag)) {
                    // Clearing riderId while inArray stays true sends the scan to the repeat
                    // message below.
                    riderId = "";
                } else {
                    // regular validate tags
                    if (!use_racetimer)
                        vlist = Utility.validateTag(tag.getTagId(), dType, selectedEvent.getEventId(), oneTimeTags);
                    else {
                        // In race-timer mode, no validation is done: the tag id itself becomes the
                        // participant and is taken as valid.
                        vlist = new TagValuesBean();
                        vlist.setParticipantId(tag.getTagId());
                        vlist.setIsFenbeTraTag(true);
                    }

                    // participantId must be non-null here, because isEmpty is called on it.
                    if (vlist.getIsFenbeTraTag() && !vlist.participantId.isEmpty()) {
                        if (dType == 1) {
                            // Type 1 scores under the participant id from validation; other types
                            // score under the raw tag id.
                            riderId = vlist.participantId;
                        } else riderId = tag.getTagId();

                        // The tag is remembered before the database check, so a second read of it
                        // is blocked in memory even if this one proves to be a stored repeat.
                        tagsArrayIn.add(tag);
                        Cursor crsr = null;
                        try {
                            String[] delArgs = new String[4];
                            delArgs[0] = riderId;
                            delArgs[1] = String.valueOf(checkNum.intValue());
                            delArgs[2] = "in";
                            delArgs[3] = String.valueOf(selectedRace.getRaceId());
                            // Looks for an existing "in" score for this rider, check number and
                            // race.
                            crsr = this.getContentResolver().query(
                                    ScoringProvider.CONTENT_URI, null,
                                    "riderId LIKE ? AND checkNumber = ? AND checkType LIKE ? AND raceId = ?",
                                    delArgs, null);
                            if (crsr != null) {
                                if (crsr.getCount() > 0) {
                                    inArray = true;
                                } else {
                                    inArray = false;
                                    // For Bluetooth devices other than type 3, checkMillis comes
                                    // from the characters after index 9 of the time. For example,
                                    // "12:34:56.789" gives 789.
                                    if (dType == 4 && selectedBT != null && selectedBT.btdevice != 3) {
                                        checkMillis = Integer.parseInt(checkTime.substring(9));
                                    } else
                                        checkMillis = 0;
                                }
                            }
                        } finally {
                            if (crsr != null)
                                crsr.close();
                        }
                    } else riderId = "";
                }
            } else {
                // mode 6 and sprint logic: a repeat scan counts only after mode6ScanTime has passed
                TagValuesBean vlist;
                if (!use_racetimer)
                    vlist = Utility.validateTag(tag.getTagId(), dType, selectedEvent.getEventId(), oneTimeTags);
                else {
                    vlist = new TagValuesBean();
                    vlist.setParticipantId(tag.getTagId());
                    vlist.setIsFenbeTraTag(true);
                }

                if (vlist.getIsFenbeTraTag() && !vlist.participantId.isEmpty()) {
                    if (dType == 1) {
                        riderId = vlist.participantId;
                    } else riderId = tag.getTagId();
                    Cursor crsr = null;
                    try {
                        // This query leaves out the check number, so every earlier check-in of the
                        // rider in this race is compared.
                        String[] delArgs = new String[3];
                        delArgs[0] = riderId;
                        delArgs[1] = "in";
                        delArgs[2] = String.valueOf(selectedRace.getRaceId());
                        crsr = this.getContentResolver().query(
                                ScoringProvider.CONTENT_URI, null,
                                "riderId LIKE ? AND checkType LIKE ? AND raceId = ?",
                                delArgs, null);
                        if (crsr != null && crsr.getCount() != 0) {
                            if (crsr.moveToFirst()) {
                                do {
                                    String athTS = crsr
                                            .getString(crsr
                                                    .getColumnIndex("checkTime"));
                                    // Only HH:MM:SS is compared; the fractional part of both times
                                    // is dropped.
                                    athTS = athTS.substring(0, 8);
                                    String[] fts = athTS.split(":");
                                    String[] lts = checkTime.substring(0, 8)
                                            .split(":");

                                    String fmt = fts[0];
                                    int fmillis = (Integer.parseInt(fmt) * 3600000)
                                            + (Integer.parseInt(fts[1]) * 60000)
                                            + (Integer.parseInt(fts[2]) * 1000);

                                    String fmt1 = lts[0];
                                    int lmillis = (Integer.parseInt(fmt1) * 3600000)
                                            + (Integer.parseInt(lts[1]) * 60000)
                                            + (Integer.parseInt(lts[2]) * 1000);

                                    // Example: a stored 10:00:00 and a new 10:00:30 give 30000 ms.
                                    // With a mode6ScanTime of 60000, that is a repeat. A single
                                    // stored row inside the window is enough to block the scan, so
                                    // the loop breaks at the first one.
                                    int timeme = lmillis - fmillis;
                                    if (timeme < mode6ScanTime) {
                                        inArray = true;
                                        break;
                                    } else
                                        inArray = false;

                                } while (crsr.moveToNext());
                            }
                        } else {
                            // No earlier check-in means the scan always counts.
                            inArray = false;
                        }

                    } finally {
                        if (crsr != null)
                            crsr.close();
                    }
                } else riderId = "";

                // In sprint mode 8, a tag already in tagsArrayIn stays blocked even after the time
                // window. This branch never adds to tagsArrayIn itself.
                if (raceModeInt == 8 && selectedRace.getSprint() == 1 && tagsArrayIn.contains(tag)) {
                    inArray = true;
                }

            }

            // store the score, display large text on screen and play the notification sound
            if (!inArray) {
                // Scores are stored only at the navigation positions that messageReceived routes
                // to check-in. On other screens a new scan is silently dropped.
                if (navPosition == 0 || navPosition == 5 || navPosition == 15) {
                    // append to the check-in log file
                    Integer tmpcheckNum = -1;
                    if (raceModeInt != 6)
                        tmpcheckNum = checkNum;
                    try {
                        // Log line format is rider,time,check number,in. For example,
                        // "42,12:34:56.789,3,in". The explicit "\n" plus newLine() leaves a blank
                        // line after each entry. A write failure is ignored, so scoring continues.
                        String extEntry = riderId + "," + checkTime + "," + tmpcheckNum + ",in\n";
                        BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
                        buf.append(extEntry);
                        buf.newLine();
                        buf.close();
                    } catch (IOException ex) {
                    }
                    lastScannedId = riderId;
                    ScoresBean score = new ScoresBean();
                    score.setRiderId(riderId);
                    score.setCheckNumber(tmpcheckNum);
                    score.setCheckTime(checkTime);
                    score.checkMillis = checkMillis;
                    score.setRaceId(selectedRace.getRaceId());
                    score.setCheckType("in");
                    score.setPosted(0);
                    score.setNumber(riderId);
                    // && binds tighter than ||, so this reads as type 1, type 3, or type 4 from a
                    // Bluetooth device other than type 3.
                    if (dType == 1 || dType == 3 || dType == 4
                            && (selectedBT != null && selectedBT.btdevice != 3)) {
                        score.setScanned(1);
                    } else
                        score.setScanned(0);
                    score.setPrepost(0);
                    score.lat = lat;
                    score.lng = lng;
                    score.setDeviceId(Utility.getStringPreference(optionsContext, "deviceId", ""));

                    // The score is inserted before callSync runs, so the sync sees the new row.
                    getContentResolver().insert(ScoringProvider.CONTENT_URI,
                            score.getContentValues());
                    callSync();

                    // Manual entries (type 3), streamed tags (type 2) and Bluetooth device type 3
                    // are not shown in large text.
                    if (dType == 1 || (dType == 4 && !(selectedBT == null || selectedBT.btdevice == 3))) {
                        displayLargeMessage(riderId);
                    }

                    updateCheckIn();
                    playScoreSound();
                }

            } else if (inArray && dType == 1) {
                // Type 2 and Bluetooth device type 3 get no repeat message at all.
                displayMessage("This tag has been scanned already.");
            } else if (inArray && dType == 3) {
                displayMessage("This number has been entered already.");
            } else if (inArray && dType == 4 && selectedBT != null
                    && selectedBT.btdevice == 2) {
                displayMessage("This tag has been scanned already.");
            } else if (inArray && dType == 4 && selectedBT != null
                    && selectedBT.btdevice == 1) {
                displayMessage("This tag has been scanned already.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A blank port falls back to "23". A null alienPort would throw here.
     */
    protected void verifyAlienCall() {
        if (alienPort.trim().isEmpty() || alienPort.trim().equals("")) {
            alienPort = "23";
        }
        new verifyAlienAsync().execute(alienAddress, alienPort, alienUsername, alienPassword);
    }

    /**
     * Opens and closes a connection only to test the address, port and credentials. Errors go to
     * verifyHandler as a "message" string, and success is reported from onPostExecute.
     */
    public class verifyAlienAsync extends AsyncTask<Object, Void, String> {
        private AlienClass1Reader reader = new AlienClass1Reader();
        private Boolean err = false;

        @Override
        protected String doInBackground(Object... p) {

            // The message is obtained up front, but it is sent only from the catch blocks, so
            // success sends nothing to the handler.
            Message msg = verifyHandler.obtainMessage();
            Bundle b = new Bundle();
            try {
                reader.setConnection((String) p[0], Integer.parseInt((String) p[1]));
                reader.setUsername((String) p[2]);
                reader.setPassword((String) p[3]);
                reader.open();
            } catch (AlienReaderConnectionException e) {
                b.putString("message", e.getMessage());
                msg.setData(b);
                verifyHandler.sendMessage(msg);
                err = true;
                // alienStatus is written here on the background thread, and again in
                // onPostExecute.
                alienStatus = false;
            } catch (AlienReaderTimeoutException e) {
                b.putString("message", e.getMessage());
                msg.setData(b);
                verifyHandler.sendMessage(msg);
                err = true;
                alienStatus = false;
            } catch (AlienReaderNotValidException e) {
                b.putString("message", e.getMessage());
                msg.setData(b);
                verifyHandler.sendMessage(msg);
                err = true;
                alienStatus = false;
            }
            try {
                // Closing always runs, whether or not open succeeded, and its errors are only
                // printed.
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "done";
        }

        @Override
        protected void onPostExecute(String input) {
            super.onPostExecute(input);
            if (!err) {
                // Runs on the UI thread after doInBackground. err is set only by the three reader
                // exceptions caught above.
                verifyAlienClose(true);
                alienStatus = true;
            } else alienStatus = false;

        }
    }



    /**
     * The race id and the current check-in time are passed as strings to the startRace task.
     */
    protected void startRaceNow() {
        String checkInTime = this.getCheckInTime();
        new startRace().execute(String.valueOf(selectedRace.getRaceId()), checkInTime);
    }

    /**
     * doInBackground configures the reader to run on its own and push tag reads to a local
     * listener. messageReceived then handles each pushed message on the listener's thread. The
     * reader command calls go through options, while alienAddress, navPosition and the similar
     * fields come from the enclosing Options.
     */
    public class StartTagStream extends AsyncTask<Void, Void, String> implements MessageListener {

        public Options options;
        public String deviceId;

        public StartTagStream(Options options) {
            this.options = options;
        }

        /**
         * With this constructor, options stays null, so doInBackground ends in its catch and
         * returns null.
         */
        public StartTagStream() throws Exception {
        }

        @Override
        protected String doInBackground(Void... p) {

            try {
                options.checkAlienFlag = true;
                // Any listener still running is stopped before a new one is bound, so two services
                // never compete for the same port.
                if (options.tagService != null && options.tagService.isRunning() == true) {
                    options.tagService.stopService();
                }
                // setup and start listening
                options.tagService = new MessageListenerService(4000);
                options.tagService.setMessageListener(this);
                options.tagService.startService();

                // send commands to reader
                options.reader.setConnection(alienAddress, Integer.parseInt(alienPort));
                options.reader.setUsername(alienUsername);
                options.reader.setPassword(alienPassword);

                options.reader.open();
                options.reader.clearTagList();

                String addr = null;
                // The stream target is either the device's own detected address or a fixed address
                // stored in preferences, depending on "this_ip".
                boolean checkStatic = Utility.getBooleanPreference(options, "this_ip", false);
                if (!checkStatic) {
                    addr = options.thisIp;
                } else {
                    addr = Utility.getStringPreference(options, "this_ipaddress", "192.168.43.1");
                }
                options.reader.setTagStreamAddress(addr, tagService.getListenerPort());

                // Writing mode is a one-shot request. It streams a custom format that includes
                // RSSI so TagReadBean can record signal strength, then clears the flag, so the
                // next start uses the scoring setup.
                if (options.setupAlienWriting) {
                    // Attenuation comes from the "alienWriteAttenuation" preference, defaulting to
                    // 100. Scoring mode sets it to 0 instead.
                    reader.setRFAttenuation(Utility.getIntPreference(options, "alienWriteAttenuation", 100));
                    options.reader.setTagStreamFormat("Custom");
                    options.reader.setTagStreamCustomFormat("Tag:${TAGID}, RSSI:${RSSI}");
                    TagUtil.setCustomFormatString("Tag:${TAGID}, RSSI:${RSSI}");
                    options.tagService.setIsCustomTagList(true);
                    options.setupAlienWriting = false;

                    options.reader.setAcquireG2Cycles(1);
                    options.reader.setAcquireG2Count(2);
                    options.reader.setPersistTime(0);

                } else {
                    options.reader.setTagStreamFormat("Text");

                    options.reader.setAcquireG2Cycles(1);
                    options.reader.setAcquireG2Count(1);

                    options.reader.setRFAttenuation(0);
                    options.reader.setAcquireG2Q(3);
                    options.reader.setAcquireG2Selects(1);
                    options.reader.setAutoStopTimer(1000);
                    options.reader.setAcquireG2Session(1);
                    // A reader reporting 3 as its maximum antenna cycles antennas 0 to 3; any
                    // other reader uses only 0 and 1.
                    if (reader.getMaxAntenna() == 3)
                        reader.setAntennaSequence("0 1 2 3");
                    else
                        reader.setAntennaSequence("0 1");

                    options.reader.setPersistTime(0);
                    if (options.use_racetimer) {
                        options.reader.setAcqG2Mask(1, 32, 8, "00");
                    } else
                        options.reader.setAcqG2Mask("0");
                }

                options.reader.setAcquireMode("Inventory");
                options.reader.setTagStreamMode(1);

                // Auto start on trigger

                options.reader.autoModeReset();
                options.reader.setAutoAction("Acquire");
                options.reader.setAutoStartTrigger(0, 0);
                options.reader.setAutoTrueOutput(0);
                options.reader.setAutoTruePause(0);
                options.reader.setAutoFalseOutput(0);
                options.reader.setAutoFalsePause(0);
                options.reader.setAutoStopTimer(0);

                options.reader.setAutoMode(1);
                options.reader.close();
                // Reached only when every reader command succeeded. Any exception skips it and
                // returns null.
                options.changeAlienStatus(1);

                deviceId = Utility
                        .getStringPreference(options.optionsContext, "deviceId", "");
                return "done";
            } catch (Exception e) {
                return null;
            }

        }


        @Override
        protected void onPostExecute(String input) {
            super.onPostExecute(input);

        }

        @Override
        public void messageReceived(com.pribezo.enterpriseRFID.notify.Message message) {
            // catch tag data here
            Boolean refreshResult = false;
            if (!(message instanceof ErrorMessage)) {
                if (options.startReading) { // beginning till you stop reading again

                    if (message.getTagCount() > 0) {

                        for (int i = 0; i < message.getTagCount(); i++) {
                            com.pribezo.enterpriseRFID.tags.Tag tagObj = message.getTag(i);
                            // Spaces are stripped from the tag id before any other use.
                            String str = tagObj.getTagID().replace(" ", "");
                            if (options.use_racetimer) {
                                // race timer tags: decode the first six bytes as ASCII, skipping zero bytes
                                String hexval = str.substring(0, 12);
                                StringBuilder output = new StringBuilder(hexval.length() / 2);
                                String hexValue;
                                for (int j = 0; j < hexval.length(); j += 2) {
                                    hexValue = "" + hexval.charAt(j) + hexval.charAt(j + 1);
                                    if (!hexValue.equals("00")) {
                                        int decimal = Integer.parseInt(hexValue, 16);
                                        output.append((char) decimal);
                                    }
                                }
                                str = output.toString();
                            }
                            // navPosition picks the handler: 1, 6, 7, 16 and 17 check out; 0, 5
                            // and 15 check in; 13 and 23 verify; 3, or 12 during registration, add
                            // to the writing list when chosenWriter is 2. Streamed tags always use
                            // type 2 and the current checkNum.
                            if (navPosition == 1 || navPosition == 6 || navPosition == 7 || navPosition == 16 || navPosition == 17) {
                                TagBean tg = new TagBean(str, checkNum, "");
                                options.scoreCheckOut(tg, 2);
                            } else if (navPosition == 0 || navPosition == 5 || navPosition == 15) {
                                TagBean tg = new TagBean(str, checkNum, "");
                                options.scoreCheckIn(tg, 2);
                            } else if (navPosition == 13 || navPosition == 23) {
                                TagValuesBean vlist;
                                if (!use_racetimer)
                                    vlist = Utility.validateTag(str, scoringDevice, selectedEvent.getEventId(), oneTimeTags);
                                else {
                                    vlist = new TagValuesBean();
                                    vlist.setParticipantId(str);
                                    vlist.setIsFenbeTraTag(true);
                                }

                                // Only tags that pass validation reach the verification methods.
                                if (vlist.isFenbeTraTag) {
                                    options.verifyTagsScan(str, vlist.participantId, vlist.isFenbeTraTag);
                                    options.verifyStationScan(str, vlist.participantId, vlist.isFenbeTraTag);
                                }

                            } else if (chosenWriter == 2 && ((navPosition == 3) || (navPosition == 12 && isRegistration))) {
                                refreshResult = true;

                                TagValuesBean vlist;
                                if (!use_racetimer)
                                    vlist = Utility.validateTag(str, scoringDevice, selectedEvent.getEventId(), oneTimeTags);
                                else {
                                    vlist = new TagValuesBean();
                                    vlist.setParticipantId(str);
                                    vlist.setIsFenbeTraTag(true);
                                }
                                TagReadBean trb = new TagReadBean();
                                trb.setRssi((int) tagObj.getRSSI());
                                if (vlist.isFenbeTraTag) {
                                    trb.setEpc(str);
                                    String rider = vlist.getParticipantId();
                                    // A valid tag with no participant yet is listed as "New Tag".
                                    if (rider.equals("")) rider = "New Tag";
                                    trb.setRiderNumber(rider);
                                    if (!options.use_racetimer)
                                        trb.setYearWritten(String.valueOf(vlist.year));
                                } else {
                                    trb.setEpc(str);
                                    trb.setRiderNumber("Invalid Tag");
                                    // A validation year of -3 is labelled "Expired Event Tag".
                                    // Other invalid tags get no year text.
                                    if (vlist.getYear() == -3)
                                        trb.setYearWritten("Expired Event Tag");
                                }
                                options.alienWriteTags.add(trb);

                            }
                        }
                    }
                    // The list is refreshed once per message, after all of its tags are added, not
                    // once per tag.
                    if (refreshResult) {
                        options.alienWriteShowTags();
                    }

                }
            }
        }
    }

    /**
     * Stops the streaming that StartTagStream set up by reconnecting, resetting auto mode and
     * turning tag streaming off. The listener service itself is left as it is.
     */
    public class EndTagStream extends AsyncTask<Object, Void, String> {
        Options options;

        public EndTagStream(Options options) {
            this.options = options;
        }

        public EndTagStream() throws Exception {
        }

        @Override
        protected String doInBackground(Object... params) {
            try {
                // The flag is cleared before the reader is contacted, so it reads false even if
                // the commands below fail.
                options.checkAlienFlag = false;
                options.reader.open();
                options.reader.autoModeReset();
                options.reader.setTagStreamMode(0);
                options.reader.close();
                return "done";
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String input) {
            super.onPostExecute(input);

        }
    }


    /**
     * Discovery runs inside the constructor, which blocks its calling thread, polling every 100
     * ms, until the discovery service stops running. Found and lost readers are passed to options
     * as they are reported.
     */
    public class findAlienReader implements DiscoveryListener {
        public Options options;

        public findAlienReader(Options options) throws Exception {
            this.options = options;
            // The service is stored in the enclosing Options' public field, so it can be reached
            // after construction.
            service = new NetworkDiscoveryListenerService();
            service.setDiscoveryListener(this);
            service.startService(false);
            while (service.isRunning() == true) {
                Thread.sleep(100);
            }
        }

        public void readerAdded(DiscoveryItem item) {
            AlienBean bean = new AlienBean();
            bean.setReaderAddress(item.getReaderAddress());
            bean.setReaderName(item.getReaderName());
            bean.setReaderMac(item.getReaderMACAddress());
            bean.setReaderVersion("Version: " + item.getReaderVersion());
            // The command port is stored as text so it can fill alienPort directly.
            bean.setReaderPort(Integer.toString(item.getCommandPort()));
            options.addReader(bean);
        }

        public void readerRemoved(DiscoveryItem item) {
            // Only address and name are filled in for a removed reader, so whatever matching
            // removeReader does can rely on only those two values.
            AlienBean bean = new AlienBean();
            bean.setReaderAddress(item.getReaderAddress());
            bean.setReaderName(item.getReaderName());
            options.removeReader(bean);
        }

        /**
         * Renewal notices are ignored, so a reader already listed stays as first recorded.
         */
        public void readerRenewed(DiscoveryItem item) {
        }

    }

}
