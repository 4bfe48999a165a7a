/*
 * Runs as a foreground Android service that connects over BLE to an RFID tag reader, drives it
 * with text commands and turns its tag-list replies into EventBus events. Commands go out through
 * uartSendData on the TX characteristic. Replies arrive as RX notifications and collect in buffer
 * until a prompt or ready marker appears; parseBuffer then splits them into lines and
 * handleReceivedData dispatches them. recStatus is the shared state of a one-command-at-a-time
 * state machine: each reply advances it and sends the next command, covering the boot check, setup
 * lists, clock set, tag polling and a multi-step tag write. Other components steer it by posting
 * MessageToDeviceServiceEvent codes, and it reports back through DeviceConnectionStatusEvent and
 * DeviceResponseEvent.
 */
package com.fenbetra.devices.btalien;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleNode;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.fenbetra.objects.DeviceConnectionStatusEvent;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Started with an Intent whose "alien" extra is the BluetoothDevice to use; it cannot be bound,
 * since onBind returns null.
 */
public class alienService extends Service {

    private static final String	TAG                     = "alienService";
    /**
     * The service both posts to and subscribes on this default bus. Its own posts of
     * MessageToDeviceServiceEvent therefore run onMessageToDeviceServiceEvent synchronously,
     * inside the call that posted them.
     */
    private EventBus            bus                     = EventBus.getDefault();

    /**
     * Service UUID that every write in uartSendData targets.
     */
    private static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Characteristic whose notifications are enabled once the device reaches INITIALIZED; all
     * replies come through deviceData from here.
     */
    private static final String UUID_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Characteristic that each command chunk is written to.
     */
    private static final String UUID_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Set once a reply with the version marker is seen. While true, partial replies arm the 5 s
     * bufferIncomplete timer, the shutdown command sends a final command first, and noResponse
     * resets BleManager after its resends.
     */
    private Boolean deviceIsReady = false;
    /**
     * getTags keeps rescheduling itself every 500 ms while this is true; polling is stopped by
     * removing the callback.
     */
    private Boolean repeatReads = true;
    /**
     * From the start intent. When true, tag EPCs are taken as participant ids instead of going
     * through Utility.validateTag.
     */
    private Boolean use_racetimer = false;
    /**
     * Armed after a successful write sequence; each polled tag line is then compared with toWrite
     * until it matches or verifyTries passes 8.
     */
    private Boolean verifyWrite = false;
    private Boolean reConnecting = false;
    /**
     * Once set, a missed reply stops the service instead of triggering a resend.
     */
    private Boolean closingApp = false;
    /**
     * The first tag list after setup is reported as tags stored on the reader (event 6); later
     * lists go out as sticky event 1.
     */
    private Boolean firstTagListCheck = true;
    /**
     * Set when the scoring setup (READSETUP) completes. Together with lostConnection, it makes a
     * reconnect go straight back to scoring setup.
     */
    private Boolean scoring = false;
    /**
     * Set on DISCONNECTED and cleared when case 1 sees a multi-line reply.
     */
    private Boolean lostConnection = false;
    /**
     * True only until the first version query runs or the first complete reply arrives after
     * INITIALIZED; it decides whether early boot output reschedules that query.
     */
    private Boolean firstCheck = true;

    /**
     * Created with the Looper of the constructing thread, which for a Service is the main thread,
     * so all Runnables below run there.
     */
    private Handler mainHandler 		    = new Handler();
    private Handler waitForResponse 		= new Handler();
    private Handler sendRequest 		    = new Handler();
    private Handler incompleteBuffer        = new Handler();

    /**
     * State of the command state machine; handleReceivedData chooses its case from it. It starts
     * at -1. The value -2, set on shutdown and during a time resync, matches no case, so a reply
     * that arrives then is dropped.
     */
    private int recStatus = -1;
    /**
     * Index into whichever setup list is being sent. The four lists share it, so each start path
     * resets it to 0 before sending entry 0.
     */
    private int setupCommandIndex = 0;
    /**
     * Passed to Utility.validateTag; 0 when the intent omits it.
     */
    private int eventId = 0;
    /**
     * Counts resends by noResponse; reset to 0 by every notification.
     */
    private int reconnectTries = 0;
    /**
     * Number of tag lines checked since verifyWrite was set.
     */
    private int verifyTries = 0;
    /**
     * Incremented only in case -1 and not reset anywhere in this class, so that case reschedules
     * the version query at most 10 times per service instance.
     */
    private int cnt = 0;
    /**
     * Reply text collected across notifications; parseBuffer empties it once a terminator has
     * arrived.
     */
    private String buffer = "";
    /**
     * Command that noResponse and bufferIncomplete resend.
     */
    private String lastCommand = "";
    /**
     * EPC to be programmed, taken from the write request and matched during verification.
     */
    private String toWrite = "";
    /**
     * Command queued for delaySend.
     */
    private String toSend = "";

    private static final String CR 			= "\r\n";

