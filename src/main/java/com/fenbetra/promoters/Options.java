/*
 * Holds the state of a scoring and registration screen and routes background events into it.
 * Broadcast receivers turn reader-status, score-sync and registration-sync intents into calls on
 * screen-specific update methods, and navPosition decides which method a message reaches.
 * Runnables posted on Handlers repeat work: a time sync every ten minutes, a score sync, and a
 * status report every statusCheckTime minutes to the CheckAlienStatus and DeviceStatus services.
 * Those reports read the shared reader credentials and status flags, and selectedEvent,
 * selectedRace and statusCheckTime must be set before statusTimer first runs.
 */
package com.fenbetra.promoters;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pribezo.enterpriseRFID.discovery.NetworkDiscoveryListenerService;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenbetra.connection.CheckAlienStatus;
import com.fenbetra.connection.DeviceStatus;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.objects.BTBean;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.objects.LeaderboardBean;
import com.fenbetra.objects.MessengerBean;
import com.fenbetra.objects.RaceClassBean;
import com.fenbetra.objects.RaceSectionsBean;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.objects.UserBean;
import com.fenbetra.utility.Utility;
import com.fenbetra.utility.syncTime;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RacesProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.DeviceConnectionStatusEvent;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.SimpleMessageEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.Manifest;
import android.app.FragmentManager;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.fenbetra.extensions.clearableEditText;
import com.fenbetra.objects.OptionsModel;
import com.talvivan.rcp.RcpApi2;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import com.fenbetra.dialogs.addScoreDialog;
import com.fenbetra.dialogs.clearScoresDialog;
import com.fenbetra.dialogs.forceSyncDialog;
import com.fenbetra.dialogs.scannedTagsDialog;
import com.fenbetra.dialogs.waveDialog;
import java.util.Iterator;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.objects.AlienBean;
import com.fenbetra.objects.ScoresBean;
import java.io.BufferedWriter;
import java.io.FileWriter;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.discovery.DiscoveryListener;
import com.pribezo.enterpriseRFID.notify.ErrorMessage;
import com.pribezo.enterpriseRFID.notify.MessageListener;
import com.pribezo.enterpriseRFID.reader.AlienReaderConnectionException;
import com.pribezo.enterpriseRFID.reader.AlienReaderNotValidException;
import com.pribezo.enterpriseRFID.reader.AlienReaderTimeoutException;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import android.content.DialogInterface;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.receiver.NetworkChangeReceiver;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.LoginDataBean;
import com.talvivan.rcp.RcpLib;
import java.math.BigInteger;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.fenbetra.adapters.SelectCheckAdapter;
import com.fenbetra.objects.SelectCheckBean;

