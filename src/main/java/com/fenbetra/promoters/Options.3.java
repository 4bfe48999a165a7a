/*
 * Hosts the promoter screens as fragments swapped into one container and routes scanned tags to
 * the right action for whichever screen is showing. navPosition, isRegistration and tagStep are
 * the shared state that decides this: NFC intents arrive in onNewIntent, pass through
 * handleNFCIntent to handleTagRead, and that either verifies, scores a check-in or check-out, or
 * moves the read-then-write tag flow on, with writeTag building and writing the new tag data.
 * Status banners and toasts are updated on the main thread, and backup file paths and account
 * syncs are set up for the selected event and race.
 */
package com.fenbetra.promoters;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fenbetra.database.RacesProvider;
import com.fenbetra.extensions.clearableEditText;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.objects.RaceClassBean;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;
import com.talvivan.rcp.RcpApi2;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

/**
 * The navigation drawer reports choices through the NavigationDrawerCallbacks this class
 * implements, and several screen-switch methods are public so hosted fragments can call them.
 */
public class Options extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Drawer titles used as fragment titles; the code reads indices 2, 3, 12, 13 and 20, so the
     * array must be at least 21 long.
     */
    private String[] navMenuTitles;

    /**
     * Read with automatic unboxing in the switch methods, so it must be set before
     * switchToWriteTagScreen or switchToVerifyTagsScreen runs with scoringDevice 2 or 4.
     */
    public Integer chosenWriter;
    /**
     * Write-flow stage: 1 waits for a tag to read, 2 means a write was started, 3 means the tag
     * was written and the next scans go to updateScanTest3.
     */
    public Integer tagStep;
    public Integer checkNum;
    /**
     * Selects what handleTagRead does with a scan; for example 13 or 23 verifies, 3 writes, 0, 5
     * and 15 check in.
     */
    public int navPosition;
    private boolean isRegistration;
    private boolean onRegistrationScreen;
    public boolean onWriteTagScreen;
    public boolean onRegistrantScreen;
    public Boolean alienDown;
    public Boolean deviceConnected;
    public Boolean resetFlag;
    /**
     * Only 1 routes NFC intents in onNewIntent; 1, 2 and 4 choose the write-tags fragment.
     */
    public int scoringDevice;
    public EventsBean selectedEvent;
    /**
     * Static, so it is shared by every Options instance and stays set across activity recreation;
     * getRaceClasses and setupBackup read it without a null check.
     */
    public static RacesBean selectedRace;
    public File file;
    /**
     * Set by enableWriteMode and cleared by onNewIntent, so one enableWriteMode call gives at most
     * one writeTag.
     */
    boolean mInWriteMode;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private Context optionsContext;
    private Toast toast;
    private NfcAdapter mNfcAdapter;
    /**
     * Kept from the step-1 read; writeTag takes the one-time flag, hash and public key from it for
     * non-tester users.
     */
    private TagValuesBean readTag;
    public Account mAccount;
    private int oneTimeTags;

    private TextView txtAlienConnection;
    private RelativeLayout rlAlienConnection;

    //Methods

    private ArrayList<RaceClassBean> getRaceClasses() {
        // The race id is bound as a selection argument, not joined into the SQL text.
        String[] selectionArgs = {String.valueOf(selectedRace.getRaceId())};
        ArrayList<RaceClassBean> raceClasses = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(RacesProvider.RaceClassLink.CONTENT_URI,
                    RacesProvider.RaceClassLink.PROJECTION_ALL, "racesId = ?", selectionArgs, "classes.name ASC");
            // moveToFirst already returns false on an empty cursor, so the count check adds
            // nothing and an empty result returns an empty list.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    RaceClassBean raceClass = new RaceClassBean();
                    raceClass.setClassName(cursor.getInt(cursor.getColumnIndex("name")));
                    raceClass.setRaceClassesId(cursor.getInt(cursor.getColumnIndex("classId")));
                    raceClass.setRacesId(cursor.getInt(cursor.getColumnIndex("racesId")));
                    raceClasses.add(raceClass);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on both the normal and the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return raceClasses;
    }

    /**
     * Returns the first IPv4 address of the first interface that passes the filter, or null if
     * none does; the SocketException from enumeration or getHardwareAddress is left to the caller.
     */
    private String getWifiIp() throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            // Skips interfaces that are loopback, virtual, down or point-to-point, or that have no
            // hardware address, leaving physical adapters such as the Wi-Fi one.
            if (networkInterface.isLoopback() || networkInterface.isVirtual() || !networkInterface.isUp()
                    || networkInterface.isPointToPoint() || networkInterface.getHardwareAddress() == null) {
                continue;
            }
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress address = inetAddresses.nextElement();
                // Only IPv4 addresses
                if (address.getAddress().length == 4) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * Status 0 marks the reader as down and 1 as up; any other value only makes the banner
     * visible.
     */
    private void changeAlienStatus(final int status) {

        //Runs on the main thread so the views can be updated.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rlAlienConnection.getVisibility() == View.GONE) {
                    rlAlienConnection.setVisibility(View.VISIBLE);
                }

                switch (status) {
                    case 0:
                        txtAlienConnection.setText("Scoring device not connected!");
                        rlAlienConnection.setBackgroundColor(Color.parseColor("#660000"));
                        alienDown = true;
                        break;
                    case 1:
                        txtAlienConnection.setText("Scoring device connected!");
                        rlAlienConnection.setBackgroundColor(Color.parseColor("#006633"));

                        // The tag stream restarts only on a down-to-up change, so a repeated
                        // status 1 does not start it twice; alienDown must be non-null before the
                        // first status 1 because it is unboxed here.
                        if (alienDown) {
                            startTagStream();
                        }

                        alienDown = false;

                        break;
                }
            }
        });
    }

    /**
     * Unlike changeAlienStatus this touches views directly, so callers must already be on the main
     * thread.
     */
    private void changeDeviceStatus(final int status, final String message) {
        if (rlAlienConnection.getVisibility() == View.GONE) {
            rlAlienConnection.setVisibility(View.VISIBLE);
        }

        switch (status) {
            case 0:
                txtAlienConnection.setText(message);
                rlAlienConnection.setBackgroundColor(Color.parseColor("#660000"));
                deviceConnected = false;
                break;
            case 1:
                txtAlienConnection.setText(message);
                rlAlienConnection.setBackgroundColor(Color.parseColor("#006633"));
                deviceConnected = true;
                break;
            // Status 2 also counts as connected but gets its own banner colour, so callers can
            // show a different connected state with its own message.
            case 2:
                txtAlienConnection.setText(message);
                rlAlienConnection.setBackgroundColor(Color.parseColor("#006699"));
                deviceConnected = true;
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 comes from setupBackup; a grant runs setupBackup again so the backup
            // file is built once storage is allowed.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupBackup();
                }
                break;
            // On request code 2 being granted, the RcpApi2 reader is opened and the music stream
            // is raised to its maximum, with the system volume UI shown, if it is not already
            // there.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        RcpApi2 rcp = RcpApi2.getInstance();
                        rcp.open();
                        if (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    private void setupBackup() {
        try {
            int permissionCheck = ActivityCompat.checkSelfPermission(optionsContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The request is asynchronous, so the code below still runs before the user answers;
            // the grant path in onRequestPermissionsResult repeats the setup.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Options.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

            File sd = Environment.getExternalStorageDirectory();
            File filepath = new File(sd.getAbsolutePath() + "/FenbeTra/");
            // The result of mkdirs is ignored; it returns false both on failure and when the
            // folder already exists.
            filepath.mkdirs();

            // Only a File object is made, not the file itself; event 7 "Spring" and race 3 "Open"
            // give FenbeTra/7_Spring_3_Open.csv, and selectedEvent and selectedRace must both be
            // set.
            file = new File(filepath, selectedEvent.getEventId() + "_" + selectedEvent.getEventName() + "_" + selectedRace.getRaceId() + "_" + selectedRace.getRaceName() + ".csv");

        } catch (Exception ex) {
            displayMessage(ex.getMessage());
        }
    }

    public void goToCheckOut() {
        // The drawer fragment is looked up again each time, so this works even when the field has
        // not been set yet.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        OptionsModel newModel = new OptionsModel(navMenuTitles[2], 2, 2);
        mNavigationDrawerFragment.selectItem(2, newModel);
        displayMessage("Alien selected.");
    }

    public void goToBTWrite() {
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer position 20 is passed both in the model and to selectItem.
        OptionsModel newModel = new OptionsModel(navMenuTitles[20], 4, 20);
        mNavigationDrawerFragment.selectItem(20, newModel);
    }

    /**
     * Safe to call from any thread because the toast is built in a posted Runnable; the shared
     * toast field means a new message cancels the one showing.
     */
    public void displayMessage(final String message) {
        //Shows the toast on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toaster, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
                Context context = getApplicationContext();
                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText(message);
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Unlike displayMessage this is not posted, so it must be called on the main thread; it shares
     * the toast field and cancels any toast still showing.
     */
    public void displayLargeMessage(String message) {
        if (toast != null) {
            toast.cancel();
        }
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.large_toast, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
        Context context = getApplicationContext();
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void callSync() {
        Bundle settingsBundle = new Bundle();
        // Manual and expedited extras ask the sync framework to run now instead of waiting for its
        // schedule.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putString("deviceId", Utility.getStringPreference(this, "deviceId", null));
        settingsBundle.putString("userToken", Utility.getStringPreference(this, "user_token", null));
        // Both authorities get the same account and bundle, so mAccount must be set first; missing
        // preferences are passed on as null strings.
        ContentResolver.requestSync(mAccount, "com.fenbetra.provider.scores", settingsBundle);
        ContentResolver.requestSync(mAccount, "com.fenbetra.provider.registrationsync", settingsBundle);
    }

    public void showNFCDialog() {
        // Create the Dialog
        FragmentManager fm = getFragmentManager();
        NFCRaceId editNameDialog = new NFCRaceId();
        editNameDialog.show(fm, "enable_nfc");
    }

    public void enableWriteMode() {
        // If the device has an adapter that is switched off, the user is sent to the enable-NFC
        // dialog and write mode stays off; with no adapter at all, write mode is still turned on.
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
            showNFCDialog();
            return;
        }

        mInWriteMode = true;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter discoveryFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter[] intentFilters = new IntentFilter[1];
        intentFilters[0] = discoveryFilter;
    }

    public void handleNFCIntent(Intent handleIntent) {

        // The condition holds whenever navPosition is 3, whatever isRegistration is.
        if (Utility.getStringPreference(optionsContext, "userName", "").equals("tester") && (isRegistration && navPosition == 3 || !isRegistration && navPosition == 3)) {
            //A tester on the write tags screen gets a blank tag written without reading it first
            if (tagStep == 1) {
                tagStep = 2;
                displayMessage("Writing blank tag...");
                initiateWriteTag();
                return;
            }
        }

        // msgs stays null when the tag has no NDEF messages, which sends control to the blank-tag
        // message below.
        NdefMessage[] msgs = null;
        String action = handleIntent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = handleIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                // There is no return here, so the blank-tag message below is also posted and,
                // since displayMessage cancels the previous toast, replaces this one.
                displayMessage("You scanned an empty tag. Error 3.");
            }
        } else {
            displayMessage("You scanned an improper tag. Error 2.");
            return;
        }

        if (msgs != null) {
            // Only the first record of the first message is read; writeTag puts the MIME record
            // holding the tag data first, so this is the payload it wrote.
            NdefRecord record = msgs[0].getRecords()[0];
            byte[] payload = record.getPayload();
            // Decoded with the platform default charset, which matches writeTag encoding with
            // getBytes the same way.
            String text = new String(payload);

            resetFlag = false;
            handleTagRead(text);
        } else {
            displayMessage("Blank tag... 2");
        }
    }

    private void handleTagRead(String text) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        // Positions 13 and 23 only verify: a valid tag is passed to both verifyTagsScan and
        // verifyStationScan with its participant id.
        if (navPosition == 13 || navPosition == 23) {
            vibrator.vibrate(500);
            TagValuesBean bean = Utility.validateTag(text, scoringDevice, selectedEvent.getEventId(), oneTimeTags);

            if (bean.isFenbeTraTag) {
                verifyTagsScan(text, bean.getParticipantId(), true);
                verifyStationScan(text, bean.getParticipantId(), true);
            } else {
                displayMessage("This tag cannot be used.");
            }
        } else if (navPosition == 3 || (navPosition == 12 && isRegistration)) {
            if (tagStep == 1) {
                //The read tag is kept so writeTag can reuse its values.
                readTag = Utility.validateTag(text, scoringDevice, selectedEvent.getEventId(), oneTimeTags);

                if (readTag.isFenbeTraTag) {
                    tagStep = 2;
                    initiateWriteTag();
                } else {
                    // Step 3 is set first so a refused tag does not keep the flow waiting for a
                    // read; a tester's write then puts it back to 2.
                    tagStep = 3;
                    displayMessage("This tag cannot be used.");
                    vibrator.vibrate(500);

                    //A tester can still get the tag written.
                    if (Utility.getStringPreference(optionsContext, "userName", "").equals("tester")) {
                        tagStep = 2;
                        initiateWriteTag();
                    }
                }
            } else if (tagStep == 3) {
                vibrator.vibrate(500);
                TagValuesBean bean = Utility.validateTag(text, scoringDevice, selectedEvent.getEventId(), oneTimeTags);
                if (bean.isFenbeTraTag) {
                    updateScanTest3(bean.getParticipantId());
                } else {
                    displayMessage("This tag cannot be used.");
                }
            }
        } else {
            vibrator.vibrate(500);
            // Any other position counts as scoring: these positions check the rider out and 0, 5
            // and 15 check in, with the raw tag text and the current checkNum; other positions
            // only vibrate.
            if (navPosition == 1 || navPosition == 6 || navPosition == 7 || navPosition == 16 || navPosition == 17) {
                scoreCheckOut(new TagBean(text, checkNum, ""), 1);
            } else if (navPosition == 0 || navPosition == 5 || navPosition == 15) {
                scoreCheckIn(new TagBean(text, checkNum, ""), 1);

            }
        }
    }

    public boolean checkIfRotationOn() {
        // Returns true only when the system auto-rotate setting is 1; a missing setting reads as
        // 0.
        return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this tag intent and not the one that
        // started the activity.
        setIntent(intent);

        if (scoringDevice == 1) {
            // Reading comes first, so readTag is set by handleTagRead before writeTag reads it if
            // both happen on this intent.
            handleNFCIntent(intent);

            if (mInWriteMode) {
                // Cleared before the write so a failed write does not leave write mode on for the
                // next scan.
                mInWriteMode = false;
                writeTag((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            }
        }
    }

    /**
     * Builds 24-character tag data from the rider number field and writes it as an NDEF message,
     * returning true only when the write or format succeeds; for non-tester users readTag must
     * hold the earlier read.
     */
    private boolean writeTag(Tag tag) {

        String hex = Utility.toHex(((clearableEditText) findViewById(R.id.txtAddRiderNumber)).getText().toString());
        String tagData = "";

        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        if (Utility.getStringPreference(optionsContext, "userName", "").equals("tester")) {
            if (selectedEvent.getOneTimeTags() == 1) {
                // Four random hex digits with every E changed to 4 plus "DD" make a six-character
                // code, so no E appears in it before the marker "E" added below.
                String oneTimeCode = Utility.getRandomHexString(4).toUpperCase().replaceAll("E", "4") + "DD";
                String valHash = Utility.generateMD5("R0kwDV5Y" + oneTimeCode).toUpperCase();
                tagData = hex + "1" + "EE" + valHash;
                //The tag data is 24 characters long and ends with "E" and the one time code
                tagData = tagData.substring(0, 24 - (String.valueOf(oneTimeCode).length() + 1)) + "E" + oneTimeCode;
                tagStep = 3;
            } else {
                String randString = Utility.getRandomHexString(4).toUpperCase();
                String valHash = Utility.generateMD5("R0kwDV5Y" + randString).toUpperCase();
                // year.substring(2) keeps the last two digits of a four-digit year; the data is
                // then cut to 20 characters and the four random hex digits appended, giving 24.
                tagData = hex + year.substring(2) + "1" + "FF" + valHash;
                tagData = tagData.substring(0, 20) + randString;
                tagStep = 3;
            }
        } else {
            if (readTag.isOneTimeTag()) { //Since we know we have a one time tag we just need to hash it and put it on the tag

                String compHash = Utility.generateMD5("R0kwDV5Y" + selectedEvent.getEventId()).toUpperCase();
                tagData = hex + "1EE" + compHash;
                // With event id 1234 this keeps 24 - 5 = 19 characters and appends "E1234", giving
                // 24; a longer id keeps fewer leading characters.
                tagData = tagData.substring(0, 24 - (String.valueOf(selectedEvent.getEventId()).length() + 1)) + "E" + selectedEvent.getEventId();
                tagStep = 3;
            } else {
                tagData = hex + year.substring(2) + "1" + "FF" + readTag.getFullHash();
                // The first 20 characters are followed by the public key from the read tag, so the
                // final length depends on that key.
                tagData = tagData.substring(0, 20) + readTag.getPublicKey();
                tagStep = 3;
            }
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        byte[] payload = tagData.getBytes();
        byte[] mimeBytes = "application/com.fenbetra.promoters".getBytes();
        NdefRecord appRecord = NdefRecord.createApplicationRecord("com.fenbetra.promoters");

        // The tag data goes in a MIME record of this package's type with an empty id.
        NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);

        // The MIME record must stay first because handleNFCIntent reads record 0; the application
        // record after it makes Android open this package when the tag is scanned.
        NdefMessage message = new NdefMessage(new NdefRecord[]{mimeRecord, appRecord});
        try {

            Ndef ndefTag = Ndef.get(tag);

            // If the tag is already formatted, just write the message to it
            if (ndefTag != null) {
                ndefTag.connect();

                // Make sure the tag is writable
                if (!ndefTag.isWritable()) {
                    displayMessage("Read-only tag.");
                    v.vibrate(500);
                    return false;
                }

                // Check if there's enough space on the tag for the message
                int size = message.toByteArray().length;
                if (ndefTag.getMaxSize() < size) {
                    displayMessage("Tag doesn't have enough free space.");
                    v.vibrate(500);
                    return false;
                }

                // Write the data to the tag
                ndefTag.writeNdefMessage(message);


                displayMessage("Tag written successfully.");
                v.vibrate(500);
                return true;
            } else {
                // If the tag is not formatted, format it with the message
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);

                        displayMessage("Tag written successfully!");
                        v.vibrate(500);

                        return true;
                    } catch (IOException e) {

                        displayMessage("Unable to format tag to NDEF.");
                        v.vibrate(500);
                        return false;
                    }
                } else {
                    displayMessage("Tag doesn't appear to support NDEF format.");
                    v.vibrate(500);
                    return false;
                }
            }
        } catch (Exception e) {

            displayMessage("Failed to write tag: " + e.getMessage());
            v.vibrate(500);
        }

        return false;
    }

    public void switchToRegistrantScreen(RegistrantsBean bean, String pickupBy, String raceId) {
        // Added to the back stack so Back returns to the previous screen; the registrant flag
        // stays set after that.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, registrant.newInstance(navMenuTitles[12], bean, pickupBy, raceId), "registrantFragment")
                .addToBackStack(null)
                .commit();
        onRegistrantScreen = true;
    }

    public void switchToWriteTagScreen(int race, String raceName) {
        // Scoring device 2 uses the Arete writer when chosenWriter is 1 and the Alien one
        // otherwise; device 1 uses NFC; device 4 uses Arete or the Bluetooth screen titled from
        // index 20.
        if (scoringDevice == 2) {
            if (chosenWriter == 1) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, writeTagsArete.newInstance(navMenuTitles[3], race, raceName), "writeTagsAreteFragment")
                        .addToBackStack(null)
                        .commit();
            } else {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, writeTagsAlien.newInstance(navMenuTitles[3], race, raceName), "writeTagsAlienFragment")
                        .addToBackStack(null)
                        .commit();
            }

        } else if (scoringDevice == 1) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, writeTagsNfc.newInstance(navMenuTitles[3]), "writeTagsNfcFragment")
                    .addToBackStack(null)
                    .commit();
        } else if (scoringDevice == 4) {
            if (chosenWriter == 1) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, writeTagsArete.newInstance(navMenuTitles[3], race, raceName), "writeTagsAreteFragment")
                        .addToBackStack(null)
                        .commit();
            } else {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, writeTagsBT.newInstance(navMenuTitles[20], race, raceName), "writeTagsBTFragment")
                        .addToBackStack(null)
                        .commit();
            }
        }
        // Set even when scoringDevice matches no branch and no fragment was replaced.
        onWriteTagScreen = true;
    }

    public void switchToRegistrationListScreen() {
        isRegistration = true;
        // Not added to the back stack, so Back does not return to the screen this replaced.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, registration.newInstance(navMenuTitles[12], ""), "registrationFragment")
                .commit();
    }

    public void switchToRegistrationFromVerifyScreen(String tagData) {
        isRegistration = true;
        onRegistrationScreen = true;
        // An empty tagData string is what switchToRegistrationListScreen passes for the same
        // fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, registration.newInstance(navMenuTitles[12], tagData), "registrationFragment")
                .addToBackStack(null)
                .commit();
    }

    public void switchToVerifyTagsScreen() {
        isRegistration = true;
        // Only the Arete verify screen is put on the back stack; the other verify screens replace
        // the container without one.
        if (scoringDevice == 2) {
            if (chosenWriter == 1) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, verifyTagsArete.newInstance(navMenuTitles[13]), "verifyTagsAreteFragment")
                        .addToBackStack(null)
                        .commit();
            } else {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, verifyTags.newInstance(navMenuTitles[13]), "verifyTagsFragment")
                        .commit();
            }

        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, verifyTags.newInstance(navMenuTitles[13]), "verifyTagsFragment")
                    .commit();
        }
    }
}