    /**
     * Replies are matched as hex text, so these markers are kept in hex. The prompt and ready
     * markers end a reply, and the version marker shows the reader has booted.
     */
    private static final String READERVERSIONHex 	= "52656164657256657273696F6E203D20";
    private static final String PROMPTHex = "416C69656E3E";
    private static final String READYHex = "5265616479";
    private static final String CRHex = "0D0A";

    /**
     * Polled every 500 ms by getTags while recStatus is 5.
     */
    private static final String GET_TAGLIST		    = "t";
    private static final String GET_VERSION		= "Get ReaderVersion";


    /**
     * Sent one entry per reply in case 2, in array order; after the last entry the reader clock is
     * set. The custom tag list format gives five comma-separated fields, which case 5 splits in
     * the same order.
     */
    private static final String[] INITIALSETUP = new String[]{
            "Set RfLevel=290",
            "Set RSSIFilter=0",
            "Set DHCP=OFF",
            "Set acquireMode=Inventory",
            "autoModeReset",
            "Set NotifyMode=OFF",
            "Set TagListMillis=ON",
            "Set TagStreamMode=OFF",
            "Set TagListFormat=Custom",
            "Set TagListCustomFormat=%k,%d %t,%D %T,%r,${RSSI}",
            "Set AntennaSequence = 0 1"};

    /**
     * Scoring setup, sent one entry per reply in case 21 after message 8; its end starts polling
     * with scoring set.
     */
    private static final String[] READSETUP = new String[]{
            "Set PersistTime=-1",
            "Set TagType=16",
            "Set AcqG2Cycles=1",
            "Set AcqG2Count=1",
            "Set AcqG2Q=3",
            "Set AcqG2QMax=7",
            "Set AcqG2Select=1",
            "Set AcqG2Session=1",
            "Set AcqG2Mask=0",
            "Set AcqG2MaskAction=Include",
            "Set TagListAntennaCombine=ON",
            "Set RfAttenuation=0",
            "Set AutoMode=ON"};

    /**
     * Setup used before reading or verifying, sent in case 4 after message 1. The attenuation
     * entry is rewritten from a preference when sent.
     */
    private static final String[] WRITEREADSETUP = new String[]{
            "Set PersistTime=0",
            "Set TagType=16",
            "Set AcqG2Cycles=1",
            "Set AcqG2Count=2",
            "Set AutoMode=ON",
            "Set AcqG2MaskAction=Include",
            "Set AcqG2Mask=0",
            "Set RfAttenuation=0"
    };

    /**
     * Sent in case 7 at the start of a tag write, followed by a mask built from selectedTag.
     */
    private static final String[] WRITESETUP = new String[]{
            "Set AutoMode=OFF",
            "Set ProgAntenna=0"
    };

    /**
     * Tag chosen for rewriting; its EPC must have at least 16 hex digits for the mask substring in
     * case 7.
     */
    private TagReadBean selectedTag;

