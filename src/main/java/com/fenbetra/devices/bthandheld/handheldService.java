/*
 * Runs a foreground Android service that connects to a handheld tag reader over Bluetooth LE and
 * exchanges status and results with the rest of the app over the default EventBus. onStartCommand
 * starts the connection. When the device is initialized, the state listener turns on notifications
 * and asks for the firmware version, and the reply to that request marks the reader ready.
 * MessageToDeviceServiceEvent commands either start or stop a timed inventory loop or begin a
 * multi-step tag write, in which the int step records which reply is expected next. Every command
 * is sent through uartSendData, which arms a 4-second no-response timer that incoming
 * notifications cancel.
 */
package com.fenbetra.devices.bthandheld;

import android.annotation.SuppressLint;
import android.app.Notification;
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
import android.util.Log;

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
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class handheldService extends Service {
    private static final String TAG = handheldService.class.getSimpleName();
    private EventBus bus = EventBus.getDefault();

    BleManagerConfig bleManagerConfig;
    BleManager bleManager;
    BleDevice bleDevice;
    private uhfHandheld uhfHandheld;
    /**
     * Caps how many times getTags reposts itself. Because cnt starts at 0 and the test is cnt <=
     * 10, one reading session sends 12 inventory commands, sent while cnt is 0 through 11, and
     * then posts a stop message.
     */
    private static final int readCount = 10;
    //sweetblue stuff
    private static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Replies from the reader arrive as notifications on UUID_RX. Commands are written in chunks
     * to UUID_TX, the next constant, under UUID_SERVICE.
     */
    private static final String UUID_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String UUID_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    private TagReadBean selectedTag;

    /**
     * deviceIsReady becomes true only when a firmware reply arrives while recStatus is 1. It is
     * cleared on initialization, on disconnect and in onDestroy, and noResponse resets the BLE
     * manager only while it is true.
     */
    private Boolean deviceIsReady = false;
    private Boolean repeatReads = true;
    private Boolean use_racetimer = false;
    private Boolean verifyWrite = false;
    private Boolean reConnecting = false;
    private Boolean closingApp = false;
    private Boolean firstTagListCheck = true;
    private Boolean scoring = false;
    private Boolean lostConnection = false;
    private Boolean firstCheck = true;
    private Boolean toFix = false;

    /**
     * h1 runs the inventory loop and the readiness check, and waitForResponse holds the
     * no-response timeout. Because the Handlers are created with no Looper argument, they post to
     * the thread that built the service.
     */
    private Handler h1 = new Handler();
    private Handler waitForResponse = new Handler();
    private Handler sendRequest = new Handler();
    private Handler incompleteBuffer = new Handler();

    /**
     * Set to 1 just before a firmware request so that the 0x72 reply is accepted, set back to -1
     * once it is handled, and set to -2 in onDestroy.
     */
    private int recStatus = -1;
    private int setupCommandIndex = 0;
    private int eventId = 0;
    private int reconnectTries = 0;
    private int verifyTries = 0;
    private int cnt = 0;
    /**
     * Write-workflow state. 1 means awaiting the select reply, 2 the password read, 8 the password
     * write, 9 the password lock, 5 the EPC lock, 4 the EPC write, 6 the verifying inventory, 7 a
     * failed write, and 0 done.
     */
    private int step = -1;
    private int passwordReadCount = 0;
    private int writeCount = 0;
    private int lockCount = 0;
    private String buffer = "";
    /**
     * Holds the hex string of the most recent command, so that noResponse can resend it unchanged.
     */
    private String lastCommand = "";
    private String toWrite = "";
    private String toSend = "";
    /**
     * Collects tags from real-time inventory replies until a reply without a tag flushes them to
     * subscribers.
     */
    private ArrayList<TagReadBean> tagList = new ArrayList<>();

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the ongoing notification opens the Options activity.
        Intent notificationIntent = new Intent(this, Options.class);

        // From API 31 a PendingIntent must say whether it is mutable, and from API 26 a foreground
        // notification needs a channel.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("readers", "Readers", NotificationManager.IMPORTANCE_LOW));

        Notification notification = new NotificationCompat.Builder(this, "readers")
                .setContentTitle("FenbeTra Handheld Connected")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_action_cronometer)
                .setOngoing(true).build();

        // The service must enter the foreground promptly after being started, so this call comes
        // before the slower BLE setup.
        startForeground(101,
                notification);

        bleManagerConfig = new BleManagerConfig();
        bleManager = BleManager.get(this, bleManagerConfig);
        bleManager.setListener_UhOh(bleIssue);
        // The parser and command builder are replaced on every start command, so a new start drops
        // any partially buffered reply.
        uhfHandheld = new uhfHandheld();

        // START_STICKY lets the system restart the service with a null intent. In that case the
        // extras are skipped and device keeps its current value. If that value is null, the
        // failure status is posted and the service stops.
        if (intent != null) {
            use_racetimer = intent.getBooleanExtra("use_racetimer", false);
            eventId = intent.getIntExtra("eventId", 0);
            device = intent.getParcelableExtra("alien");
        }
        if (device != null){
            bus.post(new DeviceConnectionStatusEvent("Connecting to Handheld...", 1, 2));
            bleDevice = bleManager.newDevice(device.getAddress());
            bleDevice.connect(connectedDevice);
            bleDevice.setListener_ConnectionFail(badConnect);
        } else {
            bus.post(new DeviceConnectionStatusEvent("There was a problem connecting. Please try again.", 7, 0));
            stopSelf();
        }

        if (!bus.isRegistered(this))
            bus.register(this);
        return START_STICKY;
    }

    /**
     * bufferData gathers BLE notification fragments and returns true once a whole reply frame is
     * available. The command byte of that frame picks the handler. Most handlers act only when
     * step matches the stage they answer, so a late or stray reply for another stage is ignored.
     */
    public void handleReceivedData(byte[] data){
        if(uhfHandheld.bufferData(data)){
            MessageTran messageTran = uhfHandheld.getBufferData();
            switch (messageTran.getCmd()) {
                case (byte) 0x89: // real-time inventory
                    // A non-null result is one tag. During the write check (step 6), a tag whose
                    // EPC equals toWrite confirms the write and stops reading. A null result ends
                    // the batch.
                    TagReadBean tmpList = uhfHandheld.processRealTimeInventory(messageTran, eventId, use_racetimer, this);
                    if (tmpList != null) {
                        tagList.add(tmpList);
                        if(step == 6){
                            if(tmpList.getEpc().equals(toWrite)){
                                bus.post(new DeviceResponseEvent(3,"Tag written!",null));
                                bus.post(new MessageToDeviceServiceEvent(2));
                                step = 0;
                            }
                        } else if(step == 7){
                            toFix = true;
                        }
                    } else {
                        //tell the event making fragment that and event was read so that it can alert the user and queue up sounds
                        // The event gets a copy: the live list is cleared and refilled here while
                        // subscribers (MAIN thread, sticky) read the posted one later.
                        bus.postSticky(new DeviceResponseEvent(1, "", new ArrayList<>(tagList)));
                        tagList.clear();
                    }
                    break;

                case (byte) 0x72: // firmware version
                    // Only a reply that was requested through recStatus 1 counts. Other firmware
                    // replies are dropped.
                    if(recStatus == 1){
                        deviceIsReady = true;
                        recStatus = -1;
                        bus.post(new DeviceConnectionStatusEvent("Handheld is ready.", 4, 1));
                    }
                    break;
                case (byte) 0x85: // select (mask) tag
                    byte selectData3 =  messageTran.getAryData()[0];
                    // Only the value 16 in the first data byte counts as a successful select. On
                    // success, the password field is read next.
                    if(step ==1){
                        if(selectData3 == 16){
                            step = 2;
                            uartSendData(uhfHandheld.readTag( new byte[]{0},
                                    new byte[]{2}, new byte[]{2}));
                        } else {
                            bus.post(new DeviceResponseEvent(5,"Could not mask written tag. ",null));
                            bus.post(new MessageToDeviceServiceEvent(1));
                        }
                    }
                    break;
                case (byte) 0x81: // read tag
                    byte  readData = messageTran.getAryData()[0];
                    // If the password read fails, it is retried once because passwordReadCount <
                    // 1. On the second failure, the password steps are skipped and the flow goes
                    // straight to the EPC write at step 4.
                    if(step == 2) { //reading password field
                        if(uhfHandheld.processReadTag(messageTran)){
                            step = 8;
                            passwordReadCount = 0;
                            uartSendData(uhfHandheld.writeTagPassword());
                        } else {
                            if(passwordReadCount < 1){
                                passwordReadCount++;
                                step = 2;
                                uartSendData(uhfHandheld.readTag(new byte[]{0}, new byte[]{2}, new byte[]{2}));
                            } else {
                                passwordReadCount = 0;
                                step = 4;
                                uartSendData(uhfHandheld.writeTagEpc(toWrite));
                            }
                        }
                    }
                    break;
                case (byte) 0x82: // write tag
                    byte data1 =  messageTran.getAryData()[0];
                    // A failed EPC write is resent while writeCount < 3, which gives 4 attempts in
                    // total (writeCount 0, 1, 2, then a final failure at 3). On success, an
                    // inventory starts 800 ms later to read back the new EPC.
                    if(step == 4){
                        if(uhfHandheld.processWriteTag(messageTran)){
                            step = 6;
                            writeCount = 0;
                            tagList.clear();
                            bus.post(new DeviceConnectionStatusEvent("Handheld reading...", 9, 1));
                            h1.postDelayed(getTags, 800);
                        } else {
                            if(writeCount < 3){
                                step = 4;
                                uartSendData(uhfHandheld.writeTagEpc(toWrite));
                                writeCount++;
                            } else {
                                bus.post(new DeviceResponseEvent(5, "Write didn't work. Please reposition and try again or try a new tag." +
                                        " The last error given was: " + ERROR.format(data1), null));
                                step = 7;
                                writeCount = 0;
                                tagList.clear();
                                bus.post(new MessageToDeviceServiceEvent(1));
                            }
                        }
                    } else if (step ==8){
                        if(uhfHandheld.processWriteTag(messageTran)){
                            step = 9;
                            writeCount = 0;
                            tagList.clear();
                            uartSendData(uhfHandheld.lockTagPwd());
                        } else {
                            if(writeCount < 3){
                                step = 8;
                                uartSendData(uhfHandheld.writeTagPassword());
                                writeCount++;
                            } else {
                                bus.post(new DeviceResponseEvent(5, "Password write didn't work. Please reposition and try again or try a new tag." +
                                        " The last error given was: " + ERROR.format(data1), null));
                                step = 7;
                                writeCount = 0;
                                tagList.clear();
                                bus.post(new MessageToDeviceServiceEvent(1));   //back to reading state
                            }
                        }
                    }
                    break;
                case (byte) 0x83: // lock tag
                    byte lockData = messageTran.getAryData()[0];
                    // A successful unlock at step 3 moves on to the EPC write. A failure ends the
                    // workflow with step 0 and no retry.
                    if(step == 3){
                        if(uhfHandheld.processWriteTag(messageTran)){
                            step = 4;
                            uartSendData(uhfHandheld.writeTagEpc(toWrite));
                        } else {
                            step = 0;
                            bus.post(new DeviceResponseEvent(5, "Couldn't unlock the tag for some reason...", null));
                        }
                    }else if(step == 5){
                        if(uhfHandheld.processWriteTag(messageTran)){
                            step = 4;
                            lockCount = 0;
                            uartSendData(uhfHandheld.writeTagEpc(toWrite));
                        } else {
                            // lockCount is shared by the EPC lock and the password lock. It is
                            // cleared when one of them succeeds or finally fails.
                            if(lockCount < 3){
                                step = 5;
                                uartSendData(uhfHandheld.lockTagEpc());
                                lockCount++;
                            } else {
                                bus.post(new DeviceResponseEvent(5, "Tag EPC lock didn't work. Please reposition and try again or try a new tag." +
                                        " The last error given was: " + ERROR.format(lockData), null));
                                step = 7;
                                lockCount = 0;
                                tagList.clear();
                                bus.post(new MessageToDeviceServiceEvent(1));
                            }
                        }
                    }else if(step == 9){
                        if(uhfHandheld.processWriteTag(messageTran)){
                            step = 5;
                            lockCount = 0;
                            uartSendData(uhfHandheld.lockTagEpc());
                        } else {
                            if(lockCount < 3){
                                step = 9;
                                uartSendData(uhfHandheld.lockTagPwd());
                                lockCount++;
                            } else {
                                bus.post(new DeviceResponseEvent(5, "Tag pwd lock didn't work. Please reposition and try again or try a new tag." +
                                        " The last error given was: " + ERROR.format(lockData), null));
                                step = 7;
                                lockCount = 0;
                                tagList.clear();
                                bus.post(new MessageToDeviceServiceEvent(1));
                            }
                        }
                    }
                    break;
                default:

            }
        }
    }

    BluetoothDevice device = null;

    public handheldService() {}

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // closingApp makes any noResponse timer that is still pending call stopSelf instead of
        // resending a command.
        recStatus = -2;
        deviceIsReady = false;
        h1.removeCallbacks(getTags);
        closingApp = true;
        // bleManager is set to null after disconnecting, so any later callback that uses it must
        // not run after destroy.
        bleManager.disconnectAll();
        bleManager = null;
        bus.unregister(this);
        super.onDestroy();
        stopForeground(true);
    }

    //send the data in chunks of at most 20 bytes
    private void uartSendData(String value) {
        waitForResponse.postDelayed(noResponse, 4000);
        lastCommand = value;
        byte[] data = Utility.hexStringToByteArray(value);
        int dataLen = data.length;
        int offset = 0;
        int limit = 20;
        while (dataLen > 0) {
            int real_len;
            if (dataLen < limit) {
                real_len = dataLen % limit;
            } else {
                real_len = limit;
            }
            byte[] buffer = new byte[real_len];

            System.arraycopy(data, offset, buffer, 0, buffer.length);
            // offset moves forward by the full limit, which is correct because only the final
            // chunk can be shorter.
            offset += limit;
            bleDevice.write(UUID.fromString(UUID_SERVICE), UUID.fromString(UUID_TX), buffer,deviceData);

            try {
                // The 5 ms pause between chunks blocks the calling thread, so a long command
                // delays whatever thread sent it.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dataLen -= limit;
        }
    }


    //**Broadcasts and receivers
    //this handles events from the fragment and activity
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageToDeviceServiceEvent(MessageToDeviceServiceEvent event){
        // 8 and 1 both restart the 800 ms inventory loop. Case 8 sets scoring and keeps cnt, while
        // case 1 clears scoring and cnt. Case 2 cancels the loop, and case 3 starts a tag write.
        // Case 9 cancels timers and stops the service, and case 10 rechecks readiness.
        switch (event.message) {

            case 8://Start reading
                h1.removeCallbacks(getTags);
                scoring = true;
                bus.post(new DeviceConnectionStatusEvent("Handheld reading...", 9, 1));
                repeatReads = true;
                h1.postDelayed(getTags, 800);
                break;

            case 6:
                //should bring up the dialog that allows you to check on the bluetooth if enabled
                //and help set it up if not.
                BluetoothEnabler.start (this, new BluetoothEnabler.DefaultBluetoothEnablerFilter() {
                    @Override public BluetoothEnabler.BluetoothEnablerFilter.Please onEvent(BluetoothEnabler.BluetoothEnablerFilter.BluetoothEnablerEvent e) {

                        return super.onEvent(e);
                    }
                });
                break;
            case 1://start reading
                h1.removeCallbacks(getTags);
                scoring = false;
                cnt = 0;
                bus.post(new DeviceConnectionStatusEvent("Handheld reading...", 9, 1));
                repeatReads = true;
                h1.postDelayed(getTags, 800);
                break;

            case 2://stop reading
                h1.removeCallbacks(getTags);
                bus.post(new DeviceResponseEvent(9, "", null));
                bus.post(new DeviceConnectionStatusEvent("Handheld ready.", 9, 1));
                cnt = 0;
                break;


            // The EPC of the selected tag is masked first, so later write commands reach only that
            // tag. toWrite is kept for the write and for the verifying read.
            case 3://Write value
                h1.removeCallbacks(getTags);
                bus.post(new DeviceConnectionStatusEvent("Writing tag...", 10, 2));
                selectedTag = event.getSelectedTag();
                toWrite = event.getNewTagEpc();
                step = 1;
                uartSendData(uhfHandheld.selectEpc(selectedTag.getEpc(), false));
                break;
            case 9://closeApp
                Log.w(TAG, "Close app was called in the service...");
                h1.removeCallbacks(getTags);
                waitForResponse.removeCallbacks(noResponse);
                closingApp = true;
                stopSelf();
                break;
            case 10:
                // Rearms readiness acceptance and asks for the firmware version at once, without
                // the 800 ms delay used after initialization.
                recStatus = 1;
                h1.post(checkIfDeviceReady);
                break;
        }
    }

    //reports scan results and ignores the discovered device
    BleManagerConfig.ScanFilter scanFilter = new BleManagerConfig.ScanFilter()
    {
        @Override public Please onEvent(ScanEvent e)
        {
            // Every scan event is reported with response code 4, and the returned null leaves the
            // scan decision to the library default.
            bus.post(new DeviceResponseEvent(4,"",null));
            return null;
        }
    };

    BleDevice.ConnectionFailListener badConnect = new BleDevice.DefaultConnectionFailListener() {
        @Override public BleNode.ConnectionFailListener.Please onEvent(ConnectionFailEvent e)
        {
            // The library default decides whether to retry. The failure status is posted only when
            // it gives up, so retries stay silent.
            BleNode.ConnectionFailListener.Please p = super.onEvent(e);
            if (!p.isRetry())
            {
                bus.post(new DeviceConnectionStatusEvent("There was a problem connecting. Please try again.", 7, 0));
            }
            return p;
        }
    };
    //there was an issue on ble such as write didn't work
    BleManager.UhOhListener bleIssue = new BleManager.UhOhListener()
    {
        @Override
        public void onEvent(UhOhEvent e)
        {
            // Only a write timeout triggers a full manager reset. The other listed cases are
            // ignored.
            switch (e.uhOh())
            {
                case WRITE_TIMED_OUT:
                    bleManager.reset();
                    break;
                case INVALID_CHARACTERISTIC_ACCESS:
                    break;
                case INVALID_DESCRIPTOR_ACCESS:
                    break;
                case INVALID_SERVICE_ACCESS:
                    break;
                case READ_TIMED_OUT:
                    break;
                case UNEXPECTED_NATIVE_EXCEPTION:
                    break;
                case UNEXPECTED_SERVICE_BLACKOUT:
                    break;
            }
        }
    };
    //reacts to the device becoming initialized or disconnected
    BleDevice.StateListener connectedDevice = new BleDevice.StateListener()
    {
        @Override
        public void onEvent(BleDevice.StateListener.StateEvent e)
        {
            // After initialization, notifications on RX must be enabled before the firmware
            // request, otherwise the reply would never arrive. The 800 ms delay gives the
            // subscription time to take effect.
            if (e.didEnter(BleDeviceState.INITIALIZED))
            {
                bleDevice.enableNotify(UUID.fromString(UUID_RX),deviceData);
                bus.post(new DeviceConnectionStatusEvent("Checking handheld status.", 3, 2));
                deviceIsReady = false;
                firstCheck = true;
                recStatus = 1;
                h1.postDelayed(checkIfDeviceReady,800);
            }
            else if (e.didEnter(BleDeviceState.DISCONNECTED))
            {
                lostConnection = true;
                bus.post(new DeviceConnectionStatusEvent("Could not connect.", 5, 0));
                deviceIsReady = false;
                waitForResponse.removeCallbacks(noResponse);
                h1.removeCallbacks(getTags);
            }
        }
    };

    //data from the handheld was received
    BleDevice.ReadWriteListener deviceData = new BleDevice.ReadWriteListener()
    {

        @Override
        public void onEvent(ReadWriteEvent data)
        {
            // Any notification counts as a response. It cancels the pending timeout and clears
            // reconnectTries before the bytes are parsed.
            if (data.isNotification())
            {
                waitForResponse.removeCallbacks(noResponse);
                reconnectTries = 0;
                handleReceivedData(data.data());
            }
            else if (data.isWrite())
            {
                // A write completion does not affect any state. Only notifications move the
                // protocol forward.
                if(data.status().toString().equals("SUCCESS")){
                }
            }

        }
    };
    //this is the runnable that continuously requests inventory from the reader
    private Runnable getTags = new Runnable(){
        @Override
        public void run(){
            uartSendData(uhfHandheld.realTimeInventory());

            // cnt increases only here, so repeatReads and readCount together limit one session to
            // 12 sends. After that, cnt is cleared and a stop message is posted.
            if(repeatReads && cnt <= readCount){
                h1.postDelayed(getTags, 800);
                cnt++;
            } else {
                cnt = 0;
                bus.post(new MessageToDeviceServiceEvent(2));
            }
        }
    };

    //no response from the handheld so start over.
    private Runnable noResponse = new Runnable(){
        @Override
        public void run(){
            // While closing, a timeout stops the service instead of retrying.
            if(closingApp){
                stopSelf();
            } else {
                h1.removeCallbacks(getTags);
                // Up to four resends of the last command go out on silence. After that, the BLE
                // manager is reset only when the device had been marked ready. reconnectTries is
                // cleared when a reply arrives.
                if (reconnectTries < 4) {
                    waitForResponse.removeCallbacks(noResponse);
                    uartSendData(lastCommand);
                    reconnectTries++;
                    // Silence during the EPC write (step 4) most likely means the tag is out of
                    // range, so the user is asked to reposition the reader.
                    if(step == 4){
                        bus.post(new DeviceConnectionStatusEvent("Please reposition the reader!", 10, 0));
                    }
                } else if(deviceIsReady){
                    bus.post(new DeviceResponseEvent(2, "No response from the Handheld. Trying to connect again.", null));
                    reconnectTries = 0;
                    bleManager.reset();
                }
            }
        }
    };

    /**
     * Clears firstCheck and sends the firmware request, whose 0x72 reply is accepted only while
     * recStatus is 1.
     */
    private Runnable checkIfDeviceReady = new Runnable(){
        @Override
        public void run(){
            firstCheck = false;
            uartSendData( uhfHandheld.getFirmwareVersion() );
        }

    };

}
