/*
 * Drives a reader through its GATT lifecycle: a connection starts service discovery, and a
 * successful discovery binds the gatt and characteristics through the subclass hooks.
 * enableNotification(true) then requests the descriptor writes. Reads, descriptor writes and data
 * writes go through mBtQueue. processQueue starts one only while mReaderBusy is false, and the
 * read, write and descriptor callbacks clear the flag and start the next, both under this object's
 * monitor. Incoming notifications are routed by characteristic UUID to hook methods. Static
 * helpers compute an XOR checksum and AES-CBC with a zero IV.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the Bluetooth smart card readers. A reader is the {@link BluetoothGattCallback} of its connection: pass it
 * to {@code BluetoothDevice.connectGatt()}. Once connected it discovers the services, finds its characteristics and
 * enables their notifications; the {@link OnEnableNotificationCompleteListener} then tells that the reader accepts
 * commands. GATT operations are queued and run one at a time; data is written in pieces of at most 20 bytes.
 *
 * <p>
 * The two readers name the members they share differently ({@link Acr3901us1Reader} the {@code m...} set,
 * {@link Acr1255uj1Reader} the other); each overrides the hooks of its own set and the others stay no-ops.
 */
public abstract class BluetoothReader extends BluetoothGattCallback {

    /**
     * The descriptor that start() writes for a type 1 command, telling the device to send or stop
     * notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // Largest GATT write or notification with the default MTU.
    private static final int FRAGMENT_SIZE = 20;

    // The reader the listeners are told about.
    BluetoothReader mReader = this;

    /**
     * Both names hold the same gatt and are set together by bind(); processQueue starts nothing
     * while mBluetoothGatt is null.
     */
    BluetoothGatt mBluetoothGatt;
    BluetoothGatt mGatt;

    // Service and characteristic UUIDs the reader works with.
    UUID[][] mServiceUuids;
    UUID[][] supportedServiceUuidGroups;
    /**
     * onCharacteristicChanged routes notifications by these UUIDs; one left null never matches,
     * because UUID.equals(null) is false.
     */
    UUID mResponseUuid;
    UUID mCardStatusUuid;
    UUID mBatteryLevelUuid;
    UUID notifyCharacteristicUuid;
    UUID writeCharacteristicUuid;

    // Characteristics whose notification is enabled by enableNotification() (one list, two names).
    final List<BluetoothGattCharacteristic> mNotificationCharacteristics = new ArrayList<>();
    /**
     * An alias, not a copy: clearing or filling either name changes the one list whose size
     * onDescriptorWrite waits for.
     */
    final List<BluetoothGattCharacteristic> mNotifyCharacteristics = mNotificationCharacteristics;

    /**
     * start() writes command data here when this is set, else to mVendorWriteCharacteristic; with
     * neither set, a write command fails to start and is dropped.
     */
    BluetoothGattCharacteristic mCommandCharacteristic;
    BluetoothGattCharacteristic mCardStatusCharacteristic;
    BluetoothGattCharacteristic mResponseCharacteristic;
    BluetoothGattCharacteristic mVendorNotifyCharacteristic;
    BluetoothGattCharacteristic mVendorWriteCharacteristic;
    BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    BluetoothGattCharacteristic mSystemIdCharacteristic;
    BluetoothGattCharacteristic mModelNumberCharacteristic;
    BluetoothGattCharacteristic mSerialNumberCharacteristic;
    BluetoothGattCharacteristic mFirmwareRevisionCharacteristic;
    BluetoothGattCharacteristic mHardwareRevisionCharacteristic;
    BluetoothGattCharacteristic mManufacturerNameCharacteristic;

    /**
     * True only if the last descriptor written in a completed round carried
     * ENABLE_NOTIFICATION_VALUE, so it turns false after a disable round.
     */
    boolean mNotificationEnabled;
    /**
     * Counts successful descriptor writes; a failed write is not counted, so a round is seen as
     * complete only once the successes equal the list size.
     */
    int mNotificationCount;
    // An enableNotification() request is running.
    boolean mEnableNotificationCalled;
    /**
     * Cleared together with mEnableNotificationCalled when a round completes.
     */
    boolean mNotificationRequested;

    // A GATT operation is running.
    boolean mReaderBusy;
    /**
     * A deque because start() pushes the unsent rest of a long write to the front.
     */
    final BlockingDeque<BtCommand> mBtQueue = new LinkedBlockingDeque<>();
    final Queue<CcidCommand> mCcidQueue = new ConcurrentLinkedQueue<>();