    /**
     * Created in onStartCommand; onDestroy shuts bleManager down and sets it to null.
     */
    BleManagerConfig 		bleManagerConfig;
    BleManager 	            bleManager;
    BleDevice 		        bleDevice;

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, Options.class);
        // From API 31 a PendingIntent must say whether it is mutable, and from API 26 a foreground
        // notification needs a channel.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("readers", "Readers", NotificationManager.IMPORTANCE_LOW));

        // A foreground notification with id 101 on the "readers" channel keeps the service running
        // while connected; tapping it opens Options.
        startForeground(101, new NotificationCompat.Builder(this, "readers").setContentTitle("RaceClock Alien Connected")
                .setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_action_cronometer)
                .setOngoing(true).build());

        bleManagerConfig = new BleManagerConfig();
        bleManager 		= BleManager.get(this, bleManagerConfig);
        // Manager-level problems go to bleIssue, which acts only on write timeouts.
        bleManager.setListener_UhOh(bleIssue);


        // With a null intent, such as a START_STICKY restart, the fields keep their current
        // values; in a fresh instance device is then null and the service stops.
        if (intent != null){
            use_racetimer  		    = intent.getBooleanExtra("use_racetimer", false);
            eventId                 = intent.getIntExtra("eventId", 0);

            device = intent.getParcelableExtra("alien");
        }

        if (device != null){
            bus.post(new DeviceConnectionStatusEvent("Connecting to Alien BT Connector...", 1, 2));
            // Connection state changes go to connectedDevice, and failed attempts go to
            // badConnect.
            bleDevice = bleManager.newDevice(device.getAddress());
            bleDevice.connect(connectedDevice);
            bleDevice.setListener_ConnectionFail(badConnect);
        }else{
            bus.post(new DeviceConnectionStatusEvent("There was a problem connecting. Please try again.", 7, 0));
            stopSelf();
        }

        // EventBus throws if a subscriber is registered twice, and onStartCommand can run more
        // than once on the same instance.
        if (!bus.isRegistered(this)){
            bus.register(this);
        }

        // Asks the system to recreate the service after it is killed; the restart delivers a null
        // intent.
        return START_STICKY;
    }

    BluetoothDevice device = null;

    /**
     * Uses the default retry decision and reports a failure only when SweetBlue will not retry.
     */
    final BleDevice.ConnectionFailListener badConnect = new BleDevice.DefaultConnectionFailListener() {
        @Override public BleNode.ConnectionFailListener.Please onEvent(BleDevice.ConnectionFailListener.ConnectionFailEvent event) {
            BleNode.ConnectionFailListener.Please please = super.onEvent(event);
            if (!please.isRetry())
                bus.post(new DeviceConnectionStatusEvent("There was a problem connecting. Please try again.", 7, 0));
            return please;
        }
    };

    final BleManager.UhOhListener bleIssue = new BleManager.UhOhListener() {
        @Override
        public void onEvent(UhOhEvent event) {
            // Only WRITE_TIMED_OUT resets the manager; its case falls through to the default
            // break, and every other UhOh is ignored.
            switch (event.uhOh()) {
                case WRITE_TIMED_OUT:
                    bleManager.reset();
                default:
                    break;
            }
        }
    };

    final BleManagerConfig.ScanFilter scanFilter = new BleManagerConfig.ScanFilter()
    {
        @Override
        public Please onEvent(ScanEvent e)
        {
            bus.post(new DeviceResponseEvent(4, "", null));
            return null;
        }
    };

    final BleDevice.StateListener connectedDevice = new BleDevice.StateListener()
    {
        @Override
        public void onEvent(StateEvent e)
        {
            // Notifications must be on before any command is sent, or the replies would be lost.
            // The version query is delayed 3 s to give the reader time to boot, and recStatus 1
            // routes its reply to the readiness check.
            if( e.didEnter(BleDeviceState.INITIALIZED) )
            {
                bleDevice.enableNotify(UUID.fromString(UUID_RX), deviceData);
                bus.post(new DeviceConnectionStatusEvent("Checking Alien status.", 3, 2));
                deviceIsReady = false;
                firstCheck = true;
                recStatus = 1;
                mainHandler.postDelayed(checkIfDeviceReady, 3000);
            }
            else if( e.didEnter(BleDeviceState.DISCONNECTED) )
            {
                // Stops polling and the resend timer so no commands are written to a dropped link.
                // lostConnection lets case 1 choose scoring setup after a reconnect.
                lostConnection = true;
                bus.post(new DeviceConnectionStatusEvent("Could not connect.", 5, 0));
                deviceIsReady = false;
                waitForResponse.removeCallbacks(noResponse);
                mainHandler.removeCallbacks(getTags);
            }

        }
    };

    final BleDevice.ReadWriteListener deviceData = new BleDevice.ReadWriteListener()
    {
        @Override
        public void onEvent(ReadWriteEvent e)
        {
            if( e.isNotification() )
            {
                // Any notification counts as a reply, so the pending resend is cancelled and the
                // resend count restarts.
                waitForResponse.removeCallbacks(noResponse);
                reconnectTries = 0;

                // Output arriving before the first query ran means the reader is still booting, so
                // the 3 s query is cancelled. It is posted again 1 s after the first complete
                // reply.
                if (firstCheck && !deviceIsReady){
                    mainHandler.removeCallbacks(checkIfDeviceReady);
                    bus.post(new DeviceConnectionStatusEvent("Waiting for Alien to boot.", 3, 2));
                }
                // Only a buffer holding a terminator is parsed; a partial reply waits for more
                // notifications.
                if (bufferResponse(e.data())) {
                    if (firstCheck  && !deviceIsReady) {
                        firstCheck = false;
                        recStatus = 1;
                        mainHandler.postDelayed(checkIfDeviceReady, 1000);
                    }

                    // Passes the field itself, and parseBuffer clears it, so the next reply starts
                    // from empty.
                    handleReceivedData(buffer);
                }
            }
            else if( e.isWrite() )
            {
                if (e.status().toString().equals("SUCCESS")){
                }
            }
        }
    };

    /**
     * Sends one command plus CRLF, split into writes of at most 20 bytes. A 23-byte command
     * becomes writes of 20 and 3 bytes. A 4 s no-response timer is armed first. The 5 ms sleep
     * blocks the calling thread between chunks. lastCommand keeps the command without the CRLF
     * added here, so a resend of it goes out exactly as the first send did.
     */
    private void uartSendData(String message){
        waitForResponse.postDelayed(noResponse, 4000);
        lastCommand = message;
        byte[] data = Utility.stringToByteArray(message + CR);
        // First decide if we need to split it
        int datartosend = data.length;
        int startByte = 0;

        while (datartosend > 0){
            int chunk;
            // A payload of exactly 20 bytes goes out as one chunk. startByte and datartosend both
            // move by 20 even after a short last chunk, and the loop ends once datartosend is 0 or
            // below.
            if (datartosend < 20){
                chunk = datartosend;
            }else
                chunk = 20;

            byte[] buffer = new byte[chunk];
            System.arraycopy(data, startByte, buffer, 0, chunk);
            startByte += 20;

            bleDevice.write(UUID.fromString(UUID_SERVICE), UUID.fromString(UUID_TX), buffer, deviceData);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            datartosend -=20;
        }
    }

    /**
     * Polling loop: each run sends one tag list request, which arms the 4 s timer, and posts
     * itself again in 500 ms.
     */
    private Runnable getTags = new Runnable() {
        @Override
        public void run() {
            recStatus = 5;
            uartSendData(GET_TAGLIST);
            if (repeatReads)
                mainHandler.postDelayed(getTags, 500);
        }
    };

    /**
     * Runs 4 s after a send with no reply. It resends lastCommand up to three times. After that,
     * if the reader had been ready, it reports the problem and resets BleManager. reconnectTries
     * is reset whenever data arrives, so the three resends are counted since the last reply.
     */
    private Runnable noResponse = new Runnable() {
        @Override
        public void run() {
            // During shutdown a missing reply ends the service instead of retrying.
            if (closingApp){
                stopSelf();
            }else {
                // Polling is paused so its requests do not interleave with the resend.
                mainHandler.removeCallbacks(getTags);

                if (reconnectTries < 3) {
                    waitForResponse.removeCallbacks(noResponse);
                    uartSendData(lastCommand);
                    reconnectTries++;
                    // polling resumes after the resend, as after a time resync
                    if (recStatus == 5)
                        mainHandler.postDelayed(getTags, 500);
                } else {
                    // After three resends the service does nothing more before the reader is
                    // ready; once ready, it reports event 2 and resets the manager.
                    if (deviceIsReady){
                        bus.post(new DeviceResponseEvent(2, "No response from the Alien or BT Connector. Trying to connect again.", null));
                        bleManager.reset();
                    }
                }
            }
        }
    };

    /**
     * Appends one notification, as hex text, to buffer and returns true once the whole accumulated
     * text contains the prompt or ready marker. While the reader is ready, the 5 s timer restarts
     * on each chunk, so it measures the time since the last chunk; it is cancelled when a
     * terminator arrives.
     */
    private Boolean bufferResponse(byte[] incoming){
        if (deviceIsReady) {
            incompleteBuffer.removeCallbacks(bufferIncomplete);
            incompleteBuffer.postDelayed(bufferIncomplete, 5000);
        }
        String incomingString = Utility.byteArrayToString(incoming, 0, incoming.length);
        buffer += incomingString;
        if (buffer.contains(PROMPTHex) || buffer.contains(READYHex)){
            incompleteBuffer.removeCallbacks(bufferIncomplete);
            return true;
        }
        return false;
    }

    /**
     * Resends the last command when a reply stays incomplete for 5 s. buffer is not cleared, so
     * the new reply is appended to the partial one.
     */
    private Runnable bufferIncomplete = new Runnable() {
        @Override
        public void run() {
            uartSendData(lastCommand);
        }
    };

    /**
     * Splits hex reply text on the CRHex separator and skips its four characters each time. Text
     * before the first separator is not added. For example, "AA0D0ABB0D0ACC" gives ["BB", "CC"].
     * With a prompt marker at index 10 or later, the 10 characters before it and everything after
     * it are cut off first. Text with no separator gives an empty list. buffer is cleared in every
     * case, even after an exception, which leaves a partial list.
     */
    private ArrayList<String> parseBuffer(String incoming){
        ArrayList<String> valuesReceived = new ArrayList<>();

        try{
            int promptIndex = incoming.indexOf(PROMPTHex);
            if (promptIndex != -1 && promptIndex >= 10)
                incoming = incoming.substring(0, promptIndex -10);
            int crIndex = incoming.indexOf(CRHex);
            if (crIndex != -1){
                String value = incoming.substring(0, crIndex);
                incoming = incoming.substring(crIndex + 4, incoming.length());
                if (incoming.length() > 0){
                    Boolean done = false;
                    do {
                        crIndex = incoming.indexOf(CRHex);
                        if (crIndex != -1) {
                            value = incoming.substring(0, crIndex);
                            incoming = incoming.substring(crIndex + 4, incoming.length());
                            valuesReceived.add(value);
                        } else {
                            valuesReceived.add(incoming);
                            done = true;
                        }
                    }while (!done);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        buffer = "";
        return valuesReceived;
    }

    /**
     * Dispatches one parsed reply by recStatus. Most cases send the next command and set the state
     * its reply will need. An empty line list changes nothing.
     */
    public void handleReceivedData(String data){
        ArrayList<String> values = parseBuffer(data);

        if (values.size() != 0) {
            alienErrorBean error = null;
            if (values.size() > 0) {
                String val = values.get(0);
                // The first line is wrapped in alienErrorBean, and its isError() decides the error
                // branch in most cases below.
                error = new alienErrorBean(val);
            }
            switch (recStatus) {
                // The state after a failed write step; each reply retries the version query 50 ms
                // later, within the cnt limit.
                case -1:
                    if (cnt < 10) {
                        mainHandler.postDelayed(checkIfDeviceReady, 50);
                        cnt++;
                    }
                    break;
                case 1:

                    // An error reply to the version query retries it after 1 s.
                    if (error != null && error.isError()) {
                        mainHandler.postDelayed(checkIfDeviceReady, 1000);
                    } else {
                        // A reply with more than two lines restarts the version query at once
                        // instead of looking for the version marker.
                        if (values.size() > 2) {
                            lostConnection = false;
                            mainHandler.post(checkIfDeviceReady);
                            values.clear();
                            return;
                        }
                        for (String value : values) {
                            if (value.contains(READERVERSIONHex)) {
                                deviceIsReady = true;
                                bus.post(new DeviceConnectionStatusEvent("Configuring Alien...", 9, 2));
                                // After a reconnect during scoring, message 8 goes straight to
                                // scoring setup. Because the bus delivers it synchronously,
                                // recStatus is already 21 when post returns.
                                if (lostConnection && scoring){
                                    bus.post(new MessageToDeviceServiceEvent(8));
                                }else{
                                    setupCommandIndex = 0;
                                    recStatus = 2;
                                    uartSendData(INITIALSETUP[setupCommandIndex]);
                                }
                            }
                        }
                    }
                    values.clear();
                    break;
                case 2:
                    values.clear();
                    // Each reply to an INITIALSETUP entry sends the next one. After the last,
                    // recStatus 3 waits for the reply to the clock set.
                    setupCommandIndex++;
                    if (setupCommandIndex < INITIALSETUP.length) {
                        recStatus = 2;
                        uartSendData(INITIALSETUP[setupCommandIndex]);
                    } else {
                        recStatus = 3;
                        uartSendData("Set Time=" + Utility.getScoreTime(this, 2));
                    }
                    break;
                case 3:
                    // A clock-set error is reported, and recStatus stays 3 with nothing further
                    // sent.
                    if (error != null && error.isError()) {
                        bus.post(new DeviceResponseEvent(2, "There was a problem setting time.", null));
                        break;
                    }
                    bus.post(new DeviceConnectionStatusEvent("Checking for tags.", 9, 2));
                    deviceIsReady = true;
                    recStatus = 5;
                    firstTagListCheck = true;
                    toSend = "Get TagList";
                    // The first tag list request goes out 1 s later through delaySend, with
                    // recStatus 5 and firstTagListCheck set, so its result counts as the
                    // stored-tag check.
                    mainHandler.postDelayed(delaySend, 1000);
                    break;
                case 4:
                    values.clear();
                    firstTagListCheck = false;
                    setupCommandIndex++;
                    if (setupCommandIndex < WRITEREADSETUP.length) {
                        recStatus = 4;
                        // The attenuation is filled in on a copy, so the shared array keeps
                        // "Set RfAttenuation=0" and a changed preference is used next time.
                        String cmd = WRITEREADSETUP[setupCommandIndex];
                        if (cmd.equals("Set RfAttenuation=0")) {
                            // With the default preference of 100, the trailing "0" is replaced to
                            // give "Set RfAttenuation=100".
                            cmd = cmd.substring(0, cmd.length() - 1) + String.valueOf(Utility.getIntPreference(this, "alienWriteAttenuation", 100));
                        }
                        uartSendData(cmd);
                    } else {
                        // The end of WRITEREADSETUP starts polling without setting scoring.
                        bus.post(new DeviceConnectionStatusEvent("Alien is reading tags.", 4, 1));
                        recStatus = 5;
                        repeatReads = true;
                        mainHandler.postDelayed(getTags, 500);
                    }
                    break;
                // Each line is hex text. For example, a line decoding to
                // "ABCD,<first>,<last>,3,-61.7" becomes EPC ABCD with read count 3 and RSSI -61,
                // since intValue truncates toward zero. A field that fails to parse leaves the
                // fields already set and skips the rest of that line.
                case 5:
                    try {
                        ArrayList<TagReadBean> tags = new ArrayList<>();
                        Iterator<String> iterator = values.iterator();
                        while (iterator.hasNext()) {
                            String value = iterator.next().toString();
                            // Lines shorter than three characters, one fixed reply line and lines
                            // whose decoded text starts with "Get" are dropped.
                            if (value.length() < 3) {
                                iterator.remove();
                                continue;
                            }
                            if (value.equals("284E6F205461677329")){
                                iterator.remove();
                                continue;
                            }
                            String converted = Utility.hexToString(value);
                            // Decoded text under three characters makes substring throw, and the
                            // outer catch then drops the whole batch.
                            if (converted.substring(0, 3).equals("Get")) {
                                iterator.remove();
                                continue;
                            }
                            String[] parsedTag = converted.split(",");
                            TagReadBean tagRead = new TagReadBean();
                            try {
                                if (parsedTag.length >= 1)
                                    tagRead.setEpc(parsedTag[0]);
                                if (parsedTag.length >= 2)
                                    tagRead.setFirstRead(parsedTag[1]);
                                if (parsedTag.length >= 3)
                                    tagRead.setLastRead(parsedTag[2]);
                                if (parsedTag.length >= 4)
                                    tagRead.setReadCount(Integer.parseInt(parsedTag[3]));
                                if (parsedTag.length >= 5)
                                    tagRead.setRssi(Double.valueOf(Double.parseDouble(parsedTag[4])).intValue());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Every tag line while verifying counts as one try. A match with
                            // toWrite reports event 3; on the ninth line with no match, event 5 is
                            // reported instead.
                            if (verifyWrite) {
                                verifyTries++;
                                if (tagRead.getEpc().equals(toWrite)) {
                                    bus.post(new DeviceResponseEvent(3, "Tag written!", null));
                                    verifyWrite = false;
                                    verifyTries = 0;
                                }
                            }
                            if (verifyWrite && verifyTries > 8) {
                                verifyWrite = false;
                                verifyTries = 0;
                                bus.post(new DeviceResponseEvent(5, "Could not verify tag!", null));
                            }

                            TagValuesBean tagValues;

                            if (!use_racetimer){
                                // The event id and the "one_time_tag" preference, default 0, are
                                // passed to the validator.
                                tagValues = Utility.validateTag(tagRead.getEpc(), 4, eventId, Utility.getIntPreference(getApplicationContext(), "one_time_tag", 0));
                            }else{
                                tagValues = new TagValuesBean();
                                tagValues.setParticipantId(tagRead.getEpc());
                                tagValues.setIsFenbeTraTag(true);
                            }
                            if (tagValues.isFenbeTraTag) {
                                tagRead.setIsFenbeTra(tagValues.getIsFenbeTraTag());
                                tagRead.setMissedRead(2);
                                tagRead.setYearWritten(String.valueOf(tagValues.getYear()));
                                String riderNumber = tagValues.getParticipantId();
                                // An accepted tag with an empty participant id is shown as a new
                                // tag.
                                if (riderNumber.equals(""))
                                    riderNumber = "New Tag";
                                tagRead.setRiderNumber(riderNumber);
                                if (!use_racetimer) {
                                    tagRead.setYearWritten(String.valueOf(tagValues.year));
                                }
                            }else {
                                tagRead.setIsFenbeTra(false);
                                tagRead.setRiderNumber("Invalid Tag");
                                tagRead.setYearWritten("");
                                // A year of -3 from validation marks an expired event tag.
                                if (tagValues.getYear() == -3)
                                    tagRead.setYearWritten("Expired Event Tag");
                            }
                            tags.add(tagRead);
                        }
                        if (tags.size() > 0) {
                            // The first non-empty list after setup is sent once as event 6 with a
                            // count. Later lists are posted sticky, so a subscriber that registers
                            // afterwards still gets the latest one.
                            if (firstTagListCheck) {
                                bus.post(new DeviceResponseEvent(6, "There are " + tags.size() + " un-read tags stored on the Alien.", tags));
                                firstTagListCheck = false;
                            } else {
                                bus.postSticky(new DeviceResponseEvent(1, "", tags));
                            }
                        } else {
                            // firstTagListCheck is cleared only when tags are found or a setup
                            // list runs, so each empty poll before that posts the ready status
                            // again.
                            if (firstTagListCheck) {
                                bus.post(new DeviceConnectionStatusEvent("Alien is ready.", 4, 1));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    values.clear();
                    break;
                case 6:
                    values.clear();
                    // Reply to "Set AutoMode=Off" from message 2: polling stops and the status
                    // goes to ready.
                    mainHandler.removeCallbacks(getTags);
                    bus.post(new DeviceConnectionStatusEvent("Alien is connected and ready.", 4, 1));
                    break;
                case 7:
                    values.clear();
                    setupCommandIndex++;
                    // After WRITESETUP, the reader is masked to the tag being rewritten.
                    if (setupCommandIndex < WRITESETUP.length) {
                        recStatus = 7;
                        uartSendData(WRITESETUP[setupCommandIndex]);
                    } else {
                        recStatus = 8;
                        // Pairs are split by spaces and chars 9 to 22 are kept, which is bytes
                        // four to eight, five bytes or 40 bits. For example, "0102030405060708"
                        // becomes "01 02 03 04 05 06 07 08 " and then "04 05 06 07 08".
                        uartSendData("Set AcqG2Mask=1,56,40," + selectedTag.getEpc().replaceAll("(.{2})", "$1 ").substring(9, 23));
                    }
                    break;
                case 8:
                    if (error != null && error.isError()) {
                        bus.post(new DeviceResponseEvent(5, "Communication issue. Please try again.", null));
                    } else {
                        recStatus = 9;
                        // An all-zero access password is tried first, and G2Read checks whether
                        // the tag accepts it.
                        uartSendData("Set AcqG2AccessPwd=00 00 00 00");
                    }
                    break;
                case 9:
                    if (error != null && error.isError()) {
                        bus.post(new DeviceResponseEvent(5, "Communication issue. Please try again.", null));
                        // on error the write sequence still continues with the access password
                        recStatus = 11;
                        uartSendData("Set AcqG2AccessPwd=89 89 89 89");
                        break;
                    } else {
                        recStatus = 10;
                        uartSendData("G2Read=0,2,2");
                    }
                    break;
                // A failed read goes to case 11 with the 89 password. A successful read first
                // programs that password and permalocks it through cases 19 and 20. Both paths
                // then unlock the EPC in case 12.
                case 10:
                    if (error != null && error.isError()) {
                        recStatus = 11;
                        uartSendData("Set AcqG2AccessPwd=89 89 89 89");
                    } else {
                        recStatus = 19;
                        uartSendData("ProgramAccessPwd=89 89 89 89");
                    }
                    break;
                case 11:
                    if (error != null && error.isError()) {
                        bus.post(new DeviceResponseEvent(5, "Communication issue. Please try again.", null));
                        break;
                    } else {
                        recStatus = 12;
                        uartSendData("unlockEPC=89 89 89 89");
                    }
                    break;
                case 12:
                    // Write failures here and in cases 13, 14 and 16 post message 1. That message
                    // runs synchronously and restarts the read setup, so recStatus moves from -1
                    // to 4 before post returns.
                    if (error != null && error.isError()) {
                        recStatus = -1;
                        bus.post(new DeviceResponseEvent(5, "Could not unlock tag. " + error.getErrorMessage(), null));
                        bus.post(new MessageToDeviceServiceEvent(1));
                        break;
                    } else {
                        recStatus = 13;
                        // The new EPC is sent as space-separated byte pairs, so "0102" becomes "01
                        // 02 ".
                        uartSendData("programEPC=" + toWrite.replaceAll("(.{2})", "$1 "));
                    }
                    break;
                case 13:
                    if (error != null && error.isError()) {
                        recStatus = -1;
                        bus.post(new DeviceResponseEvent(5, "Could not program tag. " + error.getErrorMessage(), null));
                        bus.post(new MessageToDeviceServiceEvent(1));
                        break;
                    } else {
                        recStatus = 14;
                        // The mask is moved to the new EPC, using the same five-byte slice as case
                        // 7, so that only the rewritten tag is locked.
                        uartSendData("Set AcqG2Mask=1,56,40," + toWrite.replaceAll("(.{2})", "$1 ").substring(9, 23));
                    }
                    break;
                case 14:
                    if (error != null && error.isError()) {
                        recStatus = -1;
                        bus.post(new DeviceResponseEvent(5, "Could not mask written tag. " + error.getErrorMessage(), null));
                        bus.post(new MessageToDeviceServiceEvent(1));
                        break;
                    } else {
                        recStatus = 15;
                        uartSendData("Set ProgG2LockType=Lock");
                    }
                    break;
                // The reply to the lock type command is not checked for errors.
                case 15:
                    recStatus = 16;
                    uartSendData("lockEPC=89 89 89 89");
                    break;
                case 16:
                    if (error != null && error.isError()) {
                        recStatus = -1;
                        bus.post(new DeviceResponseEvent(5, "Could not lock written tag. " + error.getErrorMessage(), null));
                        bus.post(new MessageToDeviceServiceEvent(1));
                        break;
                    } else {
                        recStatus = 17;
                        uartSendData("Set AcqG2Mask=0");
                    }
                    break;
                case 17:
                    if (error != null && error.isError()) {
                        bus.post(new DeviceResponseEvent(5, "Communication issue. Please try again.", null));
                    } else {
                        // Verification starts here; auto mode is turned back on, and the next
                        // reply starts polling 50 ms later.
                        verifyWrite = true;
                        uartSendData("Set autoMode=ON");
                        bus.post(new DeviceConnectionStatusEvent("Alien is reading tags.", 4, 1));
                        recStatus = 18;
                    }
                    break;
                case 18: {
                    if (error != null && error.isError()) {
                        bus.post(new DeviceResponseEvent(5, "Communication issue. Please try again.", null));
                    } else {
                        recStatus = 5;
                        repeatReads = true;
                        mainHandler.postDelayed(getTags, 50);
                    }
                }
                break;
                // The password is permalocked in two steps, after which control returns to case 12
                // to unlock the EPC.
                case 19:
                    recStatus = 20;
                    uartSendData("Set ProgG2LockType=PermaLock");
                    break;
                case 20:
                    recStatus = 12;
                    uartSendData("LockAccessPwd=89 89 89 89");
                    break;
                // Each reply to a READSETUP entry sends the next one. The end starts scoring
                // polls.
                case 21:
                    firstTagListCheck = false;
                    values.clear();
                    setupCommandIndex++;
                    if (setupCommandIndex < READSETUP.length) {
                        recStatus = 21;
                        uartSendData(READSETUP[setupCommandIndex]);
                    } else {
                        bus.post(new DeviceConnectionStatusEvent("Alien is reading tags.", 4, 1));
                        recStatus = 5;
                        scoring = true;
                        repeatReads = true;
                        mainHandler.postDelayed(getTags, 500);
                    }
                    break;
                case 22:
                    bus.post(new DeviceConnectionStatusEvent("Alien is ready.", 4, 1));
                    break;
                // Reply to the final auto mode off command sent for message 9.
                case 23:
                    stopSelf();
                    break;
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels polling and every pending callback, and marks the service as closing. Failures while
     * shutting down BLE are only logged.
     */
    @Override
    public void onDestroy() {
        // Unregistering first keeps bus messages from starting commands while the BLE stack shuts
        // down.
        bus.unregister(this);
        recStatus = -2;
        deviceIsReady = false;
        mainHandler.removeCallbacksAndMessages(null);
        waitForResponse.removeCallbacksAndMessages(null);
        incompleteBuffer.removeCallbacksAndMessages(null);
        sendRequest.removeCallbacksAndMessages(null);
        closingApp = true;
        try {
            bleManager.disconnectAll();
            bleManager.undiscoverAll();
            bleManager.clearQueue();
            bleManager.turnOff();
        }catch (Exception e){
            e.printStackTrace();
        }
        bleManager = null;
        super.onDestroy();
        stopForeground(true);
    }

    /**
     * POSTING mode runs this on the poster's thread, so uartSendData's 5 ms sleeps block that
     * thread.
     */
    @Subscribe (threadMode = ThreadMode.POSTING)
    public void onMessageToDeviceServiceEvent(MessageToDeviceServiceEvent event){
        switch (event.message){
            // Message 1: the WRITEREADSETUP sequence restarts from its first entry and ends in
            // non-scoring polling.
            case 1:
                scoring = false;
                bus.post(new DeviceConnectionStatusEvent("Configuring Alien for reading...", 9, 2));
                setupCommandIndex = 0;
                recStatus = 4;
                uartSendData(WRITEREADSETUP[setupCommandIndex]);
                break;
            // Message 2: auto mode off. The reply in case 6 confirms it and stops polling.
            case 2:
                recStatus = 6;
                uartSendData("Set AutoMode=Off");
                mainHandler.removeCallbacks(getTags);
                break;
            // Message 7: the reader's tag list is cleared, and the reply reports ready in case 22.
            case 7:
                recStatus = 22;
                uartSendData("Clear TagList");
                break;
            // Message 8: polling stops and READSETUP starts, ending in scoring polls.
            case 8:
                mainHandler.removeCallbacks(getTags);
                bus.post(new DeviceConnectionStatusEvent("Configuring Alien for scoring...", 9, 2));
                setupCommandIndex = 0;
                recStatus = 21;
                uartSendData(READSETUP[setupCommandIndex]);
                break;
            // Message 3: polling stops, the selected tag and new EPC are stored, and the write
            // sequence starts at case 7.
            case 3:
                mainHandler.removeCallbacks(getTags);
                bus.post(new DeviceConnectionStatusEvent("Writing tag...", 10, 2));
                selectedTag = event.getSelectedTag();
                toWrite = event.getNewTagEpc();
                setupCommandIndex = 0;
                recStatus = 7;
                uartSendData(WRITESETUP[setupCommandIndex]);
                break;
            // Message 9: shutdown. If the reader never answers, the timer armed by uartSendData
            // finds closingApp set and stops the service.
            case 9:
                mainHandler.removeCallbacks(getTags);
                waitForResponse.removeCallbacks(noResponse);
                closingApp = true;
                if (deviceIsReady) {
                    recStatus = 23;
                    uartSendData("Set AutoMode=OFF");
                } else
                    stopSelf();
                break;
            // Message 11: the reader clock is set again with recStatus -2, so its reply is
            // ignored. If polling was active, getTags resumes 500 ms later and sets recStatus back
            // to 5.
            case 11:
                Boolean restartReading = false;
                if (recStatus == 5) {
                    mainHandler.removeCallbacks(getTags);
                    restartReading = true;
                }
                String time = Utility.getScoreTime(this, 2);
                recStatus = -2;
                uartSendData("Set Time=" + time);

                if (restartReading) {
                    mainHandler.postDelayed(getTags, 500);
                }
                break;
            // Message 6: SweetBlue's enabler asks the user to turn Bluetooth on, with the default
            // filter behaviour.
            case 6:
                BluetoothEnabler.start(this, new BluetoothEnabler.DefaultBluetoothEnablerFilter() {
                    @Override public BluetoothEnabler.BluetoothEnablerFilter.Please onEvent(BluetoothEnabler.BluetoothEnablerFilter.BluetoothEnablerEvent e) {
                        return super.onEvent(e);
                    }
                });
                break;
            // Message 10: an RSSI read is requested and a connected status is posted.
            case 10:
                bleDevice.getRssi();
                bus.post(new DeviceConnectionStatusEvent("Alien is connected.", 11, 1));
                break;
            default:
                break;
        }

    }

    /**
     * Sends the command queued in toSend, appending CR to the field before it is sent.
     */
    private Runnable delaySend = new Runnable() {
        @Override
        public void run() {
            toSend += CR;
            lastCommand = toSend;
            uartSendData(toSend);
        }
    };

    /**
     * Version query that confirms the reader has booted; case 1 handles its reply.
     */
    private Runnable checkIfDeviceReady = new Runnable() {
        @Override
        public void run() {
            firstCheck = false;
            uartSendData(GET_VERSION);
        }
    };
}