public class Options extends Activity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Account name, account type and content authority kept as public constants so other classes
     * share one spelling.
     */
    public static final String ACCOUNT = "fenbetra";
    public static final String ACCOUNT_TYPE = "fenbetra.com";
    public static final String AUTHORITY = "com.fenbetra.provider.registrants";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String UUID_DFU = "00001530-1212-EFDE-1523-785FEABCD123";
    public static final String UUID_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Drawer titles used as fragment titles; the code reads indices 2, 3, 12, 13 and 20, so the
     * array must be at least 21 long.
     */
    private String[] navMenuTitles;
    /**
     * Paired Bluetooth device. Its btdevice value (1, 2 or 3) selects between the checkIn and
     * checkInStart fragments when scoringDevice is 4.
     */
    public BTBean selectedBT;
    /**
     * Both stay null when scoringDevice is 5 or the race mode is not 4, 5, 6 or 8.
     */
    public String menu1, menu2;
    /**
     * Only positions 1, 6, 7, 16 and 17 record a non-duplicate check-out.
     *
     * Picks which check-in fragment is refreshed and read: 1, 3 or 4 use the start fragment, 2 the
     * plain one.
     *
     * Reloaded from the "selectedDevice" preference on every drawer selection. Values 1 to 4 each
     * take a different fragment route.
     *
     * Title position of the last drawer item chosen. It is read later to decide which menu items
     * show and whether to score as a check-in or a check-out.
     *
     * Only 1 routes NFC intents in onNewIntent; 1, 2 and 4 choose the write-tags fragment.
     *
     * Selects what handleTagRead does with a scan; for example 13 or 23 verifies, 3 writes, 0, 5
     * and 15 check in.
     *
     * scoringDevice comes from the "selectedDevice" preference (default 2) in onCreate and again
     * on every onResume: 1 enables NFC handling, 4 makes onDestroy post a device-service event,
     * and 5 skips the drawer menu choice.
     *
     * navPosition starts at 0, which falls in the check-in group (0, 5, 15), so a sync completion
     * before any navigation calls updateCheckIn.
     */
    public int navPosition, scoringDevice = 2;
    /**
     * For timekeeper races this holds one more than the check number shown and selected in
     * checkOutCheckDialog.
     *
     * Mirrors whichever of checkInNum or checkOutNum a dialog confirmed last; enterRaceId resets
     * the three values to 1, 1 and 2.
     *
     * Check number stored with each check-in score, except in race mode 6, which stores -1.
     *
     * Current check number; written on score rows and used by the non-time duplicate query.
     *
     * Passed as the middle argument of every TagBean that scoreUnscoredTags builds.
     *
     * checkNum is null until assigned, so unboxing it before then throws; checkInNum and
     * checkOutNum fix the codes 1 and 2.
     *
     * checkInNum, checkOutNum and checkNum start from preferences (defaults 1, 2 and 1), and
     * onPause writes checkInNum and checkOutNum back; statusCheckTime is in minutes.
     */
    public Integer checkNum, checkInNum = 1, checkOutNum = 2;
    /**
     * Supplies the event id passed to Utility.validateTag when tags are checked.
     */
    public EventsBean selectedEvent;
    /**
     * Static, so all Options instances share it; the dialogs reach it through an instance
     * expression, which still resolves to this single static field.
     *
     * Static, so every Options instance shares one selected race.
     *
     * Static, so every instance shares it; supplies the race id for score queries and rows, and
     * the sprint flag that puts mode 8 on the time-window duplicate check.
     *
     * Static race whose getTimekeeper value helps changeCheck decide whether the check-in dialog
     * may open.
     *
     * Static, so it is shared by every Options instance and stays set across activity recreation;
     * getRaceClasses and setupBackup read it without a null check.
     *
     * Static, so the race loaded by the most recent onCreate can be reached through the class
     * without an instance.
     *
     * Static, so every instance shares one race; statusTimer dereferences it whenever
     * sendDeviceStatus is true.
     */
    public static RacesBean selectedRace;
    public UserBean selectedFindUser;
    public RegistrantsBean tagWrittenRegistrant;
    /**
     * The check dialogs compare this against 5 and 8 with auto-unboxing, so it must be non-null
     * before either dialog is shown.
     *
     * Mode 6, or mode 8 with a sprint race, detects duplicates by time window; mode 5 adds the
     * mirrored "in" row and log line.
     *
     * Race mode code. The value 6 turns the check menu items into wave selection, and 4 or 8
     * allows the check-in change dialog.
     */
    public Integer raceModeInt;
    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;
    /**
     * Log that every recorded check is appended to as comma-separated text.
     */
    public File file;
    public Account mAccount;
    /**
     * Replaced with a new player each time the score sound plays.
     */
    private MediaPlayer chirp;
    /**
     * Set by enableWriteMode and cleared by onNewIntent, so one enableWriteMode call gives at most
     * one writeTag.
     */
    boolean mInWriteMode;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    public Integer screenPos = -1;
    /**
     * Context used for preference lookups inside scoreCheckIn and StartTagStream.
     *
     * Used as the context for reading the deviceId preference that is stamped on every score row.
     */
    private Context optionsContext;
    /**
     * When a registrant has several entries, the first entry whose class id appears here decides
     * the number and class stored on the score.
     */
    public ArrayList<RaceClassBean> raceClassesList;
    /**
     * Both check dialogs iterate this list directly, so it must be non-null, though it may be
     * empty, which gives an empty list.
     *
     * In race mode 5 the last section's toCheck is taken as the end check, so this must hold at
     * least one section then.
     */
    public ArrayList<RaceSectionsBean> sections;
    public ArrayList<MessengerBean> msgs;
    /**
     * Value 1 selects the Arete write and verify fragments; any other value selects the Alien or
     * generic ones.
     *
     * Write-flow stage: 1 waits for a tag to read, 2 means a write was started, 3 means the tag
     * was written and the next scans go to updateScanTest3.
     *
     * Read with automatic unboxing in the switch methods, so it must be set before
     * switchToWriteTagScreen or switchToVerifyTagsScreen runs with scoringDevice 2 or 4.
     */
    public Integer chosenWriter = 1, tagStep = 3;
    private NfcAdapter mNfcAdapter;
    private IntentFilter[] mNdefExchangeFilters;
    private PendingIntent mNfcPendingIntent;
    /**
     * In mode 5, when true, each check-out below the end check is also stored as an "in" at the
     * same time.
     *
     * combineChecks starts null, unlike the two flags beside it, so testing it as a boolean before
     * assignment throws.
     *
     * onNextMin and onNextHalfMin are read in onCreate and persisted in onPause; combineChecks is
     * set true only for race mode 5.
     */
    public Boolean combineChecks, onNextMin = false, onNextHalfMin = false;
    /**
     * Kept from the step-1 read; writeTag takes the one-time flag, hash and public key from it for
     * non-tester users.
     */
    private TagValuesBean readTag;
    /**
     * Set to true only by verifyAlien.hideDialog(true) and to false only by verifyAlien.showError;
     * it stays null until one of them runs.
     *
     * Set true when streaming is started and false when it is ended.
     *
     * startTagStream unboxes this outside its try block, so it must be non-null before that call.
     *
     * checkAlienStatus and checkAlienFlag must both be true for statusTimer to start
     * CheckAlienStatus.
     */
    public Boolean alienStatus = false, checkAlienFlag = false, sendDeviceStatus = true;
    public Boolean resetFlag = true;
    /**
     * alienDown only drives the readerConnected value sent to DeviceStatus; alienDownFlag is the
     * separate flag that myReceiver updates.
     */
    public Boolean checkAlienStatus = true, deviceConnected = false, alienDown = true;
    /**
     * Controls whether the unsaved_scores menu item shows. It is set false once scoreUnscoredTags
     * finishes.
     */
    public Boolean tagsToScore = false;
    public Boolean alienDownFlag = false;
    public Boolean setupAlienWriting = false;
    public Boolean registrationSyncRunning = false;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so timer
     * runnables run on that thread.
     */
    private Handler statusTimerHandler = new Handler();
    /**
     * Runs the scoring screens' clock (R.id.checkInTime) while resumed: the running time as
     * HH:mm:ss.SSS, the text that scores, send-offs and class starts take as their time.
     */
    private Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            TextView clock = (TextView) findViewById(R.id.checkInTime);
            if (clock != null)
                clock.setText(new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date()));
            statusTimerHandler.postDelayed(this, 100);
        }
    };
    private RelativeLayout rlAlienConnection;
    private TextView txtAlienConnection;
    /**
     * Reader connection shared by StartTagStream and EndTagStream, which each open it, send
     * commands and close it again.
     */
    private AlienClass1Reader reader = new AlienClass1Reader();

    /**
     * Static, so one value is shared by every instance. It is set true when the registration
     * screen opens and false when verify tags opens.
     */
    public static boolean isShowBtnNew;

    /**
     * Holds the task launched by startTagStream.
     */
    private AsyncTask mStartTagStream;
    /**
     * Listener that receives the reader's tag stream; StartTagStream replaces it each time
     * streaming is started.
     *
     * endTagStream stops this service first if it is running.
     */
    public MessageListenerService tagService;
    private Handler syncTimer = new Handler();
    private Toast toast;
    /**
     * Tags read while writing, appended from the listener thread; a copy-on-write list lets other
     * code iterate it while the listener adds to it.
     *
     * Copy-on-write so that iterating the list while another thread adds tags cannot throw
     * ConcurrentModificationException; each iterator sees a snapshot.
     */
    public CopyOnWriteArrayList<TagReadBean> alienWriteTags = new CopyOnWriteArrayList<>();

    public Integer statusCheckTime;
    public NetworkDiscoveryListenerService service;
    /**
     * Tags already handled this session; a tag found here is treated as a duplicate without any
     * database query.
     */
    private ArrayList<TagBean> tagsArray = new ArrayList<>();
    /**
     * Tag reads still waiting to be scored; scoreUnscoredTags walks through them.
     */
    private ArrayList<TagReadBean> unscoredTags;

    /**
     * Tags already scored in this session. scoreCheckIn uses it to block repeats before it queries
     * the database, and TagBean equality decides what counts as the same tag.
     */
    private ArrayList<TagBean> tagsArrayIn = new ArrayList<>();

    /**
     * When true, the start check-in fragment is used whatever the device.
     *
     * Written to the "startMode" preference. When true it also forces changeCheckInCheck onto the
     * checkInStart fragment whatever the device is.
     *
     * The four screen flags make onBackPressed pop the current screen instead of offering to close
     * the app.
     */
    private boolean isRegistration = false, onRegistrationScreen = false, isStart = false;
    public boolean onRegistrantScreen = false, onFindUserScreen = false, onWriteTagScreen = false;
    public boolean regWrite = false;
    /**
     * When true, the raw tag id is taken as the participant id and Utility.validateTag is skipped.
     */
    public boolean use_racetimer = false;
    /**
     * Copied onto every score row this activity inserts, along with lng.
     */
    private Double lat = 0.0, lng = 0.0;
    /**
     * Passed straight through to Utility.validateTag.
     *
     * Passed unchanged to Utility.validateTag.
     */
    private int oneTimeTags = 0;
    boolean activityVisible = false;
    /**
     * Minimum gap in milliseconds between two counted scans of one rider in mode 6 or sprint mode
     * 8.
     *
     * Duplicate window in milliseconds, compared against differences measured in whole seconds.
     *
     * Milliseconds, so the default is one minute.
     */
    public int mode6ScanTime = 60000;
    /**
     * Private, but the nested static changeDeviceDialog reads it through the outer instance
     * because both sit in the same top-level class; it must be non-null when that dialog's
     * continue button is tapped.
     */
    private EventBus bus = EventBus.getDefault();

    //FIREBASE
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Expects a JSON object string in the "messageReceived" extra; a missing extra, a missing key
     * or a classPos that is not a number throws, and the catch shows one generic message instead
     * of a partial leaderboard row.
     */
    public BroadcastReceiver firebaseMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("messageReceived");
            // Every message on the race's topic is kept for the messenger screen with the time it
            // arrived, and an open messenger screen shows it at once.
            msgs.add(new MessengerBean(new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date()), msg));
            Fragment shown = getFragmentManager().findFragmentByTag("messengerFragment");
            if (shown != null && shown.getView() != null)
                ((BaseAdapter) ((ListView) shown.getView()).getAdapter()).notifyDataSetChanged();
            try {
                JSONObject item = new JSONObject(msg);
                LeaderboardBean leaderboardBean = new LeaderboardBean();
                leaderboardBean.setBehindBy(item.getString("col_4"));
                leaderboardBean.setParticipantClass(item.getString("className"));
                // Name is first and last joined by one space, e.g. "Ann" and "Lee" give "Ann Lee".
                leaderboardBean.setParticipantName(item.getString("firstName") + " " + item.getString("lastName"));
                leaderboardBean.setParticipantNumber(item.getString("number"));
                leaderboardBean.setPlacement(item.getInt("classPos"));
                leaderboardBean.setTotalRaceTime(item.getString("col_5"));
                displayLeaderboard(leaderboardBean);
            } catch (Exception e) {
                e.printStackTrace();
                displayMessage("There was a problem parsing the leaderboard data.");
            }
        }
    };

    public Handler syncHandler = new Handler();

    /**
     * Set to the rider id of the last non-duplicate scan on a scoring screen.
     */
    public String lastScannedId = "";

    /**
     * Dispatches on the "receiverType" extra; a missing extra yields -1, which matches no case, so
     * the broadcast is ignored.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("receiverType", -1);
            switch (type) {
                // Score-sync progress that only updates the sync screen (navPosition 2);
                // continueSync true starts another sync before the status is handled.
                case 3:
                    String status = intent.getStringExtra("syncStatus");
                    if (intent.hasExtra("continueSync")) {
                        if (intent.getBooleanExtra("continueSync", false)) {
                            callSync();
                        }
                    }
                    // A missing "syncStatus" extra leaves status null, and equals then throws
                    // inside the receiver.
                    if (status.equals("running")) {
                        if (navPosition == 2) {
                            changeSyncText("Syncing...");
                        }
                    }
                    if (status.equals("message")) {
                        if (navPosition == 2) {
                            String msg = intent.getStringExtra("msg");
                            changeSyncText(msg);
                        }
                    }
                    if (status.equals("complete")) {
                        if (navPosition == 2) {
                            updateScannedTags();
                            changeSyncText("Sync");

                        }
                    }
                    break;
                // alien reader status
                case 1:
                    int alienStatus = intent.getIntExtra("alienStatus", 0);
                    // 0 is treated as reader down and any other value as up; changeAlienStatus
                    // still receives the raw value.
                    if (alienStatus == 0) {
                        alienDownFlag = true;
                    } else {
                        alienDownFlag = false;
                    }
                    changeAlienStatus(alienStatus);
                    break;
                // Same handling as case 3, except that on completion the check-in and check-out
                // screens also refresh.
                case 2:
                    String status2 = intent.getStringExtra("syncStatus");
                    if (intent.hasExtra("continueSync")) {
                        if (intent.getBooleanExtra("continueSync", false)) {
                            callSync();
                        }
                    }
                    if (status2.equals("running")) {
                        if (navPosition == 2) {
                            changeSyncText("Syncing...");
                        }
                    }
                    if (status2.equals("message")) {
                        if (navPosition == 2) {
                            String msg = intent.getStringExtra("msg");
                            changeSyncText(msg);
                        }
                    }
                    if (status2.equals("complete")) {
                        // E.g. navPosition 6 skips the first test and matches the check-out group,
                        // so updateCheckOut runs; a position in no group, such as 3, does nothing.
                        if (navPosition == 0 || navPosition == 5 || navPosition == 15) {
                            updateCheckIn();
                        } else if (navPosition == 1 || navPosition == 6 || navPosition == 7 || navPosition == 16 || navPosition == 17) {
                            updateCheckOut();
                        } else if (navPosition == 2) {
                            updateScannedTags();
                            changeSyncText("Sync");

                        }
                    }
                    break;
                // registration sync status
                case 0:
                    String status3 = intent.getStringExtra("syncStatus");
                    // A switch on a null string throws, and an unlisted status string falls
                    // through with no effect.
                    switch (status3) {
                        case "running":
                            registrationSyncRunning = true;
                            if (navPosition == 13) {
                                verifyTagsStatus(0, "");
                            } else if (navPosition == 12) {
                                registrationStatus(0, "");
                            } else if (navPosition == 23) {
                                verifyStationStatus(0, "");
                            }
                            break;
                        case "complete":
                            registrationSyncRunning = false;
                            if (navPosition == 13) {
                                verifyTagsStatus(1, "");
                            } else if (navPosition == 12) {
                                registrationStatus(1, "");
                            } else if (navPosition == 23) {
                                verifyStationStatus(1, "");
                            }
                            break;
                        case "message":
                            // A message also counts as the end of the sync, so the running flag is
                            // cleared.
                            registrationSyncRunning = false;
                            String msg = intent.getStringExtra("msg");
                            if (navPosition == 13) {
                                verifyTagsStatus(3, msg);
                            } else if (navPosition == 12) {
                                registrationStatus(3, msg);
                            } else if (navPosition == 23) {
                                verifyStationStatus(3, msg);
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Options' own sync registrations: a separate receiver object that hands each intent to
     * myReceiver, so a fragment unregistering myReceiver does not drop them.
     */
    private final BroadcastReceiver ownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myReceiver.onReceive(context, intent);
        }
    };

    /**
     * Starts the score upload when the connection comes back; registered while Options lives,
     * since CONNECTIVITY_CHANGE no longer reaches receivers declared in the manifest.
     */
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    /**
     * Gates messageReceived; while it is false, streamed tags are ignored.
     */
    public Boolean startReading = false;
    public int alienWriteStep = 1;
    private String thisIp = "";
    /**
     * These four reader settings are passed to the tag write task; the port is parsed as an
     * integer, so it must be numeric.
     *
     * Empty until configured; statusTimer passes these values unchanged to CheckAlienStatus.
     */
    public String alienUsername = "", alienPassword = "", alienAddress = "", alienPort = "", alienName = "";

    /**
     * Each run starts a syncTime task with the connection's public key and API hash, then posts
     * itself again after 10 * 60 * 1000 = 600000 ms unless the "sync_timer_once" preference is
     * true.
     */
    private Runnable syncTime = new Runnable() {
        @Override
        public void run() {
            LLConnection llConnection = new LLConnection(Options.this);
            String publicKey = llConnection.getPublicKey();
            String hash = llConnection.getApiHash();
            // The local variable shadows the field, so the repost below must use
            // Options.this.syncTime to reach the Runnable.
            syncTime syncTime = new syncTime(Options.this);
            syncTime.execute(publicKey, hash);
            Boolean timerOnce = Utility.getBooleanPreference(Options.this, "sync_timer_once", false);
            if (!timerOnce) {
                syncTimer.postDelayed(Options.this.syncTime, 10 * 60 * 1000);
            }
        }
    };

    /**
     * Lets callSync be scheduled through a Handler, e.g. with postDelayed on syncHandler.
     */
    Runnable runScoreSync = new Runnable() {
        @Override
        public void run() {
            callSync();
        }
    };

    /**
     * Follows the NFC radio state only while activityVisible is true; the intermediate turning-on
     * and turning-off states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!activityVisible)
                return;
            if (action != null && action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                int adapterState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                switch (adapterState) {
                    case NfcAdapter.STATE_OFF:
                        displayMessage("Your nfc radio is off. Scoring cannot proceed.");
                        if(mNfcAdapter != null){
                            // Foreground dispatch is released when the radio goes off and
                            // requested again when it comes back on.
                            mNfcAdapter.disableForegroundDispatch(Options.this);
                        }
                        break;
                    case NfcAdapter.STATE_ON:
                        displayMessage("Your nfc radio is on. Scoring can proceed.");
                        if(mNfcAdapter != null){
                            try {
                                // enableForegroundDispatch throws IllegalStateException if the
                                // activity is not in the foreground, so the failure is printed
                                // instead of crashing the receiver.
                                setupForegroundDispatch(Options.this, mNfcAdapter);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Runs once per statusCheckTime minutes; statusCheckTime must be non-null, e.g. 5 gives 5 * 60
     * * 1000 = 300000 ms.
     */
    Runnable statusTimer = new Runnable() {
        @Override
        public void run() {
            if (checkAlienStatus && checkAlienFlag) {
                Intent intent = new Intent(optionsContext, CheckAlienStatus.class);
                intent.putExtra("ip", alienAddress);
                intent.putExtra("port", alienPort);
                intent.putExtra("username", alienUsername);
                intent.putExtra("password", alienPassword);
                intent.putExtra("alienDown", alienDownFlag);
                intent.putExtra("eventId", selectedEvent.getEventId());
                optionsContext.startService(intent);
            }
            if (sendDeviceStatus) {
                String rfidTime = "";
                // Positions outside the check-in and check-out groups send an empty deviceTime.
                if (navPosition == 0 || navPosition == 5 || navPosition == 15) {
                    rfidTime = getCheckInTime();
                } else if (navPosition == 1 || navPosition == 6 || navPosition == 7 || navPosition == 16 || navPosition == 17) {
                    rfidTime = getCheckOutTime();
                }

                Intent intent = new Intent(optionsContext, DeviceStatus.class);
                intent.putExtra("deviceTime", rfidTime);
                intent.putExtra("appSettings", "");
                intent.putExtra("lat", 0.0);
                intent.putExtra("lng", 0.0);
                intent.putExtra("eventId", selectedEvent.getEventId());
                intent.putExtra("raceId", selectedRace.getRaceId());
                // Sends 1 for connected and 0 when alienDown is true.
                int connectionState = 1;
                if (alienDown) {
                    connectionState = 0;
                }
                intent.putExtra("readerConnected", connectionState);
                optionsContext.startService(intent);
            }
            // Reposts itself even when both checks are off, so the timer keeps running until it is
            // removed from statusTimerHandler.
            statusTimerHandler.postDelayed(this, statusCheckTime * 60 * 1000);
        }
    };

    /**
     * Bound to the main looper so worker threads can send it messages and the toast and
     * verifyAlienClose still run on the UI thread; a message without a "message" string is
     * ignored.
     */
    public Handler verifyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            String text = message.getData().getString("message");
            if (text != null) {
                displayMessage(text);
                verifyAlienClose(false);
            }
        }
    };

    private static final boolean DEVELOPER_MODE = true;

	/*
	 * Runs the race-scoring screen. On creation it loads the event, race, sections and classes from
	 * the local content providers and copies event and race settings into shared preferences. It also
	 * picks the two drawer menu titles from the race mode, timekeeper flag and scoring device, and
	 * subscribes to the race's messaging topic. onResume rechecks the login token and preference
	 * limits, schedules the status timer, registers the broadcast receivers and joins the event bus.
	 * onPause saves the check counters and undoes the timer, receivers and NFC dispatch, while bus
	 * events delivered on the main thread show messages, clear scores or update the device status.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		optionsContext = this;


		setContentView(R.layout.activity_options);

		//FIREBASE ANALYTICS
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The event and race must be loaded first because everything below reads their settings.
		// If no event row exists, getSelectedEvent starts Login and calls finish(), but it still
		// returns an empty bean and this method keeps running.
		selectedEvent = getSelectedEvent();
		selectedRace = getSelectedRace();
		sections = getRaceSections();
		raceClassesList = getRaceClasses();

		// Registration mode is on only when regOpt is exactly 1.
		if(selectedEvent.getRegOpt() == 1){
			isRegistration = true;
		}

		Utility.setBooleanPreference(this, "selectFlag", true);
		Utility.setBooleanPreference(this, "sentAlienDownFlag", false);
		// The registrant sync time is rewound to a fixed zero timestamp on every creation.
		Utility.setStringPreference(this, "registrantsSyncTime", "0000-00-00 00:00:00");
		Utility.setIntPreference(this, "eventId", selectedEvent.getEventId());
		Utility.setIntPreference(this, "race_mode", selectedRace.getMode());
		Utility.setIntPreference(this, "one_time_tag", selectedEvent.getOneTimeTags());
		oneTimeTags = selectedEvent.getOneTimeTags();
		Utility.setStringPreference(this, "eventTimezone", selectedEvent.getTimezone());

		Utility.setBooleanPreference(this, "isRegistration", isRegistration);
		Utility.setBooleanPreference(this, "startMode", isStart);

		scoringDevice = Utility.getIntPreference(this, "selectedDevice", 2);
		String previousEnv = Utility.getStringPreference(this, "last_env", "Production");
		Boolean labsBool = Utility.getBooleanPreference(this, "use_labs", false);

		// Switching between Production and Labs discards the stored registrant sync id. For
		// example, last_env "Production" with use_labs true sets registrantsSyncId to -1 and
		// last_env to "Labs"; when the two already agree nothing changes.
		if(previousEnv.equals("Production") && labsBool){
			Utility.setIntPreference(this, "registrantsSyncId", -1);
			Utility.setStringPreference(this, "last_env", "Labs");
		}else if(previousEnv.equals("Labs") && !labsBool){
			Utility.setIntPreference(this, "registrantsSyncId", -1);
			Utility.setStringPreference(this, "last_env", "Production");
		}

		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		int timekeeper = selectedRace.getTimekeeper();
		raceModeInt = selectedRace.getMode();
		// Stored as a string of milliseconds (default 60000, one minute); a non-numeric value
		// makes parseInt throw NumberFormatException.
		mode6ScanTime = Integer.parseInt(Utility.getStringPreference(this, "mode6ScanTime", "60000"));
		onNextHalfMin = Utility.getBooleanPreference(this, "onNextHalfMin", false);
		onNextMin = Utility.getBooleanPreference(this, "onNextMin", false);
		checkInNum = Utility.getIntPreference(this, "checkInNum", 1);
		checkOutNum = Utility.getIntPreference(this, "checkOutNum", 2);
		checkNum = Utility.getIntPreference(this, "checkNumber", 1);
		use_racetimer = Utility.getBooleanPreference(this, "use_racetimer", false);

		// Menu title indexes by mode: 4 gives 0 and 1; 5 gives 5 and 6 with combined checks; 6
		// gives 5 and 7; 8 gives 5 and 17 when timekeeper is 1, otherwise 15 and 16.
		if(scoringDevice != 5){
			if (raceModeInt == 4) {
				menu1 = navMenuTitles[0];
				menu2 = navMenuTitles[1];
				combineChecks = false;
			}

			if (raceModeInt == 5) {
				menu1 = navMenuTitles[5];
				menu2 = navMenuTitles[6];
				combineChecks = true;
			}

			if (raceModeInt == 6) {
				menu1 = navMenuTitles[5];
				menu2 = navMenuTitles[7];
				combineChecks = false;
			}

			if (raceModeInt == 8) {
				combineChecks = false;
				if(timekeeper == 1){
					menu1 = navMenuTitles[5];
					menu2 = navMenuTitles[17];
				}else{
					menu1 = navMenuTitles[15];
					menu2 = navMenuTitles[16];
				}
			}
		}

		txtAlienConnection = (TextView) findViewById(R.id.txtAlienConnection);
		rlAlienConnection = (RelativeLayout) findViewById(R.id.bottomMessageLayout);

		// The connection banner starts hidden.
		rlAlienConnection.setVisibility(View.GONE);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), raceModeInt, selectedRace.getRaceName(), timekeeper);

		// The NFC adapter is fetched only if the device is 1 at creation time. getDefaultAdapter
		// returns null on hardware without NFC, which onResume checks before use.
		if(scoringDevice == 1){
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			// NFC on/off; onDestroy unregisters it
			registerReceiver(mReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
		}

		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setupBackup();

		try {
			// If no address can be read, thisIp stays null.
			thisIp = getWifiIp();
		} catch (Exception e) {
			// no wifi address available; thisIp stays unset
		}

		msgs = new ArrayList<MessengerBean>();

		this.mAccount = CreateSyncAccount(this);
		registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		statusCheckTime = Integer.parseInt(Utility.getStringPreference(this, "statusCheckTime", "1"));
		sendDeviceStatus = Utility.getBooleanPreference(this, "sendDeviceStatus", true);
		checkAlienStatus = Utility.getBooleanPreference(this, "checkAlienStatus", true);

		// The topic is the race id as a decimal string (race 42 subscribes to "42"), so push
		// messages sent for this race reach the device.
		String topic = String.valueOf(selectedRace.getRaceId());
		Log.d("firebase", "subscribed to: " + topic);

		FirebaseMessaging.getInstance().subscribeToTopic(topic);

		callSync();

		// callSync above always runs once; the repeating sync runnable is posted only while
		// "sync_timer" is true (default true).
		boolean runTimer = Utility.getBooleanPreference(this, "sync_timer", true);

		if(runTimer){
			syncTimer.post(syncTime);
		}

	}

	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		// SINGLE_TOP makes a scanned tag reopen the existing top instance instead of creating a
		// new activity.
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Mutable: the system fills in the tag extras (targetSdk 31+ requires a mutability flag).
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

		IntentFilter[] filters = new IntentFilter[2];
		// With an empty tech list, dispatch matches only through the intent filters below.
		String[][] techList = new String[][] {};

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);

		// NDEF and plain tag discoveries are both dispatched to this activity
		IntentFilter[] dispatchFilters = new IntentFilter[2];
		dispatchFilters[0] = new IntentFilter();
		dispatchFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		dispatchFilters[1] = new IntentFilter();
		dispatchFilters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		dispatchFilters[1].addCategory(Intent.CATEGORY_DEFAULT);

		// Foreground dispatch only applies while this activity is in the foreground, so onResume
		// enables it and onPause disables it.
		adapter.enableForegroundDispatch(activity, pendingIntent, dispatchFilters, techList);
	}

	/**
	 * @param activity
	 *            The corresponding {@link Activity} requesting to stop the foreground dispatch.
	 * @param adapter
	 *            The {@link NfcAdapter} used for the foreground dispatch.
	 */
	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {

		// Disabling throws IllegalStateException when the activity is no longer resumed; here it
		// is logged and ignored.
		try{
			adapter.disableForegroundDispatch(activity);
		}catch (IllegalStateException e){
			Log.w("AAA", "Illegal State Exception stopping NFC. Assuming application is terminating.");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read because the device choice may have changed in preferences while this screen was
		// in the background.
		this.scoringDevice = Utility.getIntPreference(optionsContext, "selectedDevice", 2);

		if(this.scoringDevice == 1){
			if (mNfcAdapter != null) {
				if (!mNfcAdapter.isEnabled())
					showNFCDialog();
				setupForegroundDispatch(this, mNfcAdapter);
			}
		}

		// An empty token sends the user to Login, but finish() does not return, so the rest of
		// this method still runs.
		if("".equals(Utility.getStringPreference(this, "user_token", ""))){
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish(); // close this activity
		}

		if(chirp != null){
			chirp.release();
		}

		activityVisible = true;

		this.use_racetimer = Utility.getBooleanPreference(this, "use_racetimer", false);

		this.mode6ScanTime = Integer.parseInt(Utility.getStringPreference(this, "mode6ScanTime", "60000"));

		// Scan times under 10000 ms are rejected and the preference is rewritten to "10000"; the
		// field keeps the value read here until the next resume.
		if(this.mode6ScanTime < 10000){
			displayMessage("Sorry, but you can not use a duplicate scan time of less than 10 seconds. It is currently set back to 10 seconds.");
			Utility.setStringPreference(this, "mode6ScanTime", "10000");
		}

		int attenuation = Utility.getIntPreference(this, "alienWriteAttenuation", 100);

		// Valid attenuation is 0 to 150 inclusive; anything outside is reset to 100.
		if(attenuation < 0 || attenuation > 150){
			displayMessage("Sorry, but you can not set an Alien Write Attenuation of less than 0 or greater than 150. It has been set back to 100.");
			Utility.setIntPreference(this, "alienWriteAttenuation", 100);
		}

		int power = Utility.getIntPreference(this, "aretePopPower", 10);

		// Valid power is 0 to 200 inclusive; an out-of-range value resets the preference to 10.
		if(power < 0 || power > 200){
			displayMessage("Sorry, but you can not set the Arete Power of less than 0 or greater than 200. It has been set back to 200.");
			Utility.setIntPreference(this, "aretePopPower", 10);
		}

		if(!resetFlag){
			this.resetFlag = true;
		}

		this.chosenWriter = Integer.parseInt(Utility.getStringPreference(this, "writeDevice", "1"));
		this.navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		// The delay converts minutes to milliseconds, so the default "1" gives 1 × 60 × 1000 =
		// 60000 ms. onPause removes the callback.
		statusTimerHandler.postDelayed(statusTimer, (statusCheckTime * 60) * 1000);
		statusTimerHandler.post(clockTick);

		IntentFilter ff1 = new IntentFilter("com.fenbetra.alienstatus");
		// myReceiver is registered with the local broadcast manager for alien status, and
		// ownReceiver system-wide for score and registration sync, so the fragments' own
		// unregisterReceiver(myReceiver) leaves these in place; onPause unregisters them.
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, ff1);

		IntentFilter ff2 = new IntentFilter("com.fenbetra.scoresync");
		registerReceiver(ownReceiver, ff2);

		IntentFilter ff4 = new IntentFilter("com.fenbetra.registrationsync");
		registerReceiver(ownReceiver, ff4);

		// Leaderboard rows pushed to the race's topic.
		LocalBroadcastManager.getInstance(this).registerReceiver(firebaseMessage, new IntentFilter(FirebaseMessaging.MESSAGE_ACTION));

		// onResume runs many times, and EventBus throws if the same subscriber registers twice.
		if(!bus.isRegistered(this)){
			bus.register(this);
		}

		// Every resume sends message code 10 to the device service.
		bus.post(new MessageToDeviceServiceEvent(10));

	}

	@Override
	protected void onPause(){
		super.onPause();
		activityVisible = false;

		// Saving the counters here lets the next onCreate read them back.
		Utility.setIntPreference(this, "checkInNum", this.checkInNum);
		Utility.setIntPreference(this, "checkOutNum", this.checkOutNum);
		Utility.setBooleanPreference(this, "onNextMin", this.onNextMin);
		Utility.setBooleanPreference(this, "onNextHalfMin", this.onNextHalfMin);

		// All the removals share one try, so an exception in one step skips the steps after it.
		try{
			statusTimerHandler.removeCallbacks(this.statusTimer);
			statusTimerHandler.removeCallbacks(clockTick);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(firebaseMessage);
			unregisterReceiver(ownReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Uses the device value re-read in onResume, and still guards against an adapter that was
		// never fetched.
		if(scoringDevice == 1){
			if (mNfcAdapter != null) stopForegroundDispatch(this, mNfcAdapter);
		}

	}

	/**
	 * Keeps the caller's list reference rather than a copy, and sets tagsToScore.
	 * invalidateOptionsMenu makes the options menu rebuild so it reflects the pending tags.
	 */
	public void setUnscoredTags(final ArrayList<TagReadBean> gvnUnscored) {
		unscoredTags = gvnUnscored;
		tagsToScore = true;
		invalidateOptionsMenu();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSimpleMessageEvent(final SimpleMessageEvent evt) {
		// Type 4 shows the message text. Type 9 deletes this race's rows from ScoringProvider.
		// All other types are ignored.
		switch(evt.messageType){
			case 4:
				displayMessage(evt.message);
				break;

			case 9:
				//clear scores on request
				getContentResolver().delete(ScoringProvider.CONTENT_URI, "raceId=?", new String[]{String.valueOf(selectedRace.getRaceId())});
				displayMessage("Scores were just cleared for this race.");
				break;
			default:
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDeviceConnectionStatusEvent(DeviceConnectionStatusEvent evt) {
		// Passes the event's alert level and message to changeDeviceStatus.
		changeDeviceStatus(evt.alertLevel, evt.message);
	}

	@Override
	protected void onDestroy() {
		// Teardown is skipped during a configuration change so the device link and tag stream
		// survive recreation. Unregistering from the bus always happens because the new instance
		// registers itself in onResume.
		if(!isChangingConfigurations()) {
			try {
				if(this.scoringDevice == 4){
					bus.post(new MessageToDeviceServiceEvent(9));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			endTagStream();
		}
		try {
			unregisterReceiver(mReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The next Options posts its own time-sync chain in onCreate.
		syncTimer.removeCallbacks(syncTime);
		unregisterReceiver(networkChangeReceiver);
		bus.unregister(this);
		super.onDestroy();
	}

	/**
	 * Create a new dummy account for the sync adapter
	 *
	 * @param context The application context
	 */
	public static Account CreateSyncAccount(Context context) {
		// The account name and type are fixed. addAccountExplicitly returns false if the account
		// already exists; that result is ignored and the same Account is returned either way.
		Account newAccount = new Account("fenbetra", "fenbetra.com");
		AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);

		accountManager.addAccountExplicitly(newAccount, null, null);

		return newAccount;
	}

	private EventsBean getSelectedEvent(){
		EventsBean event =  new EventsBean();

		Cursor eventsCursor = null;

		try	{
			// Only the first row, ordered by eventName, is used.
			eventsCursor = getContentResolver().query(EventsProvider.Events.CONTENT_URI, null,null,null, "eventName");

			if (eventsCursor != null && eventsCursor.moveToFirst()&& eventsCursor.getCount() > 0) {

				// Most columns are read by position and so depend on the provider's column order
				// (18 oneTimeTags, 19 enableBackupScoring, 20 firstRetrieval); the last two values
				// are looked up by name.
				event.setId(eventsCursor.getInt(0));
				event.setEventId(eventsCursor.getInt(1));
				event.setUserId(eventsCursor.getInt(2));
				event.setEventName(eventsCursor.getString(3));
				event.setEventDate(eventsCursor.getString(4));
				event.setTimezone(eventsCursor.getString(5));
				event.setImage(eventsCursor.getString(6));
				event.setRegOpt(eventsCursor.getInt(7));
				event.setRegFee(eventsCursor.getInt(8));
				event.setCurrency(eventsCursor.getString(9));
				event.setScoreType(eventsCursor.getInt(10));
				event.setPaypalEmail(eventsCursor.getString(11));
				event.setRegistrationOpen(eventsCursor.getString(12));
				event.setRegistrationClose(eventsCursor.getString(13));
				event.setMaxRegistrants(eventsCursor.getInt(14));
				event.setWaitingListLimit(eventsCursor.getInt(15));
				event.setRowCount(eventsCursor.getInt(16));
				event.setResetEnduro(eventsCursor.getInt(17));
				event.setFirstRetrieval(eventsCursor.getInt(20));
				event.setOneTimeTags(eventsCursor.getInt(18));
				event.setValidMembershipReq(eventsCursor.getInt(21));
				event.setIsMultiReg(eventsCursor.getInt(eventsCursor.getColumnIndex("isMultiReg")));
				event.setEnableBackupScoring(eventsCursor.getInt(eventsCursor.getColumnIndex("enableBackupScoring")));

			} else	{

				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				finish(); // close this activity

			}

		}

		catch (Exception e)	{
			// Any exception is printed and swallowed, so the caller gets a partly filled or empty
			// bean.
			e.printStackTrace();
		}
		finally	{
			if (eventsCursor != null) eventsCursor.close();
		}

		return event;
	}

	private RacesBean getSelectedRace(){
		RacesBean  race = new RacesBean();

		Cursor racesCursor = null;

		try	{
			// Takes the first race ordered by raceName and reads every value by column name. With
			// no catch block, a query failure propagates to onCreate after the finally block
			// closes the cursor.
			racesCursor = getContentResolver().query(RacesProvider.Races.CONTENT_URI, null,null,null, "raceName");

			if (racesCursor != null && racesCursor.moveToFirst()&& racesCursor.getCount() > 0)	{

				race.setId(racesCursor.getInt(racesCursor.getColumnIndex("id")));
				race.setRaceId(racesCursor.getInt(racesCursor.getColumnIndex("raceId")));
				race.setEventId(racesCursor.getInt(racesCursor.getColumnIndex("eventId")));
				race.setRaceName(racesCursor.getString(racesCursor.getColumnIndex("raceName")));
				race.setStatus(racesCursor.getString(racesCursor.getColumnIndex("status")));
				race.setStatusOverride(racesCursor.getInt(racesCursor.getColumnIndex("statusOverride")));
				race.setTrackImage(racesCursor.getString(racesCursor.getColumnIndex("trackImage")));
				race.setMode(racesCursor.getInt(racesCursor.getColumnIndex("mode")));
				race.setTrackLength(racesCursor.getString(racesCursor.getColumnIndex("trackLength")));
				race.setCheckCount(racesCursor.getInt(racesCursor.getColumnIndex("checkCount")));
				race.setFirstRetrieval(racesCursor.getInt(racesCursor.getColumnIndex("firstRetrieval")));
				race.setTimekeeper(racesCursor.getInt(racesCursor.getColumnIndex("timekeeper")));
				race.setSprint(racesCursor.getInt(racesCursor.getColumnIndex("sprint")));

			} else	{

				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				finish(); // close this activity

			}

		}
		finally	{
			if (racesCursor != null) racesCursor.close();
		}

		return race;
	}

	private ArrayList<RaceSectionsBean> getRaceSections(){

		ArrayList<RaceSectionsBean> sections = new ArrayList<RaceSectionsBean>();


		Cursor sectionsCursor = null;

		try	{
			// No sort order is given, so the list keeps the provider's row order, and it is empty
			// when there are no rows.
			sectionsCursor = getContentResolver().query(RacesProvider.Sections.CONTENT_URI, null,null,null, null);

			if (sectionsCursor != null && sectionsCursor.moveToFirst()&& sectionsCursor.getCount() > 0)	{

				// A do-while fits because moveToFirst has already placed the cursor on the first
				// row.
				do{
					RaceSectionsBean thisSection = new RaceSectionsBean();
					thisSection.setSectionId(sectionsCursor.getInt(sectionsCursor.getColumnIndex("sectionId")));
					thisSection.setId(sectionsCursor.getInt(sectionsCursor.getColumnIndex("_id")));
					thisSection.setFromCheck(sectionsCursor.getInt(sectionsCursor.getColumnIndex("fromCheck")));
					thisSection.setIsTransit(sectionsCursor.getInt(sectionsCursor.getColumnIndex("isTransit")));
					thisSection.setToCheck(sectionsCursor.getInt(sectionsCursor.getColumnIndex("toCheck")));
					thisSection.setRunLimit(sectionsCursor.getInt(sectionsCursor.getColumnIndex("runLimit")));
					thisSection.setSectionName(sectionsCursor.getString(sectionsCursor.getColumnIndex("sectionName")));

					sections.add(thisSection);

				}while(sectionsCursor.moveToNext());


			}

		}
		finally	{
			if (sectionsCursor != null) sectionsCursor.close();
		}

		return sections;
	}


	/*
	 * Hosts the promoter screens as fragments swapped into one container and routes scanned tags to
	 * the right action for whichever screen is showing. navPosition, isRegistration and tagStep are
	 * the shared state that decides this: NFC intents arrive in onNewIntent, pass through
	 * handleNFCIntent to handleTagRead, and that either verifies, scores a check-in or check-out, or
	 * moves the read-then-write tag flow on, with writeTag building and writing the new tag data.
	 * Status banners and toasts are updated on the main thread, and backup file paths and account
	 * syncs are set up for the selected event and race.
	 */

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
                    raceClass.setClassName(cursor.getString(cursor.getColumnIndex("name")));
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
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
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
                String valHash = Utility.generateMD5(Utility.TAG_SALT + oneTimeCode).toUpperCase();
                tagData = hex + "1" + "EE" + valHash;
                //The tag data is 24 characters long and ends with "E" and the one time code
                tagData = tagData.substring(0, 24 - (String.valueOf(oneTimeCode).length() + 1)) + "E" + oneTimeCode;
                tagStep = 3;
            } else {
                String randString = Utility.getRandomHexString(4).toUpperCase();
                String valHash = Utility.generateMD5(Utility.TAG_SALT + randString).toUpperCase();
                // year.substring(2) keeps the last two digits of a four-digit year; the data is
                // then cut to 20 characters and the four random hex digits appended, giving 24.
                tagData = hex + year.substring(2) + "1" + "FF" + valHash;
                tagData = tagData.substring(0, 20) + randString;
                tagStep = 3;
            }
        } else {
            if (readTag.isOneTimeTag()) { //Since we know we have a one time tag we just need to hash it and put it on the tag

                String compHash = Utility.generateMD5(Utility.TAG_SALT + selectedEvent.getEventId()).toUpperCase();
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
                try {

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
                nfcWriteDone(tagData);


                displayMessage("Tag written successfully.");
                v.vibrate(500);
                return true;
                } finally {
                    try {
                        ndefTag.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // If the tag is not formatted, format it with the message
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        nfcWriteDone(tagData);

                        displayMessage("Tag written successfully!");
                        v.vibrate(500);

                        return true;
                    } catch (IOException e) {

                        displayMessage("Unable to format tag to NDEF.");
                        v.vibrate(500);
                        return false;
                    } finally {
                        try {
                            format.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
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
        // Scans now go to the write screen (position 3), also when reached through verify (13).
        navPosition = 3;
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

	/*
	 * An Android activity that hosts a navigation drawer and swaps one container fragment according to
	 * the title position of the chosen drawer item. It then builds the action-bar menu to match that
	 * screen. The drawer callback writes shared fields and preferences that the menu code, the scoring
	 * helpers and the routing helpers read later: navPosition, scoringDevice, isStart, "in_or_out" and
	 * "startMode". The same fields, together with chosenWriter, selectedBT, raceModeInt and
	 * tagsToScore, decide which fragment or dialog appears. Fragments and dialogs are found again
	 * through the string tags given when they were added, so each tag passed to replace or show must
	 * match the later findFragmentByTag lookup. Some screens also post a numbered
	 * MessageToDeviceServiceEvent on the EventBus as they open.
	 */

    /**
     * Every case that shows a screen replaces the single R.id.container fragment. Only
     * registration and verify station are added to the back stack, so only those screens can be
     * popped by the back button.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, OptionsModel drawerItem) {
        FragmentManager fragmentManager = getFragmentManager();

        // Read fresh here, with 2 as the default when no device was ever saved, so the write-tag,
        // verify-tag and position 15 branches use the current setting.
        scoringDevice = Utility.getIntPreference(this,
                "selectedDevice", 2);

        // Saved before the switch so a later menu rebuild knows which screen is showing.
        navPosition = drawerItem.getTitlePosition();
        // The new screen resumes before the old one pauses, so reading stops here and a reading
        // screen turns it back on in onResume; a screen's onPause stops it only while still shown.
        startReading = false;

        switch (drawerItem.getTitlePosition()) {
            // Positions 0 and 5 open the start-style check-in screen in "in" mode with startMode
            // true.
            case 0: // check-in
            case 5:
                Utility.setStringPreference(optionsContext,
                        "in_or_out", "in");
                isStart = true;
                Utility.setBooleanPreference(Options.this,
                        "startMode", isStart);

                // The checkInStartFragment tag is the name that checkInConfirmHandler,
                // checkInConfirmCancel and changeCheckInCheck use to find this fragment.
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                checkInStart.newInstance(drawerItem.getTitle()),
                                "checkInStartFragment")
                        .commit();

                break;
            // Positions 1, 6, 7, 16 and 17 all share the check-out screen. Setting "out" makes
            // changeCheck open the check-out dialog.
            case 1: // check-out
            case 6:
            case 7:
            case 16:
            case 17:
                isStart = false;
                Utility.setBooleanPreference(Options.this,
                        "startMode", isStart);
                Utility.setStringPreference(optionsContext,
                        "in_or_out", "out");
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                checkOut.newInstance(drawerItem.getTitle()),
                                "checkOutFragment")
                        .commit();

                break;
            case 2: // scanned tags
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                scannedTags.newInstance(drawerItem.getTitle()),
                                "scannedTagsFragment")
                        .commit();
                // Posts device-service event code 5 after the swap; the registration screen posts
                // the same code.
                bus.post(new MessageToDeviceServiceEvent(5));
                break;
            case 3: // write tag
                // Device 1 uses NFC writing. Device 2 chooses Arete or Alien through chosenWriter.
                // Any other device leaves the current fragment in place.
                if (scoringDevice == 1) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    writeTagsNfc.newInstance(drawerItem.getTitle()),
                                    "writeTagsNfcFragment")
                            .commit();
                } else if (scoringDevice == 2) {
                    if (chosenWriter == 1) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        writeTagsArete.newInstance(drawerItem.getTitle(), -1, ""),
                                        "writeTagsAreteFragment")
                                .commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        writeTagsAlien.newInstance(drawerItem.getTitle(), -1, ""),
                                        "writeTagsAlienFragment")
                                .commit();
                    }
                }
                break;
            case 4: // leaderboard
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                leaderboard.newInstance(drawerItem.getTitle()),
                                "leaderboardFragment")
                        .commit();
                break;
            // Reads user_token with a null default and hands the public key, API hash and token,
            // in that order, to LogoutAsyncTask. The menu logout action does the same.
            case 8: // sign out
                displayMessage("Logging you out...");

                String user_token = Utility.getStringPreference(Options.this,
                        "user_token", null);

                LLConnection con = new LLConnection(Options.this);

                LogoutAsyncTask logout = new LogoutAsyncTask();
                logout.execute(con.getPublicKey(), con.getApiHash(), user_token);

                break;
            case 9: // find alien
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                findAlien.newInstance(drawerItem.getTitle()),
                                "findAlienFragment")
                        .commit();
                break;
            case 11: // messenger
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                messenger.newInstance(drawerItem.getTitle()),
                                "messengerFragment")
                        .commit();
                // The messenger screen posts event code 2 rather than 5.
                bus.post(new MessageToDeviceServiceEvent(2));
                break;
            // Added to the back stack so the back button can pop it. isShowBtnNew is raised just
            // before the swap.
            case 12: // registration
                isShowBtnNew = true;
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                registration.newInstance(drawerItem.getTitle(), ""),
                                "registrationFragment")
                        .addToBackStack(null)
                        .commit();
                bus.post(new MessageToDeviceServiceEvent(5));
                break;
            case 13: // Verify Tags
                isShowBtnNew = false;

                // The Arete verifier is used only when device 2 is paired with writer 1. Every
                // other combination uses verifyTags.
                if (scoringDevice == 2) {
                    if (chosenWriter == 1) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        verifyTagsArete.newInstance(drawerItem.getTitle()),
                                        "verifyTagsAreteFragment")
                                .commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        verifyTags.newInstance(drawerItem.getTitle()),
                                        "verifyTagsFragment")
                                .commit();
                    }
                } else {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    verifyTags.newInstance(drawerItem.getTitle()),
                                    "verifyTagsFragment")
                            .commit();
                }
                break;
            // Unlike positions 0 and 5, this one keeps "in" mode but stores startMode false. Which
            // fragment opens then depends on the device.
            case 15:
                isStart = false;
                Utility.setBooleanPreference(Options.this,
                        "startMode", isStart);
                Utility.setStringPreference(optionsContext,
                        "in_or_out", "in");
                // Device 2, or device 4 with btdevice 3, opens checkInStart as "checkInFragment". Devices 1 and 3, and
                // device 4 with btdevice 1 or 2 or with no Bluetooth device, open checkInStart.
                // Device 4 with btdevice 5 matches neither, so the screen stays unchanged.
                if (scoringDevice == 2
                        || (selectedBT != null
                        && scoringDevice == 4
                        && selectedBT.btdevice == 3)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    checkInStart.newInstance(drawerItem.getTitle()),
                                    "checkInFragment")
                            .commit();

                } else if (scoringDevice == 1
                        || scoringDevice == 3
                        || (selectedBT != null
                        && scoringDevice == 4
                        && selectedBT.btdevice == 2)
                        || (selectedBT != null
                        && scoringDevice == 4
                        && selectedBT.btdevice == 1)
                        || (selectedBT == null && scoringDevice == 4)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    checkInStart.newInstance(drawerItem.getTitle()),
                                    "checkInStartFragment")
                            .commit();
                }
                break;
            case 19: // find bt
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                findBT.newInstance(drawerItem.getTitle()),
                                "findBTFragment")
                        .commit();
                break;
            case 20: // Bluetooth - Write Tags
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                writeTagsBT.newInstance(drawerItem.getTitle(), -1, ""),
                                "writeTagsBTFragment")
                        .commit();
                break;
            // Race ID and change device open dialogs on top of the current fragment instead of
            // replacing it.
            case 21: // Set Race ID
                showRaceIdDialog();

                break;
            case 22: // Change Device
                showChangeDeviceDialog();

                break;
            // Added to the back stack like registration, so the back button pops it.
            case 23: // Verify Station
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                verifyStation.newInstance(drawerItem.getTitle()),
                                "verifyStationFragment")
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    /**
     * Opens the find-user screen for a scanned EPC, titled with navMenuTitles[12], so that array
     * needs at least 13 entries. The flag is set after the commit so onBackPressed pops this
     * screen instead of asking to close the app.
     */
    public void switchToFindUserScreen(String epc) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container,
                        findUser.newInstance(navMenuTitles[12], epc),
                        "findUserFragment")
                .addToBackStack(null)
                .commit();

        onFindUserScreen = true;
    }

    /**
     * Stores the title that restoreActionBar shows next time the menu is built.
     */
    public void onSectionAttached(String title) {
        mTitle = title;
    }

    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Screen items are inflated only while the drawer is closed. With the drawer open, the call
     * falls through to the default menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.options, menu);

            switch (navPosition) {
                case 0: // check-in
                case 5:
                case 15:
                    menu.findItem(R.id.action_change_check).setVisible(true);

                    MenuItem itemA = menu.findItem(R.id.action_change_check_2);
                    itemA.setVisible(true);
                    // In wave mode (6) the second check item is retitled "Choose Wave".
                    // onOptionsItemSelected sends both check items to selectWave in that mode.
                    if (raceModeInt == 6) {
                        itemA.setTitle("Choose Wave");
                    }

                    // tagsToScore is a Boolean that is unboxed here, so it must be assigned before
                    // the menu is built.
                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                case 1: // check-out
                case 6:
                case 7:
                    // The clear, force-sync, scanned-tags and add-score actions stay hidden for
                    // scoring device 1.
                    if (scoringDevice != 1) {
                        menu.findItem(R.id.action_clearScore).setVisible(true);
                        menu.findItem(R.id.action_forceSync).setVisible(true);
                        menu.findItem(R.id.action_scannedTags).setVisible(true);
                        menu.findItem(R.id.action_addScore).setVisible(true);
                    }

                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                case 16:
                case 17:
                    // Positions 16 and 17 show both check items except in wave mode 6, where both
                    // are hidden.
                    Boolean flag = true;
                    if (raceModeInt == 6) {
                        flag = false;
                    }

                    menu.findItem(R.id.action_change_check).setVisible(flag);
                    menu.findItem(R.id.action_change_check_2).setVisible(flag);

                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                case 13: // verify tags
                case 23: // verify station
                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                // Any other screen hides both check items and shows only the unsaved-scores item
                // as tagsToScore allows.
                default:
                    menu.findItem(R.id.action_change_check).setVisible(false);
                    menu.findItem(R.id.action_change_check_2).setVisible(false);

                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In "in" mode the check-in dialog opens only when the race mode is 4 or 8 and the selected
     * race's timekeeper is 0; otherwise nothing happens. In "out" mode the check-out dialog always
     * opens.
     */
    public void changeCheck() {
        String mode = Utility.getStringPreference(optionsContext,
                "in_or_out", "in");
        if (mode.equals("in")) {
            if ((raceModeInt == 4 || raceModeInt == 8)
                    && selectedRace.getTimekeeper() == 0) {
                showCheckInDialog();
            }
        } else {
            showCheckOutDialog();
        }
    }

    public void selectWave() {
        showWaveDialog();
    }

    public void scannedTags() {
        showScannedTagsDialog();
    }

    public void addScore() {
        showAddScoreDialog();
    }

    public void clearScore() {
        showClearScoreDialog();
    }

    public void forceSync() {
        showForceSyncDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingsActivity = new Intent(this,
                        SettingsActivity.class);
                startActivity(settingsActivity);
                return true;
            case R.id.action_addScore:
                addScore();
                return true;
            case R.id.action_clearScore:
                clearScore();
                return true;
            // Both check items behave the same way: wave selection in race mode 6, changeCheck
            // otherwise.
            case R.id.action_change_check:
                if (raceModeInt == 6) {
                    selectWave();
                } else {
                    changeCheck();
                }
                return true;
            case R.id.action_change_check_2:
                if (raceModeInt == 6) {
                    selectWave();
                } else {
                    changeCheck();
                }
                return true;
            // Scoring runs only on the check-in and check-out positions that scoreUnscoredTags
            // handles. Any other screen gets a message instead.
            case R.id.unsaved_scores:
                switch (navPosition) {
                    case 0: // check-in
                    case 5:
                    case 15:
                    case 1: // check-out
                    case 6:
                    case 7:
                    case 16:
                    case 17:
                        scoreUnscoredTags();
                        break;
                    default:
                        displayMessage("You must be on the right scoring screen to score the tags.");
                        break;
                }
                return true;
            case R.id.action_scannedTags:
                scannedTags();
                return true;
            case R.id.action_forceSync:
                forceSync();
                return true;
            case R.id.action_logout:
                displayMessage("Logging you out...");

                LLConnection con = new LLConnection(this);
                String user_token = Utility.getStringPreference(Options.this,
                        "user_token", null);

                LogoutAsyncTask logout = new LogoutAsyncTask();
                logout.execute(con.getPublicKey(), con.getApiHash(), user_token);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns each pending read into a TagBean from its EPC, checkNum and first-read time. It then
     * scores it with code 4 as a check-in (positions 0, 5, 15) or a check-out (1, 6, 7, 16, 17).
     */
    private void scoreUnscoredTags() {
        Iterator<TagReadBean> tagReadIter = unscoredTags.iterator();
        while (tagReadIter.hasNext()) {
            TagReadBean tag = tagReadIter.next();
            TagBean bean = new TagBean(tag.getEpc(), checkNum, tag.getFirstRead());

            switch (navPosition) {
                case 0: // check-in
                case 5:
                case 15:
                    scoreCheckIn(bean, 4);
                    break;
                case 1: // check-out
                case 6:
                case 7:
                case 16:
                case 17:
                    scoreCheckOut(bean, 4);
                    break;
            }
        }

        // Afterwards the unsaved flag is cleared and the menu is rebuilt to hide that item. The
        // unscoredTags list itself is not emptied here.
        tagsToScore = false;
        invalidateOptionsMenu();
    }

    /**
     * The flags are checked in a fixed order. Only the first one set is cleared before the normal
     * back action runs. With none set, a confirmation dialog appears instead of leaving the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (onRegistrantScreen) {
            onRegistrantScreen = false;

            super.onBackPressed();
        } else if (onFindUserScreen) {
            onFindUserScreen = false;

            super.onBackPressed();
        } else if (onWriteTagScreen) {
            onWriteTagScreen = false;

            super.onBackPressed();
        } else if (onRegistrationScreen) {
            onRegistrationScreen = false;

            super.onBackPressed();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            closeApp closeDialog = new closeApp();
            closeDialog.show(fragmentManager, "fragment_close_app");
        }
    }

    /**
     * Static nested dialog that asks before closing. Continue finishes the host activity, which
     * must be an Options because getActivity is cast to it.
     */
    public static class closeApp extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The title feature must be removed before any content is set on the window, which is
            // why this is done in onCreateDialog.
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.close_app_dialog, container);

            Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
            Button btnContinue = (Button) v.findViewById(R.id.btnContinue);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Options) getActivity()).finish();
                }
            });

            return v;
        }
    }

    /**
     * Marked as an override, so its signature must stay in line with the type it overrides. The
     * dialog is shown under the tag "fragment_edit_race".
     */
    @Override
    public void showRaceIdDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        enterRaceId raceIdDialog = new enterRaceId();
        raceIdDialog.show(fragmentManager, "fragment_edit_race");
    }

    public void showChangeDeviceDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        changeDeviceDialog changeDeviceDialog = new changeDeviceDialog();
        changeDeviceDialog.show(fragmentManager, "fragment_change_device");
    }

    public void showCheckInDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInCheckDialog checkInDialog = new checkInCheckDialog();
        checkInDialog.show(fragmentManager, "checkInCheckFragment");
    }

    public void showWaveDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        waveDialog waveDialog = new waveDialog();
        waveDialog.show(fragmentManager, "waveDialogFragment");
    }

    public void showScannedTagsDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        scannedTagsDialog scannedTagsDialog = new scannedTagsDialog();
        scannedTagsDialog.show(fragmentManager, "scannedTagsDialogFragment");
    }

    public void showAddScoreDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        addScoreDialog addScoreDialog = new addScoreDialog();
        addScoreDialog.show(fragmentManager, "addScoreDialogFragment");
    }

    public void showClearScoreDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        clearScoresDialog clearScoresDialog = new clearScoresDialog();
        clearScoresDialog.show(fragmentManager, "clearScoreDialogFragment");
    }

    public void showForceSyncDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        forceSyncDialog forceSyncDialog = new forceSyncDialog();
        forceSyncDialog.show(fragmentManager, "forceSyncDialogFragment");
    }

    public void showCheckOutDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        checkOutCheckDialog dialog = new checkOutCheckDialog();
        dialog.show(fragmentManager, "checkOutCheckFragment");
    }

    public void showAlienVerifyDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        verifyAlien dialog = new verifyAlien();
        dialog.show(fragmentManager, "verifyAlienFragment");
    }

    /**
     * The type of check change travels to the dialog as the "checkType" argument. Any exception
     * while showing it is swallowed, so a failure just means no dialog appears.
     */
    public void showChangeCheckDialog(String checkType) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            changeCheckConfirm dialog = new changeCheckConfirm();

            Bundle bundle = new Bundle();
            bundle.putString("checkType", checkType);
            dialog.setArguments(bundle);

            dialog.show(fragmentManager, "changeCheckConfirmFragment");
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Forwards the confirmation to the open check-in dialog found by its tag. Nothing happens if
     * that dialog is not showing.
     */
    public void checkInChangeConfirmed() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInCheckDialog dialog = (checkInCheckDialog) fragmentManager.findFragmentByTag("checkInCheckFragment");
        if (dialog != null) {
            dialog.changeConfirmed();
        }
    }

    /**
     * Plays the score sound first, then hands the leaderboard data to the fragment tagged
     * "leaderboardFragment" when that screen is showing.
     */
    public void displayLeaderboard(LeaderboardBean lb) {
        playScoreSound();

        FragmentManager fragmentManager = getFragmentManager();
        leaderboard fm = (leaderboard) fragmentManager.findFragmentByTag("leaderboardFragment");
        if (fm != null) {
            fm.displayLeader(lb);
        }
    }

    public void closeCheckInChange() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInCheckDialog dialog = (checkInCheckDialog) fragmentManager.findFragmentByTag("checkInCheckFragment");
        if (dialog != null) {
            dialog.closeDialog();
        }
    }

    /**
     * Passes the mode and decision to the start-style check-in fragment. Any exception, a missing
     * fragment included, is swallowed.
     */
    private void checkInConfirmHandler(String mode, Boolean disposition) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");

            checkInFrag.confirmChangeHandler(mode, disposition);
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Clears the fragment's confirmFlag if the start-style check-in fragment is attached.
     */
    private void checkInConfirmCancel() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");

        if (checkInFrag != null) {
            checkInFrag.confirmFlag = false;
        }
    }

    public void checkOutChangeConfirmed() {
        FragmentManager fragmentManager = getFragmentManager();
        checkOutCheckDialog dialog = (checkOutCheckDialog) fragmentManager.findFragmentByTag("checkOutCheckFragment");
        if (dialog != null) {
            dialog.changeConfirmed();
        }
    }

    /**
     * Unlike closeCheckInChange there is no null check, so the check-out dialog has to be showing
     * when this is called.
     */
    public void closeCheckOutChange() {
        FragmentManager fragmentManager = getFragmentManager();
        checkOutCheckDialog dialog = (checkOutCheckDialog) fragmentManager.findFragmentByTag("checkOutCheckFragment");
        dialog.closeDialog();
    }

    public void showStartRaceDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        startRaceConfirm startRaceDialog = new startRaceConfirm();
        startRaceDialog.show(fragmentManager, "fragment_start_race");
    }

    public void showAlienPasswordDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        alienPassword dialog = new alienPassword();
        dialog.show(fragmentManager, "fragment_alien_password");
    }

    public void showAlienManualConnectionDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        alienManualConnection dialog = new alienManualConnection();
        dialog.show(fragmentManager, "fragment_alien_manual");
    }

    /**
     * Shows a scanned EPC on the NFC write fragment when that fragment is attached.
     */
    private void updateScanTest3(String epc) {
        writeTagsNfc writeTagFragment = (writeTagsNfc) getFragmentManager()
                .findFragmentByTag("writeTagsNfcFragment");
        if (writeTagFragment != null) {
            writeTagFragment.showScan(epc);
        }
    }

    /**
     * Tells the NFC write fragment, when attached, which tag data was just written.
     */
    private void nfcWriteDone(String tagId) {
        writeTagsNfc writeTagFragment = (writeTagsNfc) getFragmentManager()
                .findFragmentByTag("writeTagsNfcFragment");
        if (writeTagFragment != null) {
            writeTagFragment.writeDone(tagId);
        }
    }

    /**
     * Expects the NFC write fragment to be attached under "writeTagsNfcFragment".
     */
    private void initiateWriteTag() {
        FragmentManager fragmentManager = getFragmentManager();
        writeTagsNfc writeFragmentManager = (writeTagsNfc) fragmentManager.findFragmentByTag("writeTagsNfcFragment");
        writeFragmentManager.initiateWrite();
    }

    /**
     * The success and error paths both end with writeComplete, after showScan or writeError
     * respectively.
     */
    private void writeTagsAlienShowVerify(String ipandport) {
        writeTagsAlien writeAlienFrag = (writeTagsAlien) getFragmentManager()
                .findFragmentByTag("writeTagsAlienFragment");
        if (writeAlienFrag != null) {
            writeAlienFrag.showScan(ipandport);
            writeAlienFrag.writeComplete();
        }
    }

    private void writeTagsAlienError() {
        writeTagsAlien writeAlienFrag = (writeTagsAlien) getFragmentManager()
                .findFragmentByTag("writeTagsAlienFragment");
        if (writeAlienFrag != null) {
            writeAlienFrag.writeError();
            writeAlienFrag.writeComplete();
        }
    }

    /**
     * Routes a check-in time change to whichever check-in fragment the drawer would have opened,
     * except that isStart true always selects checkInStart. For example, device 2 after position 0
     * (isStart true) goes to checkInStart, and device 2 after position 15 to the one tagged "checkInFragment".
     */
    private void changeCheckInCheck(Integer position) {
        if (scoringDevice == 3
                || scoringDevice == 1
                || (scoringDevice == 4
                && selectedBT != null
                && selectedBT.btdevice == 2)
                || (scoringDevice == 4
                && selectedBT != null
                && selectedBT.btdevice == 1)
                || isStart) {
            FragmentManager fragmentManager = getFragmentManager();
            checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");
            checkInFrag.changeCheckInTime(position);
        } else if (scoringDevice == 2
                || (scoringDevice == 4
                && selectedBT != null
                && selectedBT.btdevice == 3)) {
            FragmentManager fragmentManager = getFragmentManager();
            checkInStart checkInFm = (checkInStart) fragmentManager.findFragmentByTag("checkInFragment");
            checkInFm.changeCheckInTime(position);
        } else if (scoringDevice == 4 && selectedBT == null) {
            FragmentManager fragmentManager = getFragmentManager();
            checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");
            checkInFrag.changeCheckInTime(position);
        }
    }

	/*
	 * Acts as the host screen that keeps the race session state (chosen event and race, check number,
	 * race mode, scoring device, reader settings) that its fragments read, and passes status, scan
	 * results and list refreshes to whichever fragment is attached, looked up by tag. Reader tag
	 * streaming is started and stopped through background tasks. Check-out scans enter through
	 * scoreCheckOut, which picks the time, rejects duplicates, appends a line to a log file, resolves
	 * the rider's number and class, inserts score rows, then refreshes the check-out screen and plays
	 * the sound. The session fields must be set before a scan is scored.
	 */


	/**
	 * Sends the status to both tag-verification screens, each only if it is currently attached.
	 */
	private void verifyTagsStatus(int status, String message) {
		verifyTags fragment = (verifyTags) getFragmentManager()
				.findFragmentByTag("verifyTagsFragment");
		verifyTagsArete areteFragment = (verifyTagsArete) getFragmentManager()
				.findFragmentByTag("verifyTagsAreteFragment");
		if (fragment != null) {
			fragment.syncStatus(status, message);
		}
		if (areteFragment != null) {
			areteFragment.syncStatus(status, message);
		}
	}

	private void verifyStationStatus(int status, String message) {
		verifyStation fragment = (verifyStation) getFragmentManager()
				.findFragmentByTag("verifyStationFragment");
		if (fragment != null) {
			fragment.syncStatus(status, message);
		}
	}

	private void verifyTagsScan(String id, String text, Boolean success) {
		verifyTags fragment = (verifyTags) getFragmentManager()
				.findFragmentByTag("verifyTagsFragment");
		if (fragment != null) {
			fragment.showScan(id, text, success);
		}
	}

	public void verifyStationScan(String id, String text, Boolean success) {
		verifyStation fragment = (verifyStation) getFragmentManager()
				.findFragmentByTag("verifyStationFragment");
		if (fragment != null) {
			fragment.showScan(id, text, success);
		}
	}

	private void registrationStatus(int status, String message) {
		registration fragment = (registration) getFragmentManager()
				.findFragmentByTag("registrationFragment");
		if (fragment != null) {
			fragment.syncStatus(status, message);
		}
	}

	/**
	 * Calls the check-out fragment without a null check, so that fragment must be attached.
	 */
	private void changeCheckOutCheck(Integer check) {
		checkOut fragment = (checkOut) getFragmentManager()
				.findFragmentByTag("checkOutFragment");
		fragment.changeCheckOutTime(check);
	}

	/**
	 * Devices 1 and 3, and device 4 unless its Bluetooth type is 3 (or isStart), refresh the start
	 * check-in list; device 2 and device 4 with Bluetooth type 3 refresh the plain one, and any
	 * other value refreshes nothing. Streamed check-ins arrive on the reader's listener thread,
	 * so the refresh is handed to the UI thread.
	 */
	public void updateCheckIn(){
		if(Looper.myLooper() != Looper.getMainLooper()){
			runOnUiThread(new Runnable() { public void run() { updateCheckIn(); } });
			return;
		}
		if(scoringDevice == 1 || scoringDevice == 3 || (scoringDevice == 4 && (selectedBT == null || selectedBT.btdevice != 3)) || isStart == true){
			checkInStart fragment = (checkInStart) getFragmentManager()
			.findFragmentByTag("checkInStartFragment");
			if (fragment != null) {
				fragment.updateList();
			}
		} else if(scoringDevice == 2 || scoringDevice == 4) {
			checkInStart fragment = (checkInStart) getFragmentManager()
			.findFragmentByTag("checkInFragment");
			if (fragment != null) {
				fragment.updateList();
			}
		}

	}





	/**
	 * Like the next three helpers, this calls its fragment without a null check, so the fragment
	 * must be attached.
	 */
	private void alienWriteShowTags(){
		writeTagsAlien fragment = (writeTagsAlien) getFragmentManager()
				.findFragmentByTag("writeTagsAlienFragment");
		fragment.showTags();
	}
	

	private void updateScannedTags(){
		scannedTags fragment = (scannedTags) getFragmentManager()
				.findFragmentByTag("scannedTagsFragment");
		fragment.updateScannedTags();
	}

    private void checkOutTags(String id, Boolean success, int device, int classId){
        checkOut fragment = (checkOut) getFragmentManager().findFragmentByTag("checkOutFragment");
        fragment.showScan(id, success, device, classId);
    }
	
	public void updateRegistrantNumber(String number) {
		registrant fragment = (registrant) getFragmentManager()
				.findFragmentByTag("registrantFragment");
		fragment.updateRegistrantNumber(number);

	}

	private void changeSyncText(String text) {
		scannedTags fragment = (scannedTags) getFragmentManager()
				.findFragmentByTag("scannedTagsFragment");
		if (fragment != null) {
			fragment.changeSyncText(text);
		}
	}



	private void updateCheckOut() {
		if(Looper.myLooper() != Looper.getMainLooper()){
			runOnUiThread(new Runnable() { public void run() { updateCheckOut(); } });
			return;
		}
		checkOut fragment = (checkOut) getFragmentManager().findFragmentByTag(
				"checkOutFragment");
		if (fragment != null) {
			fragment.updateList();
		}		
	}

	/**
	 * Reads the clock of the same check-in screen that updateCheckIn refreshes; a missing fragment
	 * leaves the default.
	 */
	public String getCheckInTime() {
		String checkInTime = "00:00:00.000";
		if(scoringDevice == 1 || scoringDevice == 3 || (scoringDevice == 4 && (selectedBT == null || selectedBT.btdevice != 3)) || isStart == true){
			checkInStart fragment = (checkInStart) getFragmentManager().findFragmentByTag(
					"checkInStartFragment");
			if (fragment != null) {
				checkInTime = fragment.getTime();
			} 	
		} else if(scoringDevice == 2 || scoringDevice == 4){
			checkInStart fragment = (checkInStart) getFragmentManager().findFragmentByTag(
					"checkInFragment");
			if (fragment != null) {
				checkInTime = fragment.getTime();
			} 
		} else {
			return checkInTime;
		}
		return checkInTime;			
	}

	/**
	 * A missing fragment, or a null or empty time from it, gives "00:00:00.000", so later
	 * substring and parse steps always get a full time string.
	 */
	private String getCheckOutTime() {
		String checkOutTime = "";
        checkOut fragment = (checkOut) getFragmentManager().findFragmentByTag(
				"checkOutFragment");
		if (fragment != null) {
			checkOutTime = fragment.getTime();
		} 
		if(checkOutTime == null || checkOutTime.equals("")){
            checkOutTime = "00:00:00.000";
        }
		return checkOutTime;			
	}


	private void addReader(AlienBean reader) {
		findAlien fragment = (findAlien) getFragmentManager().findFragmentByTag(
				"findAlienFragment");
		if (fragment != null) {
			fragment.addAlien(reader);

		}
	}

	private void removeReader(AlienBean reader) {
		findAlien fragment = (findAlien) getFragmentManager().findFragmentByTag(
				"findAlienFragment");
		if (fragment != null) {
			fragment.removeAlien(reader);
		}
	}


	/**
	 * Hands this activity to findAlienReader; any exception thrown while constructing it is
	 * swallowed.
	 */
	public void startFindAlien(){
		try {
			new findAlienReader(this);
		} catch (Exception e) {

		}
	}




	private void verifyAlienClose(Boolean keep) {
		verifyAlien fragment = (verifyAlien) getFragmentManager().findFragmentByTag("verifyAlienFragment");
		if(fragment != null){
			fragment.hideDialog(keep);
		}
	}



	/**
	 * Does nothing unless alienStatus is true; exceptions from starting the task are swallowed.
	 */
	public void startTagStream() {
		if(alienStatus){
			try {
				mStartTagStream = new StartTagStream(this).execute();  
			} catch (Exception e) {
				
			}
		}

	}

	/**
	 * Stops the notify service before resetting the reader; if any step throws, the exception is
	 * swallowed and the reset task may not start.
	 */
	public void endTagStream() {
		try {
			if(tagService.isRunning()){
				tagService.stopService();				
			}
			new EndTagStream(this).execute();
		} catch (Exception e) {

		}
	}

	public void writeTagsAlienRead(String id, TagReadBean reader) {
		// Arguments go to the task in this order: address, port, username, password, tag id.
		new writeTagsAlienReadAsync(this, reader).execute(alienAddress, Integer.parseInt(alienPort), alienUsername, alienPassword, id);
	}



	/**
	 * Records a check-out for the tag unless it counts as a duplicate. On devices 1 and 3 a
	 * duplicate shows a message instead. Any exception thrown anywhere below is printed and ends
	 * the call.
	 */
	public void scoreCheckOut(TagBean theTag, int scoreDevice){
        
		try {
			String riderId = "";
			String checkOutTime;
			// Starts true, so any path that never clears it, such as a non-FenbeTra tag, ends as a
			// duplicate and nothing is stored.
			Boolean duplicate = true;
			int checkMillis=0;
			// A time carried on the tag takes priority over the check-out screen's clock.
			if(theTag.getCheckTime() != null && !theTag.getCheckTime().isEmpty()){
				checkOutTime = theTag.getCheckTime();
				// For a "yyyy-MM-dd HH:mm:ss.SSS" value this keeps "HH:mm:ss.SSS" from index 11
				// onward.
				if(checkOutTime.length() > 12){ 
					//keep only the time part of a full timestamp
					checkOutTime = checkOutTime.substring(11, checkOutTime.length());
				}
			} else {
				checkOutTime = getCheckOutTime();
			}
			// Time-window duplicate check: a rider may pass many times, but not twice within
			// mode6ScanTime.
			if(raceModeInt == 6 || (raceModeInt == 8 && selectedRace.getSprint() == 1)){				
				//check duplicates using time passed
                TagValuesBean values;
                if(!use_racetimer){
                    values = Utility.validateTag(theTag.getTagId(), scoreDevice, selectedEvent.getEventId(), oneTimeTags);
                } else {
                    values = new TagValuesBean();
                    values.setParticipantId(theTag.getTagId());
                    values.setIsFenbeTraTag(true);
                }

				// Only a FenbeTra tag with a participant id is scored; otherwise riderId is
				// emptied and duplicate stays true.
				if (values.getIsFenbeTraTag() && !values.participantId.isEmpty()) {
					// Device 1 scores by participant id; other devices keep the raw tag id as the
					// rider id.
					if(scoreDevice == 1){
						riderId = values.participantId;

					} else {
						riderId = theTag.getTagId();
					}
					// Takes the milliseconds after index 9: "12:34:56.789" gives 789.
					checkMillis = Integer.parseInt(checkOutTime.substring(9, checkOutTime.length()));

					String order = null;
					String[] selectionArgs = { riderId, "out", String.valueOf(selectedRace.getRaceId()) };

					Cursor scoresCursor = null;
                    try{
                        // Device 3 reading a type-3 tag matches earlier rows by the number column
                        // instead of riderId.
                        if (scoreDevice == 3 && theTag.getTagType() == 3) {
                            scoresCursor = getContentResolver().query(ScoringProvider.CONTENT_URI, null,
                                    "number LIKE ? AND checkType LIKE ? AND raceId = ?", selectionArgs, order);
                        } else {
                            scoresCursor = getContentResolver().query(ScoringProvider.CONTENT_URI, null,
                                    "riderId LIKE ? AND checkType LIKE ? AND raceId = ?", selectionArgs, order);
                        }

					    // Rows are compared to whole seconds and the first match within the window
					    // marks a duplicate; no rows means not a duplicate. Example: last
					    // 12:00:05, this 12:00:30, window 30000, difference 25000, so it is a
					    // duplicate.
					    if(scoresCursor != null && scoresCursor.getCount() != 0){
					    	if(scoresCursor.moveToFirst()){
					    		do {
					    			String[] lastTime = scoresCursor.getString(scoresCursor.getColumnIndex("checkTime")).substring(0, 8).split(":");
					    			String[] thisTime = checkOutTime.substring(0, 8).split(":");
					    			int lastMillis = (Integer.parseInt(lastTime[0]) * 3600000) + (Integer.parseInt(lastTime[1]) * 60000) + (Integer.parseInt(lastTime[2]) * 1000);
					    			int thisMillis = (Integer.parseInt(thisTime[0]) * 3600000) + (Integer.parseInt(thisTime[1]) * 60000) + (Integer.parseInt(thisTime[2]) * 1000);
					    			//a pass within the scan time of an earlier one is a duplicate
					    			if(Math.abs(thisMillis - lastMillis) < mode6ScanTime){
					    				duplicate = true;
					    				break;
					    			}
					    			duplicate = false;
					    		} while (scoresCursor.moveToNext());
					    	}
					    } else {
					    	duplicate = false;
						}
					} finally {
					    if (scoresCursor != null)
							scoresCursor.close();
					}
				} else {
                    riderId = "";
                }
			} else {
				//Check if participant is already in list of tags
				if (!tagsArray.contains(theTag)) {
                    TagValuesBean values;
                    if(!use_racetimer){
                        values = Utility.validateTag(theTag.getTagId(), scoreDevice, selectedEvent.getEventId(), oneTimeTags);
                    } else {
                        values = new TagValuesBean();
                        values.setParticipantId(theTag.getTagId());
                        values.setIsFenbeTraTag(true);
                    }
	            	
					if (values.getIsFenbeTraTag() && !values.participantId.isEmpty()) {

						if(scoreDevice == 1){
							 riderId = values.participantId;

						} else {
							riderId = theTag.getTagId();
						}
						// The tag is remembered before the database check, so a later scan of it
						// is rejected here even if this one is a duplicate.
						tagsArray.add(theTag);

						String order = null;

						Cursor scoresCursor = null;
						try{
							// Any existing "out" row for this rider, check number and race makes
							// the scan a duplicate.
							scoresCursor = getContentResolver().query(ScoringProvider.CONTENT_URI, null,
									"riderId LIKE ? AND checkNumber = ? AND checkType LIKE ? AND raceId = ?",
									new String[]{ riderId, String.valueOf(checkNum.intValue()), "out", String.valueOf(selectedRace.getRaceId()) }, order);

							// A null cursor leaves duplicate true.
							if(scoresCursor != null){
								if(scoresCursor.getCount() > 0){
									duplicate = true;
								} else {
									duplicate = false;
									checkMillis = Integer.parseInt(checkOutTime.substring(9, checkOutTime.length()));
								}
							}
						} finally {
							if (scoresCursor != null)
								scoresCursor.close();
						}
					} else {
                        riderId = "";
                    }
				}
			}
            if (!duplicate) {
                if(navPosition == 1 || navPosition == 6 || navPosition == 7 || navPosition == 16 || navPosition == 17){       

                    // The check number is captured once, so every row and log line from this scan
                    // carries the same value.
                    Integer check = checkNum;
                    lastScannedId = riderId;

                    //store check
                    try {
                        // Writes rider id, number, time, check and "out"; the newline plus
                        // newLine() leave a blank line after each record. Write failures are
                        // ignored and the database insert still goes ahead.
                        String writeOut = riderId + "," + theTag.getNumber() + "," + checkOutTime + "," + check + "," + "out" + "\n";
                        BufferedWriter aWriter = new BufferedWriter(new FileWriter(file, true));
                        aWriter.append(writeOut );
                        aWriter.newLine();
                        aWriter.close();
                    } catch (IOException e) {

                    }
                    String number = theTag.getNumber();
                    int classIdentifier = theTag.getClassId();

                    // When the rider id is a tag id, it is mapped through the Tags table to a
                    // userId and then to that user's registrant entries.
                    if (scoreDevice != 1 && theTag.getTagType() != 3) {
                        //look up the registrant by tag id
                        Cursor c = null;
                        try {
                            String[] projection1 = {"userId"};
                            String selection = "tagId = ?";
                            String[] selectionArgs = {riderId};

                            c = getContentResolver().query(RegistrantsProvider.Tags.CONTENT_URI, projection1, selection, selectionArgs, null);
                            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                                int icol = c.getColumnIndex("userId");
                                int userId = c.getInt(icol);
                                c.close();
                                Log.d("scores", "UserId: " + String.valueOf(userId));
                                // Both columns are requested through one projection string.
                                String[] projection2 = {"registrants.classId,registrants.number"};
                                String selection2 = "registrants.userId = ?";
                                String[] selectionArgs2 = {String.valueOf(userId)};

                                c = getContentResolver().query(RegistrantsProvider.Entities.CONTENT_URI, projection2, selection2, selectionArgs2, null);
                                if (c != null && c.moveToFirst() && c.getCount() > 0) {
                                    // With several entries, the first whose class belongs to this
                                    // race wins; if none does, the tag's own number and class
                                    // stay.
                                    if (c.getCount() > 1) {

                                        //use the first entry in one of this race's classes
                                        c.moveToFirst();
                                        boolean boolDone = false;
                                        do {
                                            int icol2 = c.getColumnIndex("classId");
                                            int classId = c.getInt(icol2);
                                            for (int i = 0; i < raceClassesList.size(); i++) {
                                                if (raceClassesList.get(i).getRaceClassesId() == classId) {
                                                    icol2 = c.getColumnIndex("number");
                                                    number = c.getString(icol2);
                                                    boolDone = true;

                                                    break;
                                                }
                                            }
                                            if (boolDone) {
                                                classIdentifier = classId;
                                                break;
                                            }
                                        } while (c.moveToNext());
                                        c.close();

                                    } else {
                                        int icol2 = c.getColumnIndex("classId");
                                        int classId = c.getInt(icol2);

                                        classIdentifier = classId;
                                        icol2 = c.getColumnIndex("number");
                                        number = c.getString(icol2);
                                        c.close();
                                    }
                                } else {
                                    // With no registrant found, the rider id is used as the number
                                    // and class -1 marks it unresolved.
                                    number = riderId;
                                    classIdentifier = -1;
                                }
                            } else {
                                number = riderId;
                                classIdentifier = -1;

                            }

                        } catch (Exception e) {
                            // On a lookup failure the number and class carried by the tag are
                            // kept.
                            e.printStackTrace();
                        } finally {
                            if (c != null && !c.isClosed())
                                c.close();
                        }
                    } else {
                        //look up the registrant by number
                        Cursor c = null;
                        // Device 1, or a type-3 tag, has a rider id that is a registrant number,
                        // so entries are looked up by number directly.
                        try {
                            String[] projection2 = {"registrants.classId,registrants.number"};
                            String selection2 = "registrants.number = ?";
                            String[] selectionArgs2 = {riderId};

                            c = getContentResolver().query(RegistrantsProvider.Entities.CONTENT_URI, projection2, selection2, selectionArgs2, null);
                            if (c != null && c.moveToFirst() && c.getCount() > 0) {
                                if (c.getCount() > 1) {

                                    //use the first entry in one of this race's classes
                                    c.moveToFirst();
                                    boolean boolDone = false;
                                    do {
                                        int icol2 = c.getColumnIndex("classId");
                                        int classId = c.getInt(icol2);
                                        for (int i = 0; i < raceClassesList.size(); i++) {
                                            if (raceClassesList.get(i).getRaceClassesId() == classId) {
                                                icol2 = c.getColumnIndex("number");
                                                number = c.getString(icol2);
                                                boolDone = true;

                                                break;
                                            }
                                        }
                                        if (boolDone) {
                                            classIdentifier = classId;
                                            break;
                                        }
                                    } while (c.moveToNext());
                                    c.close();

                                } else {
                                    int icol2 = c.getColumnIndex("classId");
                                    int classId = c.getInt(icol2);
                                    classIdentifier = classId;

                                    icol2 = c.getColumnIndex("number");
                                    number = c.getString(icol2);
                                    c.close();

                                }
                            } else {
                                number = riderId;
                                classIdentifier = -1;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null && !c.isClosed())
                                c.close();
                        }
                    }

                    // New rows start not posted, not scanned and not pre-posted.
                    ScoresBean score = new ScoresBean();
                    score.setRiderId(riderId);
                    score.setCheckNumber(check);
                    score.setCheckTime(checkOutTime);
                    score.setRaceId(selectedRace.getRaceId());
                    score.setCheckType("out");
                    score.setPosted(0);
                    score.checkMillis = checkMillis;
                    score.setScanned(0);
                    score.setPrepost(0);
                    // An unset preference gives an empty device id.
                    String deviceId = Utility.getStringPreference(optionsContext, "deviceId", "");
                    score.setDeviceId(deviceId);
                    score.lat = lat;
                    score.lng = lng;
                    score.setClassId(classIdentifier);
                    score.setNumber(number);

                    getContentResolver().insert(ScoringProvider.CONTENT_URI, score.getContentValues());

                    if(raceModeInt == 5){
                        int numChecks = sections.size();
                        // The end check is the toCheck of the last section; a check-out at it gets
                        // no mirrored "in". With no sections there is no end check (-1).
                        int endCheck = numChecks == 0 ? -1 : sections.get(numChecks - 1).getToCheck();
                        if(combineChecks) {
                            if (checkNum != endCheck){
                                ScoresBean scoresBean = new ScoresBean();
                                scoresBean.setRiderId(riderId);
                                scoresBean.setCheckNumber(check);
                                scoresBean.setCheckTime(checkOutTime);
                                scoresBean.checkMillis = checkMillis;
                                scoresBean.setRaceId(selectedRace.getRaceId());
                                scoresBean.setCheckType("in");
                                scoresBean.setPosted(0);
                                scoresBean.setScanned(0);
                                scoresBean.setPrepost(0);
                                scoresBean.setDeviceId(deviceId);
                                scoresBean.lat = lat;
                                scoresBean.lng = lng;
                                scoresBean.setClassId(classIdentifier);
                                scoresBean.setNumber(number);

                                getContentResolver().insert(ScoringProvider.CONTENT_URI, scoresBean.getContentValues());

                            }
                        }

                        // In mode 5 an "in" log line is written even when no "in" row was
                        // inserted.
                        try {
                            String writeOut = riderId.trim() + "," + number + "," + checkOutTime + "," + check + "," + "in" + "\n";
                            BufferedWriter aWriter = new BufferedWriter(new FileWriter(file, true));
                            aWriter.append(writeOut);
                            aWriter.newLine();
                            aWriter.close();
                        } catch (IOException e) {

                        }
                    }
                    callSync();
                    // Only device 1 shows the rider id in the large message.
                    if (scoreDevice == 1) {
                        displayLargeMessage(riderId);

                    }
                    updateCheckOut();

                    playScoreSound();

                    checkOutTags(riderId, true, scoreDevice, classIdentifier);

                }
            } else {
                    // Duplicates are reported only on devices 1 and 3; other devices reject them
                    // silently.
                    if(scoreDevice == 1 || scoreDevice == 3){
                        displayMessage("This racer has already been scored");

                    }
                }

		} catch (Exception e) {
		   e.printStackTrace();
        }
	}

	/**
	 * Plays only when the playScoreSound preference is on (it defaults to off), creating a new
	 * player for each score and releasing the one before; volume runs 0..1.
	 */
	public void playScoreSound() {
		if(Utility.getBooleanPreference(this, "playScoreSound", false)) {
			if(chirp != null)
				chirp.release();
			chirp = MediaPlayer.create(this, R.raw.chirp_airhorn);
			chirp.setVolume(1.0f, 1.0f);

			chirp.start();
		}
	}


	/*
	 * Records rider check-ins for the selected race and drives a networked RFID reader that streams
	 * tag reads back to the device. scoreCheckIn decides whether a scan is new, either by an in-memory
	 * list plus a database lookup or by a time window. A new scan is appended to a log file and
	 * inserted through ScoringProvider. The nested tasks check reader credentials, switch the reader's
	 * autonomous tag streaming on or off, and discover readers on the network. Tags streamed back
	 * arrive in StartTagStream.messageReceived, which routes each one by navPosition to check-in,
	 * check-out, verification or the tag-writing list.
	 */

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
            int tagType = tag.getTagType();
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
            } catch (AlienReaderNotValidException | NumberFormatException e) {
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
                // exceptions and a port that is not a number, caught above.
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
                // returns null. The stream is up, so status 1 must not start it again.
                options.alienDown = false;
                options.changeAlienStatus(1);

                deviceId = Utility
                        .getStringPreference(options.optionsContext, "deviceId", "");
                return "done";
            } catch (Exception e) {
                e.printStackTrace();
                if (options != null) {
                    options.reader.close();
                    options.changeAlienStatus(0);
                }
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
                        options.runOnUiThread(new Runnable() {
                            public void run() {
                                options.alienWriteShowTags();
                            }
                        });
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
     * The constructor starts discovery, which listens on its own thread until the service is
     * stopped (findAlien.onPause). Found and lost readers are passed to options as they are
     * reported.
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



    public class writeTagsAlienReadAsync extends AsyncTask<Object,Void,String> {
        private TagReadBean selectedTag;
        private AlienClass1Reader reader = new AlienClass1Reader();
        private Boolean err = false;
        public Options options;
        private String verifiedTag = "";

        public writeTagsAlienReadAsync(Options options,TagReadBean selectedTag){
            this.options = options;
            this.selectedTag = selectedTag;
        }

        public String toHex(String arg) {
            return String.format("%x", new BigInteger(1, arg.getBytes()));
        }

        @Override
        protected String doInBackground(Object... params) {
            try{
                if(selectedTag == null){
                    err = true;
                    options.displayMessage("You must select a tag!");
                    reader.setAcqG2Mask("0");
                    return "done";
                }
                //stop listening for tags before using the reader
                if(options.tagService.isRunning()){
                    options.tagService.stopService();
                }
                //open reader
                reader.setConnection((String)params[0],(int)params[1]);
                reader.setUsername((String)params[2]);
                reader.setPassword((String)params[3]);
                reader.open();
                reader.autoModeReset();
                reader.setTagStreamMode(0);
                reader.setAutoMode(0);
                reader.setProgAntenna(0);
                reader.setPersistTime(0);
                String mask = "";
                reader.setAcqG2MaskAction("Include");
                mask = selectedTag.getEpc().replaceAll("(.{2})", "$1 ");
                mask = mask.substring(9,23);
                //mask on the EPC bank: start bit, bit length, hex bytes separated by spaces
                reader.setAcqG2Mask(1,56,40,mask);
                String hashEpc = "";
                String newEpc = selectedTag.getEpc();
                String origEpc = newEpc.replaceAll("(.{2})", "$1 ");
                TagValuesBean tagValuesBean = Utility.validateTag(newEpc,options.scoringDevice,options.selectedEvent.getEventId(),oneTimeTags);
                String username = Utility.getStringPreference(options,"userName","");
                String publicKey = toHex((String)params[4]);
                String tagEnd = "";
                newEpc = "";
                Boolean readyToWrite = false;
                if(username.equals("tester")){
                    if(options.selectedEvent.getOneTimeTags() == 1){
                        //only write one time tags
                        String suffix = Utility.getRandomHexString(4);
                        tagEnd = suffix.toUpperCase();
                        tagEnd = tagEnd.replaceAll("E","4");
                        tagEnd = tagEnd + "DD";
                        hashEpc = Utility.TAG_SALT + tagEnd;
                        hashEpc = Utility.generateMD5(hashEpc).toUpperCase();
                        newEpc = publicKey;
                        newEpc+=("1EE");
                        newEpc+=hashEpc;
                        newEpc = newEpc.substring(0,24 - (tagEnd.length()+1));
                        newEpc += "E";
                        newEpc += tagEnd;
                        readyToWrite = true;
                    }else{
                        String suffix = Utility.getRandomHexString(4);
                        tagEnd = suffix.toUpperCase();
                        hashEpc = Utility.TAG_SALT + tagEnd;
                        hashEpc = Utility.generateMD5(hashEpc).toUpperCase();
                        newEpc = publicKey + "16" + "1" + "FF" + hashEpc;
                        newEpc = newEpc.substring(0,20) + tagEnd;
                        readyToWrite = true;
                    }


                }else{
                    if(tagValuesBean.isFenbeTraTag){
                        if(tagValuesBean.isOneTimeTag()){
                            tagEnd = publicKey;
                            tagEnd += "1EE";
                            int eventId = selectedEvent.getEventId();
                            hashEpc = Utility.generateMD5(Utility.TAG_SALT + eventId).toUpperCase();
                            newEpc = (tagEnd + hashEpc).substring(0,(24-((String.valueOf(eventId).length())+1)));
                            newEpc += "E";
                            newEpc += eventId;
                            readyToWrite = true;
                        }else{
                            String eventId = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                            eventId = eventId.substring(2);
                            newEpc = publicKey;
                            newEpc += eventId;
                            newEpc += "1FF";
                            newEpc += tagValuesBean.getFullHash();
                            newEpc = newEpc.substring(0,20) + tagValuesBean.getPublicKey();
                            readyToWrite = true;
                        }
                    }else{
                        err= true;
                        options.displayMessage("This tag cannot be used.");
                    }
                }
                if(readyToWrite) {
                    //a failed read with the default password means the tag is already protected
                    Boolean reset = false;
                    try {
                        reader.setAcqG2AccessPwd("00 00 00 00");
                        RcpLib.byte2str(reader.g2Read(0,2,2));
                    }catch(AlienReaderException e){
                        reset = true;
                    }
                    if(reset){//reset is true
                        //unlock with the access password, write the EPC and lock it again
                        reader.setAcqG2AccessPwd("89 89 89 89");
                        reader.unlockEPC("89898989");
                        reader.programEPC(newEpc);
                        mask = newEpc.replaceAll("(.{2})", "$1 ");
                        mask = mask.substring(9,23);
                        reader.setAcqG2Mask(1,56,40,mask);
                        reader.setProgG2LockType("Lock");
                        reader.lockEPC("89898989");
                    }else{
                        //the tag still uses the default password: set and lock the passwords, then write the EPC
                        try {
                            reader.programAccessPwd("89898989");
                            reader.programKillPwd("89898989");
                            reader.setProgG2LockType("PermaLock");
                            reader.lockAccessPwd("89898989");
                            reader.lockKillPwd("89898989");
                            reader.setProgG2LockType("Lock");
                            reader.lockEPC("89898989");
                        }catch(AlienReaderException e){}
                        reader.setAcqG2AccessPwd("89 89 89 89");
                        reader.programEPC(newEpc);
                        mask = newEpc.replaceAll("(.{2})", "$1 ");
                        mask = mask.substring(9,23);
                        reader.setAcqG2Mask(1,56,40,mask);
                    }
                    //look for the new EPC in the tag list, up to three times
                    Boolean found = false;
                    for(int i = 0; i < 3; i ++) {
                        com.pribezo.enterpriseRFID.tags.Tag[] list = reader.getTagList();
                        if (list != null) {
                            for (com.pribezo.enterpriseRFID.tags.Tag tag : list) {
                                verifiedTag = tag.getTagID().replaceAll("\\s+", "");
                                if (verifiedTag.equals(newEpc)) {
                                    found = true;
                                    bus.post(new DeviceResponseEvent(3, "Write verified.", null));
                                    break;
                                }
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    reader.setAcqG2AccessPwd("00 00 00 00");
                }
                reader.setAcqG2Mask("0");
                return "done";
            }catch(AlienReaderException e){
                try {
                    reader.setAcqG2Mask("0");
                    reader.setAcqG2MaskAction("Include");
                }catch(AlienReaderException e1){}
                err = true;
                options.displayMessage(e.getMessage());
                return "done";
            }
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            reader.close();
            if(!err){
                options.writeTagsAlienShowVerify(verifiedTag);
            }else{
                options.writeTagsAlienError();
            }
        }
    }

    private class LogoutAsyncTask extends AsyncTask<Object,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Object... params) {
            Response response = null;
            MyNetwork myNetwork = new MyNetwork(Options.this);
            if(myNetwork.isConnected()){
                String URL = new LLConnection(Options.this).getBaseUrl();
                RestClient restClient = new RestClient(URL);
                try {
                    Request request = new Request("logout");
                    String token = Utility.getStringPreference(Options.this, "user_token", "");
                    String deviceId = Utility.getStringPreference(Options.this, "deviceId", "");
                    if(token.isEmpty() || deviceId.isEmpty()){
                        displayMessage("We could not log you out. User token or device Id is missing.");
                        return null;
                    }
                    request.addParam("postTime",(String)params[0]);
                    request.addParam("hash",(String)params[1]);
                    request.addParam("token",token);
                    request.addParam("deviceId",deviceId);
                    request.addParam("systemId","3");
                    response = restClient.post(request);
                }catch (Exception e){
                }
            }else{
                String msg = "We could not log you out because you currently don't have an internet connection.";
                displayMessage(msg);
            }
            if(response != null){
                return response.getResponse();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            Utility.setStringPreference(Options.this,"user_token","");
            startActivity(new Intent(Options.this, Login.class));
            finish();
        }
    }

    private class startRace extends AsyncTask<Object,Void,String> {
        private String sOffTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Object... params) {
            Response response = null;
            MyNetwork myNetwork = new MyNetwork(Options.this);
            if(myNetwork.isConnected()){
                String URL = new LLConnection(Options.this).getBaseUrl();
                RestClient restClient = new RestClient(URL);
                try {
                    Request request = new Request("start-race");
                    String token = Utility.getStringPreference(Options.this,"user_token","");
                    String deviceId = Utility.getStringPreference(Options.this, "deviceId", "");
                    if(token.isEmpty() || deviceId.isEmpty()){
                        displayMessage("We could not start the race. User token or device Id is missing. Please log out and try again.");
                        return null;
                    }
                    LLConnection llConnection = new LLConnection(Options.this);
                    request.addParam("postTime",llConnection.getPublicKey());
                    request.addParam("hash",llConnection.getApiHash());
                    request.addParam("token",token);
                    request.addParam("deviceId",deviceId);
                    request.addParam("systemId","3");
                    request.addParam("raceId",(String)params[0]);
                    sOffTime = (String)params[1];
                    request.addParam("startTime",(String)params[1]);
                    request.addParam("startDay",llConnection.getPublicKey());
                    response = restClient.post(request);
                }catch (Exception e){
                }
            }else{
                String msg = "We could not start the race because you currently don't have an internet connection.";
                displayMessage(msg);
            }
            if(response != null){
                return response.getResponse();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            if(data != null){
                try{
                    JSONObject jsonObject = new JSONObject(data);
                    LoginDataBean loginDataBean = new LoginDataBean();
                    loginDataBean.setErrorMessage(jsonObject.getString("errorMessage"));
                    loginDataBean.setIsError(jsonObject.getString("isError"));
                    if(loginDataBean.getIsError().equalsIgnoreCase("false")){
                        displayMessage("Race started!");
                        try {
                            String data1 = "All,";
                            data1 += sOffTime;
                            data1 += ",";
                            data1 += checkNum;
                            data1 += ",in";
                            data1 += "\n";
                            // Write data to file
                            // Gets the file if it exists, otherwise creates a new one
                            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                            // Add the most recent data to the end of the file
                            bw.append(data1);
                            bw.newLine();
                            bw.close();
                        }catch(IOException e){}
                    }else{
                        displayMessage("Please check your network settings or log in again.");
                    }
                }catch (Exception e){
                    displayMessage("Please check your network settings. 1");
                }
            }else{
                displayMessage("Please check your network settings. 2");
            }
        }
    }

    public static class confirmChange extends DialogFragment {
        Boolean condition;
        String confirmType;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.confirm_change, container);
            TextView currrentData;
            Bundle args = getArguments();
            if(args != null){
                confirmType = args.getString("confirmType");
                condition = args.getBoolean("condition", false);
                if(confirmType.equals("onM")){
                    if(condition){
                        //turning Next Minute on
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn Next Minute on?");
                    }else{
                        //turning Next Minute off
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn Next Minute off?");
                    }
                }else if(confirmType.equals("onHM")){
                    if(condition){
                        //auto scoring on
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn auto scoring on?");
                    }else{
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn auto scoring off?");
                    }
                }
            }else{
                dismiss();
            }
            Button btnYes = (Button) customLmView.findViewById(R.id.btnCancel);
            Button btnNo = (Button) customLmView.findViewById(R.id.btnContinue);
            btnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //the dialog may no longer be attached to the activity
                    Options callingActivity = (Options) getActivity();
                    if (callingActivity != null) {
                        callingActivity.checkInConfirmCancel();
                    }
                    dismiss();
                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //the dialog may no longer be attached to the activity
                    Options callingActivity = (Options) getActivity();
                    if (callingActivity != null) {
                        callingActivity.checkInConfirmHandler(confirmType, condition);
                    }
                    dismiss();
                }
            });
            return customLmView;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            //the dialog may no longer be attached to the activity
            Options callingActivity = (Options) getActivity();
            if (callingActivity != null) {
                callingActivity.checkInConfirmCancel();
            }
        }
    }
    public static class NFCRaceId extends DialogFragment {

        TextView raceIds;


        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.enable_nfc_dialog, container);

            Button btnSettings = (Button) customLmView.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                    dismiss();
                }
            });
            Button btnCancel = (Button) customLmView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            return customLmView;
        }

        public void onDismiss(DialogInterface dialog) {

        }
    }
    public static class changeCheckConfirm extends DialogFragment {

        private String checkType;

        @Override
        public void onCreate(Bundle b) {
            super.onCreate(b);
            checkType = getArguments().getString("checkType");

        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.change_check_confirm, container);

            Button btnSettings = (Button) customLmView.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(checkType.equals("checkin")){
                        ((Options) getActivity()).checkInChangeConfirmed();
                    }else if(checkType.equals("checkout")){
                        ((Options) getActivity()).checkOutChangeConfirmed();
                    }
                    dismiss();
                }
            });
            Button btnCancel = (Button) customLmView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if("checkin".equals(checkType)){
                        ((Options) getActivity()).closeCheckInChange();
                    }else if("checkout".equals(checkType)){
                        ((Options) getActivity()).closeCheckOutChange();
                    }
                    dismiss();
                }
            });
            return customLmView;
        }

        public void onDismiss(DialogInterface dialog) {

        }
    }
    public static class startRaceConfirm extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.start_race, container);

            Button btnSettings = (Button) customLmView.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((Options) getActivity()).startRaceNow();
                    dismiss();
                }
            });
            Button btnCancel = (Button) customLmView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            return customLmView;
        }

        public void onDismiss(DialogInterface dialog) {

        }
    }

	/*
	 * Holds one session's shared state and a set of dialogs that read and change it. The state covers
	 * the reader connection details, the race mode, the selected event and race, the chosen check
	 * numbers and the race sections. Every nested dialog reaches that state by casting getActivity()
	 * to Options, and its buttons either dismiss, save values through Utility preferences, or call
	 * back into Options methods. In the reader flow, a credentials dialog stores values, dismisses
	 * itself and asks Options to show verifyAlien, whose hideDialog or showError then sets
	 * alienStatus. The two check dialogs build a list from sections and record the tapped check in
	 * selectedValue; they write the new check numbers back only when changeConfirmed is called on
	 * them.
	 */
    
    /**
     * Confirms a device switch: continue posts a MessageToDeviceServiceEvent with code 9 on bus,
     * calls endTagStream, opens ScoringDevice and finishes Options; cancel only dismisses.
     */
    public static class changeDeviceDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title feature has to be requested on the window before content is set, which is
            // why every dialog here does it in onCreateDialog rather than in onCreateView.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.race_select_dialog, container);
            TextView txtCurrentData = (TextView) view.findViewById(R.id.txtCurrentData);
            txtCurrentData.setText("This will disconnect you from the currently connected device.");
            Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            Button btnContinue = (Button) view.findViewById(R.id.btnContinue);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).bus.post(new MessageToDeviceServiceEvent(9));

                    ((Options) getActivity()).endTagStream();

                    // The bus post and endTagStream run first, while getActivity() is still the
                    // live Options; only then is ScoringDevice started.
                    Intent deviceIntent = new Intent(getActivity(), ScoringDevice.class);
                    startActivity(deviceIntent);

                    dismiss();

                    // Finishing Options removes it from the back stack, so pressing Back from
                    // ScoringDevice does not return here.
                    getActivity().finish();
                }
            });

            return view;
        }
    }

    /**
     * Confirms leaving the current event and race; continue resets the check numbers, clears the
     * selectFlag preference and opens Login in place of Options.
     */
    public static class enterRaceId extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.race_select_dialog, container);
            TextView txtCurrentData = (TextView) view.findViewById(R.id.txtCurrentData);
            // The message dereferences both selectedEvent and selectedRace, so both must be set
            // before this dialog is shown, or creating the view throws NullPointerException.
            txtCurrentData.setText("The current event is " + ((Options) getActivity()).selectedEvent.getEventName() + " and the current race is " + ((Options) getActivity()).selectedRace.getRaceName() + ".");
            final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            Button btnContinue = (Button) view.findViewById(R.id.btnContinue);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).checkNum = 1;
                    ((Options) getActivity()).checkInNum = 1;
                    ((Options) getActivity()).checkOutNum = 2;

                    // selectFlag is written as false before Login starts, so Login sees the
                    // cleared value when it reads the preference.
                    Utility.setBooleanPreference(getActivity(), "selectFlag", false);

                    Intent intent = new Intent(getActivity(), Login.class);
                    startActivity(intent);

                    dismiss();
                    getActivity().finish();
                }
            });

            return view;
        }

    }

    /**
     * Shows a progress bar with "Checking..." and starts verification from onCreateView; the
     * result arrives when hideDialog or showError is called on this instance.
     */
    public static class verifyAlien extends DialogFragment {

        /**
         * Kept as a field so methods other than onCreateView can reach the message text view.
         */
        private TextView txtMsg;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.alien_verification, container);
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);

            txtMsg = (TextView) view.findViewById(R.id.txtMsg);
            final Button btnClose = (Button) view.findViewById(R.id.btnClose);
            txtMsg.setText("Checking...");
            btnClose.setVisibility(View.GONE);

            ((Options) getActivity()).verifyAlienCall();

            // verifyAlienCall is invoked from onCreateView, so it runs again each time the view is
            // recreated, for example after a configuration change.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return view;
        }

        /**
         * Dismisses first; when verified is true it then calls goToCheckOut, sets alienStatus to
         * true and calls startTagStream, in that order. When verified is false, alienStatus is
         * left as it was, and a null argument throws on unboxing.
         */
        public void hideDialog(Boolean verified) {
            dismiss();

            if (verified) {
                ((Options) getActivity()).goToCheckOut();
                ((Options) getActivity()).alienStatus = true;
                ((Options) getActivity()).startTagStream();
            }
        }

        /**
         * Marks the reader as not verified and closes the dialog; the getActivity() cast needs the
         * fragment to still be attached when this is called.
         */
        public void showError(String err) {
            ((Options) getActivity()).alienStatus = false;
            dismiss();
        }
    }

    /**
     * Lets the user enter address, port, username and password by hand; the trimmed values go both
     * into Options fields and into preferences before verification starts.
     */
    public static class alienManualConnection extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.alien_manual, container);

            final EditText username = (EditText) view.findViewById(R.id.username);
            final EditText password = (EditText) view.findViewById(R.id.password);
            final EditText address = (EditText) view.findViewById(R.id.address);
            final EditText port = (EditText) view.findViewById(R.id.port);
            Button btnIn = (Button) view.findViewById(R.id.btnValidate);

            // Only the address is prefilled from the saved preference, defaulting to empty; port,
            // username and password always start blank.
            address.setText(Utility.getStringPreference(getActivity(), "alienAddress", ""));

            btnIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).alienPassword = password.getText().toString().trim();
                    ((Options) getActivity()).alienUsername = username.getText().toString().trim();
                    ((Options) getActivity()).alienAddress = address.getText().toString().trim();
                    ((Options) getActivity()).alienPort = port.getText().toString().trim();

                    // The stored name is always the fixed text "Alien Reader" here, whatever the
                    // user typed.
                    Utility.setStringPreference(getActivity(), "alienName", "Alien Reader");
                    Utility.setStringPreference(getActivity(), "alienAddress", address.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienPort", port.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienUsername", username.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienPassword", password.getText().toString().trim());

                    // dismiss runs before showAlienVerifyDialog, so the verify dialog replaces
                    // this one. An exception from either call is caught and reported through
                    // displayMessage, and the typed values stay saved.
                    try {
                        dismiss();
                        ((Options) getActivity()).showAlienVerifyDialog();
                    } catch (Exception e) {
                        ((Options) getActivity()).displayMessage("Could not connect to the selected Alien. Maybe try new credentials?");

                        e.printStackTrace();
                    }

                }
            });

            return view;
        }

    }

    /**
     * Edits only the username and password; the name, port and address are copied from the Options
     * fields into preferences, so those fields must already hold the reader's values.
     */
    public static class alienPassword extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.alien_password, container);

            final EditText username = (EditText) view.findViewById(R.id.username);
            final EditText password = (EditText) view.findViewById(R.id.password);
            Button btnIn = (Button) view.findViewById(R.id.btnOut);

            // When nothing is saved, the fields fall back to the defaults "alien" and "password".
            username.setText(Utility.getStringPreference(getActivity(), "alienUsername", "alien"));
            password.setText(Utility.getStringPreference(getActivity(), "alienPassword", "password"));

            btnIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).alienPassword = password.getText().toString().trim();
                    ((Options) getActivity()).alienUsername = username.getText().toString().trim();

                    // Saving alienName, alienPort and alienAddress from Options fields means a
                    // null field is passed straight to setStringPreference.
                    Utility.setStringPreference(getActivity(), "alienName", ((Options) getActivity()).alienName);
                    Utility.setStringPreference(getActivity(), "alienPort", ((Options) getActivity()).alienPort);
                    Utility.setStringPreference(getActivity(), "alienAddress", ((Options) getActivity()).alienAddress);

                    Utility.setStringPreference(getActivity(), "alienUsername", username.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienPassword", password.getText().toString().trim());

                    try {
                        dismiss();
                        ((Options) getActivity()).showAlienVerifyDialog();
                    } catch (Exception e) {
                        ((Options) getActivity()).displayMessage("Could not connect to the selected Alien. Maybe try new credentials?");

                        e.printStackTrace();
                    }

                }
            });

            return view;
        }

    }

    /**
     * Lists the from-check of every non-transit section and marks the one equal to checkInNum;
     * tapping a different entry asks Options to confirm, and only changeConfirmed applies the
     * change.
     */
    public static class checkInCheckDialog extends DialogFragment {

        private ListView lv;
        private SelectCheckAdapter st;
        private ArrayList<SelectCheckBean> checks;
        private ArrayList<RaceSectionsBean> sections;
        /**
         * Null until the user taps a check other than the current one; changeConfirmed copies it
         * unchanged into checkInNum.
         */
        private Integer selectedValue;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.select_check_dialog_2, container);

            lv = (ListView) view.findViewById(R.id.lstSelectCheck);

            checks = new ArrayList<SelectCheckBean>();

            String typeText = "Section";

            // Mode 8 labels unnamed sections "Test" unless the race has sprint or timekeeper equal
            // to 1; every other mode uses "Section". Only mode 5 uses the "section" title.
            if (((Options) getActivity()).raceModeInt != 8) {

                if (((Options) getActivity()).raceModeInt == 5) {

                    getDialog().setTitle("Select your section");

                } else {

                    getDialog().setTitle("Select your check");

                }

            } else {

                typeText = "Test";

                if (((Options) getActivity()).selectedRace.getSprint() == 1 || ((Options) getActivity()).selectedRace.getTimekeeper() == 1) {
                    typeText = "Section";
                }

                getDialog().setTitle("Select your check");

            }

            st = new SelectCheckAdapter(getActivity().getBaseContext(), checks);

            sections = ((Options) getActivity()).sections;

            // Counts only non-transit sections, so fallback labels stay consecutive: unnamed A,
            // transit T, unnamed B give "Section 1" and "Section 2".
            int counter = 1;
            for (RaceSectionsBean stn : sections) {

                if (stn.getIsTransit() != 1) {

                    SelectCheckBean check = new SelectCheckBean();

                    check.setCheckNumber("Check " + stn.getFromCheck());

                    // checkInNum is unboxed here, so it must be non-null; when no section's
                    // from-check matches it, no entry is marked.
                    if (stn.getFromCheck() == ((Options) getActivity()).checkInNum.intValue()) {
                        check.setSelected(true);
                    } else {
                        check.setSelected(false);
                    }

                    // A literal "null" string is treated the same as a missing or empty name and
                    // gets the numbered fallback label.
                    if (stn.getSectionName() == null || stn.getSectionName().equals("") || stn.getSectionName().equals("null")) {
                        check.setSection(typeText + " " + counter);
                    }else{
                        check.setSection(stn.getSectionName());
                    }

                    check.setCheckNum(stn.getFromCheck());

                    counter = counter + 1;

                    checks.add(check);
                }
            }

            // The adapter is attached only after the loop has filled checks, so the list shows
            // every entry when it is first drawn.
            lv.setAdapter(st);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

                    SelectCheckBean check = st.getAtPosition(position);

                    // Re-tapping the current check only shows a message. For a different check,
                    // the confirmation dialog is requested before selectedValue is set; this works
                    // because the value is read only later, in changeConfirmed.
                    if (check.getCheckNum() != ((Options) getActivity()).checkInNum.intValue()) {
                        ((Options) getActivity()).showChangeCheckDialog("checkin");
                        selectedValue = check.getCheckNum();
                    } else {
                        ((Options) getActivity()).displayMessage("You have already selected this.");
                    }
                }
            });

            return view;

        }

        public void closeDialog() {
            dismiss();
        }

        /**
         * Called from outside once the user confirms. It sets checkInNum and then checkNum to
         * selectedValue and passes the same value to changeCheckInCheck before closing.
         */
        public void changeConfirmed() {

            ((Options) getActivity()).checkInNum = selectedValue;
            ((Options) getActivity()).checkNum = ((Options) getActivity()).checkInNum;

            ((Options) getActivity()).changeCheckInCheck(selectedValue);

            dismiss();
        }

    }

    /**
     * Lists the to-check of every non-transit section and marks the current check-out check;
     * timekeeper races shift the listed numbers and convert them back in changeConfirmed.
     */
    public static class checkOutCheckDialog extends DialogFragment {

        private ListView lv;
        private SelectCheckAdapter st;
        private ArrayList<SelectCheckBean> checks;
        private ArrayList<RaceSectionsBean> sections;
        private Integer selectedValue;
        /**
         * Read once from selectedRace when the view is built, and later used by the item click
         * handler.
         */
        private int timekeeper = 0;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.select_check_dialog_2, container);

            lv = (ListView) view.findViewById(R.id.lstSelectCheck);

            checks = new ArrayList<SelectCheckBean>();

            String sectionName = "Section";

            // Mode 5 and every mode other than 8 label unnamed sections "Section". Mode 8 uses
            // "Test" unless the race has sprint or timekeeper equal to 1.
            if (((Options) getActivity()).raceModeInt == 5) {

                sectionName = "Section";
                getDialog().setTitle("Select your section");

            } else if (((Options) getActivity()).raceModeInt == 8) {

                sectionName = "Test";
                getDialog().setTitle("Select your check");
                if(((Options) getActivity()).selectedRace.getSprint() == 1 || ((Options) getActivity()).selectedRace.getTimekeeper() == 1){
                    sectionName = "Section";
                }

            } else {

                sectionName = "Section";
                getDialog().setTitle("Select your check");

            }

            timekeeper = ((Options) getActivity()).selectedRace.getTimekeeper();

            st = new SelectCheckAdapter(getActivity().getBaseContext(), checks);

            sections = ((Options) getActivity()).sections;

            int counter = 1;
            for (RaceSectionsBean stn : sections) {

                if (stn.getIsTransit() != 1) {

                    SelectCheckBean check = new SelectCheckBean();

                    if (stn.getSectionName() == null || stn.getSectionName().equals("") || stn.getSectionName().equals("null")) {
                        check.setSection(sectionName + " " + counter);
                    }else{
                        check.setSection(stn.getSectionName());
                    }

                    // Timekeeper races list the check one below the stored check-out number
                    if(timekeeper == 1){

                        // The offset grows with counter: the first non-transit section with
                        // toCheck 3 lists check 2, and the second with toCheck 6 lists check 4.
                        // That second entry is marked selected when checkOutNum is 5.
                        int checkNum = stn.getToCheck()-counter;

                        check.setCheckNum(checkNum);
                        check.setCheckNumber("Check " + checkNum);

                        // checkOutNum is unboxed by the subtraction, so it must be non-null when
                        // this dialog opens.
                        if(checkNum == ((Options) getActivity()).checkOutNum - 1){
                            check.setSelected(true);
                        } else {
                            check.setSelected(false);
                        }


                    } else {

                        check.setCheckNum(stn.getToCheck());
                        check.setCheckNumber("Check " + stn.getToCheck());

                        if (stn.getToCheck() == ((Options) getActivity()).checkOutNum.intValue()) {
                            check.setSelected(true);
                        } else {
                            check.setSelected(false);
                        }
                    }

                    counter = counter + 1;

                    checks.add(check);
                }
            }

            lv.setAdapter(st);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

                    SelectCheckBean check = st.getAtPosition(position);

                    // For timekeeper races the stored number is lowered by one to match the listed
                    // numbers: checkOutNum 5 compares against listed check 4.
                    int userCheck = ((Options) getActivity()).checkOutNum;

                    if(timekeeper == 1){
                        userCheck = userCheck - 1;
                    }

                    // selectedValue is set before the confirmation is requested and holds the
                    // listed number, not the stored one.
                    if (check.getCheckNum() != userCheck) {
                        selectedValue = check.getCheckNum();
                        ((Options) getActivity()).showChangeCheckDialog("checkout");
                    } else {
                        ((Options) getActivity()).displayMessage("You have already selected this.");
                    }

                }
            });

            return view;

        }

        public void closeDialog() {
            dismiss();
        }

        /**
         * Converts the listed number back to stored form: in a timekeeper race, tapping listed
         * check 4 stores 5 in checkNum and checkOutNum, while changeCheckOutCheck still receives
         * 4. Other races store the value unchanged.
         */
        public void changeConfirmed() {

            // Re-reads the timekeeper flag from selectedRace rather than the cached field; the two
            // agree as long as selectedRace has not changed since the view was built.
            if(((Options) getActivity()).selectedRace.getTimekeeper() == 1){
                ((Options) getActivity()).checkNum = selectedValue+1;
                ((Options) getActivity()).checkOutNum = selectedValue+1;
            }else{
                ((Options) getActivity()).checkNum = selectedValue;
                ((Options) getActivity()).checkOutNum = selectedValue;
            }

            ((Options) getActivity()).changeCheckOutCheck(selectedValue);

            dismiss();
        }

    }

}