    // Authentication of the ACR1255U-J1.
    int mAuthState;
    boolean mAuthenticated;
    /**
     * The keys and random values are 16 bytes, which matches the AES-128 key size and the block
     * size of encrypt() and decrypt().
     */
    byte[] mMasterKey = new byte[16];
    byte[] mSessionKey = new byte[16];
    byte[] mRndA = new byte[16];
    byte[] mRndB = new byte[16];

    /**
     * Each listener has two field names; its setter assigns both, so code using either name set
     * reaches the same listener.
     */
    OnDeviceInfoAvailableListener mOnDeviceInfoAvailableListener, deviceInfoListener;
    OnEnableNotificationCompleteListener mOnEnableNotificationCompleteListener, enableNotificationCompleteListener;
    OnCardStatusChangeListener mOnCardStatusChangeListener, cardStatusChangeListener;
    OnAtrAvailableListener mOnAtrAvailableListener, atrListener;
    OnCardPowerOffCompleteListener mOnCardPowerOffCompleteListener, powerOffListener;
    OnCardStatusAvailableListener mOnCardStatusAvailableListener, cardStatusAvailableListener;
    OnResponseApduAvailableListener mOnResponseApduAvailableListener, responseApduAvailableListener;
    OnEscapeResponseAvailableListener mOnEscapeResponseAvailableListener, escapeResponseListener;
    OnAuthenticationCompleteListener mOnAuthenticationCompleteListener, authenticationCompleteListener;

    /**
     * Used when the reader itself is passed to connectGatt(); the gatt and characteristics are
     * bound later, in onServicesDiscovered(BluetoothGatt, int).
     */
    BluetoothReader() {
    }

    /**
     * A reader over a connected {@code gatt} whose services are discovered.
     */
    BluetoothReader(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        // The services must already be discovered, since bind() hands them straight to the hooks;
        // notifications are not enabled here, unlike on the callback path.
        bind(gatt, gattServices);
    }

