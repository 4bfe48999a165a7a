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

/**
 * Acts as the navigation drawer's callback target; the receivers and timers below read navPosition
 * to pick which screen's update method gets each message.
 */
public class Options extends Activity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Account name, account type and content authority kept as public constants so other classes
     * share one spelling.
     */
    public static final String ACCOUNT = "fenbetra";
    public static final String ACCOUNT_TYPE = "fenbetra.com";
    public static final String AUTHORITY = "com.fenbetra.database";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String UUID_DFU = "00001530-1212-EFDE-1523-785FEABCD123";
    public static final String UUID_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String UUID_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    private String[] navMenuTitles;
    public BTBean selectedBT;
    public String menu1, menu2;
    /**
     * navPosition starts at 0, which falls in the check-in group (0, 5, 15), so a sync completion
     * before any navigation calls updateCheckIn.
     */
    public int navPosition, scoringDevice = 2;
    /**
     * checkNum is null until assigned, so unboxing it before then throws; checkInNum and
     * checkOutNum fix the codes 1 and 2.
     */
    public Integer checkNum, checkInNum = 1, checkOutNum = 2;
    public EventsBean selectedEvent;
    /**
     * Static, so every instance shares one race; statusTimer dereferences it whenever
     * sendDeviceStatus is true.
     */
    public static RacesBean selectedRace;
    public UserBean selectedFindUser;
    public RegistrantsBean tagWrittenRegistrant;
    public Integer raceModeInt;
    private CharSequence mTitle;
    public File file;
    public Account mAccount;
    private MediaPlayer chirp;
    boolean mInWriteMode;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    public Integer screenPos = -1;
    private Context optionsContext;
    public ArrayList<RaceClassBean> raceClassesList;
    public ArrayList<RaceSectionsBean> sections;
    public ArrayList<MessengerBean> msgs;
    public Integer chosenWriter = 1, tagStep = 3;
    private NfcAdapter mNfcAdapter;
    private IntentFilter[] mNdefExchangeFilters;
    private PendingIntent mNfcPendingIntent;
    /**
     * combineChecks starts null, unlike the two flags beside it, so testing it as a boolean before
     * assignment throws.
     */
    public Boolean combineChecks, onNextMin = false, onNextHalfMin = false;
    private TagValuesBean readTag;
    /**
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
    public Boolean tagsToScore = false;
    public Boolean alienDownFlag = false;
    public Boolean setupAlienWriting = false;
    public Boolean registrationSyncRunning = false;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so timer
     * runnables run on that thread.
     */
    private Handler statusTimerHandler = new Handler();
    private RelativeLayout rlAlienConnection;
    private TextView txtAlienConnection;
    private AlienClass1Reader reader = new AlienClass1Reader();

    public static boolean isShowBtnNew;

    private AsyncTask mStartTagStream;
    public MessageListenerService tagService;
    private Handler syncTimer = new Handler();
    private Toast toast;
    /**
     * Copy-on-write so that iterating the list while another thread adds tags cannot throw
     * ConcurrentModificationException; each iterator sees a snapshot.
     */
    public CopyOnWriteArrayList<TagReadBean> alienWriteTags = new CopyOnWriteArrayList<>();

    public Integer statusCheckTime;
    public NetworkDiscoveryListenerService service;
    private ArrayList<TagBean> tagsArray = new ArrayList<>();
    private ArrayList<TagReadBean> unscoredTags;

    private ArrayList<TagBean> tagsArrayIn = new ArrayList<>();

    private boolean isRegistration = false, onRegistrationScreen = false, isStart = false;
    public boolean onRegistrantScreen = false, onFindUserScreen = false, onWriteTagScreen = false;
    public boolean regWrite = false;
    public boolean use_racetimer = false;
    private Double lat = 0.0, lng = 0.0;
    private int oneTimeTags = 0;
    boolean activityVisible = false;
    /**
     * Milliseconds, so the default is one minute.
     */
    public int mode6ScanTime = 60000;
    private EventBus bus = EventBus.getDefault();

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
                                verifyStationStatus(3, "");
                            }
                            break;
                    }
                    break;
            }
        }
    };

    public Boolean startReading = false;
    public int alienWriteStep = 1;
    private String thisIp = "";
    /**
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
                                mNfcAdapter.enableForegroundDispatch(Options.this, mNfcPendingIntent, mNdefExchangeFilters, (String[][]) null);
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
}