    public interface OnDeviceInfoAvailableListener {
        /** @param value a String, or the bytes of the system id (10787). */
        void onDeviceInfoAvailable(BluetoothReader reader, int infoId, Object value, int status);
    }

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int result);
    }

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int cardStatus);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int errorCode);
    }

    public interface OnCardPowerOffCompleteListener {
        void onCardPowerOffComplete(BluetoothReader reader, int result);
    }

    public interface OnCardStatusAvailableListener {
        void onCardStatusAvailable(BluetoothReader reader, int cardStatus, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] response, int errorCode);
    }

    public interface OnEscapeResponseAvailableListener {
        void onEscapeResponseAvailable(BluetoothReader reader, byte[] response, int errorCode);
    }

    public interface OnAuthenticationCompleteListener {
        /** @param errorCode 0 when authenticated, 8 when not. */
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        // Chained assignment: both names get the listener, and null clears both.
        mOnDeviceInfoAvailableListener = deviceInfoListener = listener;
    }

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        mOnEnableNotificationCompleteListener = enableNotificationCompleteListener = listener;
    }

    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        mOnCardStatusChangeListener = cardStatusChangeListener = listener;
    }

    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        mOnAtrAvailableListener = atrListener = listener;
    }

    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        mOnCardPowerOffCompleteListener = powerOffListener = listener;
    }

    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        mOnCardStatusAvailableListener = cardStatusAvailableListener = listener;
    }

    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        mOnResponseApduAvailableListener = responseApduAvailableListener = listener;
    }

    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        mOnEscapeResponseAvailableListener = escapeResponseListener = listener;
    }

    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        mOnAuthenticationCompleteListener = authenticationCompleteListener = listener;
    }

    public abstract boolean authenticate(byte[] masterKey);

    /**
     * The discovery callback calls this with true right after bind().
     */
    public abstract boolean enableNotification(boolean enable);

    public abstract boolean getCardStatus();

    public abstract boolean getDeviceInfo(int infoId);

    public abstract boolean powerOffCard();

    public abstract boolean powerOnCard();

    public abstract boolean transmitApdu(byte[] apdu);

    public abstract boolean transmitEscapeCommand(byte[] command);

    // ---------------------------------------------------------------------
    // Hooks of the readers
    // ---------------------------------------------------------------------

    /** A characteristic was read. */
    abstract void handleCharacteristicValue(BluetoothGattCharacteristic characteristic, int status);

    /** Called after each notification descriptor written. */
    void handleEnableNotificationComplete() {
    }

    /**
     * Runs on every descriptor write, right after handleEnableNotificationComplete(), whether or
     * not the round has completed.
     */
    void handleNotificationsEnabled() {
    }

    /**
     * Gets the first byte of a battery-level notification as a value from 0 to 255.
     */
    void handleBatteryStatusChange(int value) {
    }

    void notifyBatteryLevel(int value) {
    }

    /**
     * Gets the whole card-status value, which is never empty.
     */
    void handleCardStatus(byte[] value) {
    }

    /** A notification of the response characteristic (one fragment of at most 20 bytes). */
    boolean processReceivedData(byte[] data) {
        return false;
    }

    /**
     * Gets each notification of writeCharacteristicUuid just before onCommandResponse() gets the
     * same array; that call's result is ignored.
     */
    void onDataReceived(byte[] data) {
    }

    boolean onCommandResponse(byte[] response) {
        return false;
    }

    /** Finds the reader's characteristics in {@link #mBluetoothGatt} and fills the notification list. */
    void onServicesDiscovered(List<BluetoothGattService> services) {
    }

    /**
     * bind() calls this after onServicesDiscovered(List), with the same services.
     */
    void findCharacteristics(List<BluetoothGattService> gattServices) {
    }

    void resetState() {
    }

    void reset() {
    }

    int getDeviceInfoId(UUID uuid) {
        return 0;
    }

    int toDeviceInfoId(UUID uuid) {
        return 0;
    }

    boolean notifyEscapeResponse(byte[] value, int error) {
        return false;
    }

    boolean handleAuthOrEscapeResponse(byte[] response, int errorCode) {
        return false;
    }

    // ---------------------------------------------------------------------
    // GATT callback
    // ---------------------------------------------------------------------

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Only the connected state is acted on; the result of discovery comes back in
            // onServicesDiscovered(BluetoothGatt, int).
            gatt.discoverServices();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On a failed discovery nothing is bound, nothing is queued and no listener is told.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // bind() must run first: it fills the characteristics and the notification list that
            // the enabling request works through and that onDescriptorWrite counts against.
            bind(gatt, gatt.getServices());
            enableNotification(true);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The value is handled before operationComplete(), so the next queued operation cannot
        // start first.
        handleCharacteristicValue(characteristic, status);
        operationComplete();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status is not checked: a failed write still frees the queue, and a long write's
        // remaining fragment, already at the front, is sent next.
        operationComplete();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only successful writes count toward completing the round.
            mNotificationCount++;
        }
        // Example: with three characteristics in the list, the flags change only on the third
        // successful write, when the count reaches 3.
        if (mNotificationCount == mNotificationCharacteristics.size()) {
            mNotificationEnabled = Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mEnableNotificationCalled = false;
            mNotificationRequested = false;
        }
        // Before the next operation starts: the readers see the end by an empty queue.
        handleEnableNotificationComplete();
        // Both hooks run on every descriptor write; each reader overrides the one from its own
        // name set.
        handleNotificationsEnabled();
        operationComplete();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        // An empty or missing value is dropped, which also keeps the value[0] reads below in
        // range.
        if (value == null || value.length == 0) {
            return;
        }

        // The first match wins, in this order.
        if (uuid.equals(mResponseUuid)) {
            processReceivedData(value);
        } else if (uuid.equals(writeCharacteristicUuid)) {
            onDataReceived(value);
            onCommandResponse(value);
        } else if (uuid.equals(mCardStatusUuid)) {
            handleCardStatus(value);
        } else if (uuid.equals(mBatteryLevelUuid)) {
            // Masking turns the signed byte into a value from 0 to 255: 0xE4, read as -28, becomes
            // 228.
            handleBatteryStatusChange(value[0] & 0xFF);
        } else if (uuid.equals(notifyCharacteristicUuid)) {
            notifyBatteryLevel(value[0] & 0xFF);
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private void bind(BluetoothGatt gatt, List<BluetoothGattService> services) {
        mBluetoothGatt = gatt;
        mGatt = gatt;
        // Cleared before the hooks refill it, so a repeated discovery does not count
        // characteristics twice.
        mNotificationCharacteristics.clear();
        // onServicesDiscovered(List) runs before findCharacteristics(); each reader overrides one
        // of the two.
        onServicesDiscovered(services);
        findCharacteristics(services);
    }

    /** Queues the data to be written to the reader. */
    void sendCommand(byte[] data) {
        // Type 2 is the data write handled by the default branch of start().
        mBtQueue.add(new BtCommand((byte) 2, data));
        // Starts at once if nothing is running; otherwise the command waits for
        // operationComplete().
        processQueue();
    }

    void processBtQueue() {
        processQueue();
    }

    /** Starts the queued operations, one at a time. */
    synchronized void processQueue() {
        BtCommand command;
        // The loop ends when an operation is running, no gatt is bound or the queue is empty. A
        // command whose start fails has already been polled, so it is dropped and the next one is
        // tried.
        while (!mReaderBusy && mBluetoothGatt != null && (command = mBtQueue.poll()) != null) {
            // Busy first: the callback may come before the start returns.
            mReaderBusy = true;
            if (!start(command)) {
                mReaderBusy = false;
            }
        }
    }

    private void operationComplete() {
        // Uses the same monitor as processQueue(), so clearing the flag cannot interleave with a
        // start.
        synchronized (this) {
            mReaderBusy = false;
        }
        // Called outside the block, but processQueue() takes the monitor itself.
        processQueue();
    }

    /**
     * The value-setting forms of the GATT calls below are deprecated on newer Android levels.
     */
    @SuppressWarnings("deprecation")
    private boolean start(BtCommand command) {
        BluetoothGattCharacteristic characteristic = command.characteristic;

        switch (command.type) {
        case 0:
            // A null characteristic or a refused read returns false and the command is dropped;
            // otherwise the value arrives in onCharacteristicRead().
            return characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);

        case 1:
            // A characteristic without the configuration descriptor cannot be switched, so the
            // command fails.
            BluetoothGattDescriptor descriptor = characteristic == null ? null
                    : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                return false;
            }
            // Both steps are needed: the local flag lets notifications reach
            // onCharacteristicChanged(), and the descriptor write tells the device to send them.
            // Completion arrives in onDescriptorWrite().
            mBluetoothGatt.setCharacteristicNotification(characteristic, command.enable);
            descriptor.setValue(command.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return mBluetoothGatt.writeDescriptor(descriptor);

        default:
            // Any type other than 0 and 1 writes the command's data.
            characteristic = mCommandCharacteristic != null ? mCommandCharacteristic : mVendorWriteCharacteristic;
            if (characteristic == null) {
                return false;
            }
            byte[] data = command.data;
            BtCommand rest = null;
            // Example: 45 bytes go out as 20, then 20, then 5; each remainder waits at the front
            // of the queue until onCharacteristicWrite() frees it.
            if (data.length > FRAGMENT_SIZE) {
                // The rest goes next, ahead of anything queued meanwhile.
                rest = new BtCommand(command.type, Arrays.copyOfRange(data, FRAGMENT_SIZE, data.length));
                // Adding at the front while holding the monitor keeps the fragments together, even
                // if sendCommand() adds to the tail meanwhile.
                mBtQueue.addFirst(rest);
                data = Arrays.copyOf(data, FRAGMENT_SIZE);
            }
            characteristic.setValue(data);
            boolean written = mBluetoothGatt.writeCharacteristic(characteristic);
            if (!written && rest != null) {
                // A refused write drops the remainder too, so no later fragment goes out without
                // the one before it.
                mBtQueue.removeFirstOccurrence(rest);
            }
            return written;
        }
    }

    /** XOR of {@code length} bytes from {@code offset}. */
    static byte calculateChecksum(byte[] buffer, int offset, int length) {
        // Example: 0x01, 0x02 and 0x04 give 0x07; a length of 0 gives 0. The range must lie inside
        // the buffer.
        byte checksum = 0;
        for (int i = offset; i < offset + length; i++) {
            checksum ^= buffer[i];
        }
        return checksum;
    }

    /** AES-CBC with a zero IV; the data is padded with 0xFF to a multiple of 16 bytes. */
    static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // Rounds up to whole 16-byte blocks: 20 bytes make 32, and 16 stay 16.
        byte[] padded = new byte[(data.length + 15) / 16 * 16];
        // Filled first so the bytes past the data stay 0xFF after the copy; 20 bytes of data get
        // 12 bytes of padding.
        Arrays.fill(padded, (byte) 0xFF);
        System.arraycopy(data, 0, padded, 0, data.length);
        // A new cipher for each call restarts from the zero IV, so no chaining carries over
        // between calls.
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(padded);
    }

    /** AES-CBC with a zero IV, of {@code length} bytes (a multiple of 16) from {@code offset}. */
    static void decrypt(byte[] key, byte[] input, int offset, int length, byte[] output, int outputOffset)
            throws GeneralSecurityException {
        // A length that is not a multiple of 16, or an output without room, throws a
        // GeneralSecurityException.
        cipher(Cipher.DECRYPT_MODE, key).doFinal(input, offset, length, output, outputOffset);
    }

    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        // NoPadding, because encrypt() pads the data itself and decrypt() takes whole blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The key length picks the AES variant; 16 bytes give AES-128.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
