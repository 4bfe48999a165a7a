/*
 * Drives a Bluetooth LE smart card reader over GATT. After service discovery it locates the
 * reader, battery and device-information characteristics, queues characteristic reads and
 * notification writes, and exchanges framed commands and responses with the reader. Outgoing
 * commands are built as command/length/payload/checksum frames; once authenticate has finished its
 * two-step challenge exchange, each frame is encrypted with a session key and wrapped in a secure
 * frame. Incoming notifications reach processReceivedData in 20-byte fragments, where they are
 * reassembled, checksum-checked, decrypted if needed and passed to listeners according to their
 * first byte. Command methods refuse to send until notifications are enabled (only the
 * manufacturer-name read used for bonding is exempt), and the authentication state, fragment
 * counters and session key are shared between the send and receive paths.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * ACR3901U-S1 Bluetooth smart card reader class.
 */
public class Acr3901us1Reader extends BluetoothReader {

    private static final String TAG = "Acr3901us1Reader";

    // Definition of states used by authentication algorithm.
    enum AuthState {
        /**
         * No exchange is in progress, so processReceivedData does not pass frames to
         * handleAuthResponse.
         */
        INITIAL,
        /**
         * Set by authenticate after the 0x70 frame is sent; the next complete frame must start
         * with 0x20.
         */
        WAITING_AUTH_RESPONSE1,
        /**
         * Set after the 0x71 reply has been sent; the next frame must start with 0x20's successor
         * 0x21, and either outcome returns the state to INITIAL.
         */
        WAITING_AUTH_RESPONSE2,
    }

    // GATT specific UUID for Device Information Service
    private static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MODEL_NUMBER_UUID = UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID SERIAL_NUMBER_UUID = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID FIRMWARE_REVISION_UUID = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MANUFACTURER_NAME_UUID = UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    // GATT specific UUID for Battery Service
    private static UUID BATTERY_SERVICE_UUID = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID BATTERY_LEVEL_UUID = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    // GATT specific UUID for ACR3901U-S1 Service
    private static UUID READER_SERVICE_UUID = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CARD_STATUS_UUID = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID COMMAND_UUID = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID RESPONSE_UUID = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Each row starts with a service UUID followed by characteristic UUIDs of that service; the
     * constructors hand this table to the base class through mServiceUuids.
     */
    private static final UUID[][] SERVICE_UUIDS = {
            { DEVICE_INFO_SERVICE_UUID, MODEL_NUMBER_UUID, SERIAL_NUMBER_UUID,
                    FIRMWARE_REVISION_UUID, MANUFACTURER_NAME_UUID },
            { BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID },
            { READER_SERVICE_UUID, CARD_STATUS_UUID, COMMAND_UUID, RESPONSE_UUID } };

    /**
     * handleCardStatus matches these two-byte values exactly with Arrays.equals, so any other
     * value, including a longer one with the same prefix, is ignored.
     */
    private static final byte[] CARD_ABSENT_NOTIFICATION = new byte[] { (byte) 0x50, (byte) 0x02 };
    private static final byte[] CARD_PRESENT_NOTIFICATION = new byte[] { (byte) 0x50, (byte) 0x03 };
    private static final byte[] CARD_UNKNOWN_NOTIFICATION = new byte[] { (byte) 0x50, (byte) 0x04 };

    /**
     * Compared with Arrays.equals, so only exactly ten 0xFF bytes match; a value of any other
     * length is passed on as text.
     */
    private static final byte[] EMPTY_SERIAL_NUMBER = new byte[] { (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    // Listener may be null if not being used, so these should be checked before
    // being used.
    private OnBatteryStatusChangeListener mOnBatteryStatusChangeListener;
    private OnBatteryStatusAvailableListener mOnBatteryStatusAvailableListener;

    /**
     * Set by startBonding and cleared by the next characteristic read result, by a failed read
     * request or by resetState; while it is set, startBonding does nothing.
     */
    private boolean mBonding = false;
    /**
     * While true, transmitApdu returns false; only an absent or present notification or resetState
     * clears it.
     */
    private boolean mCardStatusUnknown = false;

    // Response fragmentation helpers
    private ByteArrayOutputStream mResponseBuffer = new ByteArrayOutputStream();
    /**
     * Zero means the next notification starts a new frame; otherwise it holds the number of
     * fragments still expected, the last of which must be exactly mLastFragmentLength bytes.
     */
    private int mFragmentCount;
    /**
     * Size of the final fragment, from 1 to 20; for a 33-byte frame it is 13, and for a 40-byte
     * frame it is 20.
     */
    private int mLastFragmentLength;

    // Authentication helpers
    private byte mMasterKey[] = new byte[16];
    /**
     * Built in handleAuthResponse from the first 8 bytes of the card random and the first 8 bytes
     * of the reader random; encrypt uses it on send and decryptPayload uses it on receive.
     */
    private byte mSessionKey[] = new byte[16]; // session key
    private AuthState mAuthState = AuthState.INITIAL; // authentication state
    /**
     * Once true, every command method wraps its frame in a 0x72 frame and incoming 0x22 frames are
     * accepted; neither resetState nor a new authenticate call clears it.
     */
    private boolean mAuthenticated = false; // true if authentication is successful

    /**
     * Filled in the first authentication step and kept so that the second step can build the
     * session key from it.
     */
    private byte mCardRandom[] = new byte[16]; // card random
    private byte mReaderRandom[] = new byte[16]; // reader random

    /**
     * Creates a reader.
     */
    public Acr3901us1Reader() {
        // Points the base class at this model's UUIDs before resetState clears the queue and the
        // flags.
        mServiceUuids = Acr3901us1Reader.SERVICE_UUIDS;
        mResponseUuid = RESPONSE_UUID;
        mCardStatusUuid = CARD_STATUS_UUID;
        mBatteryLevelUuid = BATTERY_LEVEL_UUID;

        resetState();
    }

    /**
     * Same setup as the public constructor, done after the GATT handle and service list have been
     * handed to the base class.
     */
    Acr3901us1Reader(BluetoothGatt bgh,
            List<BluetoothGattService> bluetoothGattServices) {
        super(bgh, bluetoothGattServices);

        mServiceUuids = Acr3901us1Reader.SERVICE_UUIDS;
        mResponseUuid = RESPONSE_UUID;
        mCardStatusUuid = CARD_STATUS_UUID;
        mBatteryLevelUuid = BATTERY_LEVEL_UUID;

        resetState();
    }

    /**
     * Handles characteristic read results. The battery level is reported as the unsigned first
     * byte (0xFF gives 255); any other UUID is decoded as UTF-8 and reported with the id from
     * getDeviceInfoId. A null UUID, or a null or empty value, produces no callback.
     */
    @Override
    final void handleCharacteristicValue(
            final BluetoothGattCharacteristic characteristic, final int status) {
        final UUID uuid = characteristic.getUuid();
        final byte[] value = characteristic.getValue();

        if (mBonding) {
            // Any characteristic value ends the bonding procedure.
            mBonding = false;
        }

        if ((uuid != null) && (value != null) && (value.length > 0)) {
            if (uuid.compareTo(BATTERY_LEVEL_UUID) == 0) {
                if (mOnBatteryStatusAvailableListener != null) {
                    mOnBatteryStatusAvailableListener.onBatteryStatusAvailable(mReader,
                            value[0] & 0xFF, status);
                }
            } else {
                if (mOnDeviceInfoAvailableListener != null) {
                    String deviceInfoValue = "";
                    try {
                        // The Java platform always supports UTF-8, so the empty-string fallback in
                        // the catch is never reached in practice.
                        deviceInfoValue = new String(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    if ((getDeviceInfoId(uuid) == 10789)
                            && Arrays.equals(EMPTY_SERIAL_NUMBER, value)) {
                        /*
                         * A serial number of ten 0xFF bytes means that no
                         * serial number has been assigned.
                         */
                        deviceInfoValue = "No SN assigned";
                    }

                    // Characteristics without a mapped id, such as those of the reader service,
                    // give 0 and produce no callback.
                    final int deviceInfoId = getDeviceInfoId(uuid);
                    if (deviceInfoId != 0) {
                        mOnDeviceInfoAvailableListener.onDeviceInfoAvailable(mReader,
                                deviceInfoId, deviceInfoValue, status);
                    }
                }
            }
        }
    }

    /**
     * Reports status 0 once notifications are flagged as enabled or the GATT queue has drained;
     * otherwise this call reports nothing.
     */
    @Override
    final void handleEnableNotificationComplete() {
        if (mNotificationEnabled || mBtQueue.size() == 0) {
            if (mOnEnableNotificationCompleteListener != null) {
                mOnEnableNotificationCompleteListener.onEnableNotificationComplete(mReader, 0);
            }
        }
    }

    /**
     * Forwards a battery level change; if no change listener is set, the value is dropped.
     */
    @Override
    final void handleBatteryStatusChange(final int value) {
        if (mOnBatteryStatusChangeListener != null) {
            mOnBatteryStatusChangeListener.onBatteryStatusChange(mReader, value);
        }
    }

    /**
     * Translates card status notifications into states 1, 2 or 255 and updates mCardStatusUnknown;
     * null, empty or unrecognised values leave both the state and the flag unchanged.
     */
    @Override
    final void handleCardStatus(final byte[] value) {
        int newState;

        if ((value != null) && (value.length > 0)) {
            if (Arrays.equals(CARD_ABSENT_NOTIFICATION, value)) {
                // Card absent
                newState = 1;
                mCardStatusUnknown = false;
                if (mOnCardStatusChangeListener != null) {
                    mOnCardStatusChangeListener.onCardStatusChange(mReader, newState);
                }
                return;
            } else if (Arrays.equals(CARD_PRESENT_NOTIFICATION, value)) {
                // Card present
                newState = 2;
                mCardStatusUnknown = false;
                if (mOnCardStatusChangeListener != null) {
                    mOnCardStatusChangeListener.onCardStatusChange(mReader, newState);
                }
                return;
            } else if (Arrays.equals(CARD_UNKNOWN_NOTIFICATION, value)) {
                // Card unknown
                newState = 255;
                // Blocks transmitApdu until a later absent or present notification arrives.
                mCardStatusUnknown = true;
                if (mOnCardStatusChangeListener != null) {
                    mOnCardStatusChangeListener.onCardStatusChange(mReader, newState);
                }
            }
        }
    }

    /**
     * Reassembles fragments and, once a frame is complete, validates it and passes it to the
     * listener chosen by its first byte. The return value only reports that a complete frame was
     * assembled; it is true even when the frame is then dropped.
     */
    @Override
    final boolean processReceivedData(final byte[] data) {
        byte[] value;
        final boolean dataRead = accumulateFragment(data);

        if (dataRead) {
            value = mResponseBuffer.toByteArray();

            // During authentication every complete frame goes to handleAuthResponse first; the
            // same frame then continues below, where 0x20 and 0x21 fall into the default case.
            if (mAuthState != AuthState.INITIAL) {
                handleAuthResponse(value);
            }

            // A frame shorter than 4 bytes or with a wrong checksum is dropped silently, and the
            // method still returns true.
            if (isValidFrame(value)) {
                if (value[0] == 0x22) {
                    /*
                     * Do not handle encrypted frame if authentication has not
                     * succeeded.
                     */
                    if (!mAuthenticated) {
                        return dataRead;
                    }

                    /*
                     * Decrypt the payload of the secure frame with the session
                     * key to get the plain response frame.
                     */
                    value = decryptPayload(value);
                    // If decryption fails, the frame is dropped without any callback.
                    if (value == null) {
                        return dataRead;
                    }
                }

                /* Clear the error bit. */
                final byte cmd = (byte) (value[0] & 0x7F);

                /* Payload length without header and checksum. */
                final int length = (value.length - 3 - 1);

                byte[] responseApdu = null;
                // An empty payload reaches listeners as null rather than as an empty array.
                if (length == 0) {
                    responseApdu = null;
                } else {
                    responseApdu = new byte[length];
                    System.arraycopy(value, 3, responseApdu, 0, length);
                }

                // The high bit of the command byte marks an error response.
                boolean failed = (value[0] & 0x80) != 0;
                // For a failed frame the first payload byte is the error code; for example 0x91
                // 0x02 0x00 0x05 cs gives cmd 0x11, error 5 and a null APDU. A success, or a
                // failure with no payload, reports 0.
                int error = 0;
                if (failed && length > 0) {
                    error = responseApdu[0] & 0xFF;
                }

                // Dispatches on the response byte with its error bit cleared; codes other than the
                // five handled here are ignored.
                switch (cmd) {
                case 0x11:
                    /* Transmit APDU */
                    if (mOnResponseApduAvailableListener != null) {
                        mOnResponseApduAvailableListener.onResponseApduAvailable(Acr3901us1Reader.this,
                                failed ? null : responseApdu, error);
                    }
                    break;

                case 0x12:
                    /* Power On Card */
                    if (mOnAtrAvailableListener != null) {
                        mOnAtrAvailableListener.onAtrAvailable(Acr3901us1Reader.this,
                                failed ? null : responseApdu, error);
                    }
                    break;

                case 0x13:
                    /* Power Off Card */
                    if (mOnCardPowerOffCompleteListener != null) {
                        mOnCardPowerOffCompleteListener.onCardPowerOffComplete(Acr3901us1Reader.this, error);
                    }
                    break;

                case 0x14:
                    /* Get Card Status */
                    if (mOnCardStatusAvailableListener != null) {
                        // Reports status 0 when the response failed or carried no payload.
                        int cardStatus = 0;
                        if (!failed && length > 0) {
                            cardStatus = responseApdu[0] & 0xFF;
                        }
                        mOnCardStatusAvailableListener.onCardStatusAvailable(Acr3901us1Reader.this,
                                cardStatus, error);
                    }
                    break;

                case 0x15:
                    /* Transmit Escape Command */
                    if (mOnEscapeResponseAvailableListener != null) {
                        mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(Acr3901us1Reader.this,
                                failed ? null : responseApdu, error);
                    }
                    break;

                default:
                    break;
                }
            }
        }

        return dataRead;
    }

    /**
     * Validates the key, then starts the first step of a two-step challenge exchange. The method
     * returns false without sending anything if notifications are not enabled. The outcome arrives
     * later through the authentication listener as 0 for success or 8 for failure.
     */
    @Override
    public boolean authenticate(final byte[] masterKey) {
        final byte cmd = 0x70;
        boolean result = true;

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16.");
        }

        if (mNotificationEnabled) {
            // The key is copied into this object's own array, so later changes to the caller's
            // array do not affect the exchange.
            System.arraycopy(masterKey, 0, mMasterKey, 0, masterKey.length);
            mAuthState = AuthState.WAITING_AUTH_RESPONSE1;
            // The 0x70 frame has no payload, so it is 4 bytes long with LEN 1.
            sendCommand(buildCommandFrame(cmd, null));
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Queues one notification write per collected characteristic and starts the queue.
     */
    @Override
    public boolean enableNotification(final boolean enable) {
        // While mEnableNotificationCalled is set, calls return true without queuing anything.
        if (mEnableNotificationCalled) {
            return true;
        }

        mEnableNotificationCalled = true;

        // The flag stays set even on this early return, so later calls take the branch above.
        if (mNotificationEnabled == enable) {
            return false;
        }

        // Clears any pending GATT commands before the notification writes are queued.
        resetState();

        int count = 0;

        mNotificationCount = 0;
        if (mBluetoothGatt == null) {
            return false;
        }

        for (final BluetoothGattCharacteristic c : mNotificationCharacteristics) {
            // Type 1 commands carry the enable flag; they are queued in list order, which
            // onServicesDiscovered sets as battery, card status, response.
            GattCommand cmd = new GattCommand((byte) 1, c, enable);
            mBtQueue.add(cmd);
            count++;
        }

        processQueue();

        // The loop queues every entry, so count equals the list size whenever this line is
        // reached.
        return count == mNotificationCharacteristics.size();
    }

    /**
     * Queues a read of the battery level characteristic; the value arrives through
     * handleCharacteristicValue and the OnBatteryStatusAvailableListener.
     */
    public boolean getBatteryStatus() {
        boolean result = true;

        if (mNotificationEnabled) {
            GattCommand cmd = new GattCommand((byte) 0,
                    mBatteryLevelCharacteristic);
            mBtQueue.add(cmd);
            processQueue();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Sends command 0x65 with no payload; the reader's answer arrives asynchronously through
     * processReceivedData.
     */
    @Override
    public boolean getCardStatus() {
        byte[] sendBuffer = null;
        final byte cmd = 0x65;
        boolean result = true;

        if (mNotificationEnabled) {
            sendBuffer = buildCommandFrame(cmd, null);

            // After authentication the plain frame is encrypted and becomes the payload of a 0x72
            // frame, so the frame on the wire is the ciphertext plus 4 bytes.
            if (mAuthenticated) {
                try {
                    sendBuffer = encrypt(mSessionKey, sendBuffer);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                sendBuffer = buildCommandFrame((byte) 0x72, sendBuffer);
            }

            sendCommand(sendBuffer);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Queues a read of the characteristic that matches the id. The manufacturer-name id 10793 is
     * allowed even while notifications are disabled, because startBonding relies on it.
     */
    @Override
    public boolean getDeviceInfo(final int id) {
        boolean result = true;
        BluetoothGattCharacteristic characteristic = null;

        if (mNotificationEnabled || (id == 10793)) {
            if (id == 10787) {
                characteristic = mSystemIdCharacteristic;
            } else if (id == 10788) {
                characteristic = mModelNumberCharacteristic;
            } else if (id == 10789) {
                characteristic = mSerialNumberCharacteristic;
            } else if (id == 10790) {
                characteristic = mFirmwareRevisionCharacteristic;
            } else if (id == 10791) {
                characteristic = mHardwareRevisionCharacteristic;
            } else if (id == 10793) {
                characteristic = mManufacturerNameCharacteristic;
            }

            // An unknown id, or a characteristic that was never found, returns false without
            // queuing. This class's onServicesDiscovered does not assign the system-id or
            // hardware-revision characteristics.
            if (characteristic == null) {
                return false;
            }

            GattCommand cmd = new GattCommand((byte) 0, characteristic);
            mBtQueue.add(cmd);
            processQueue();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Sends command 0x63 with no payload, using the same encryption and wrapping rules as the
     * other commands.
     */
    @Override
    public boolean powerOffCard() {
        byte[] sendBuffer = null;
        final byte cmd = 0x63;
        boolean result = true;

        if (mNotificationEnabled) {
            sendBuffer = buildCommandFrame(cmd, null);

            if (mAuthenticated) {
                try {
                    sendBuffer = encrypt(mSessionKey, sendBuffer);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                sendBuffer = buildCommandFrame((byte) 0x72, sendBuffer);
            }

            sendCommand(sendBuffer);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Sends command 0x62 with no payload, using the same encryption and wrapping rules as the
     * other commands.
     */
    @Override
    public boolean powerOnCard() {
        byte[] sendBuffer = null;
        final byte cmd = 0x62;
        boolean result = true;

        if (mNotificationEnabled) {
            sendBuffer = buildCommandFrame(cmd, null);

            if (mAuthenticated) {
                try {
                    sendBuffer = encrypt(mSessionKey, sendBuffer);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                sendBuffer = buildCommandFrame((byte) 0x72, sendBuffer);
            }

            sendCommand(sendBuffer);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The {@link OnBatteryStatusAvailableListener} callback will be invoked
     * when battery status is available. This is initiated by calling
     * {@link #getBatteryStatus()}.
     * 
     * @param listener
     *            the callback will be fired when the battery status is
     *            available.
     */
    public void setOnBatteryStatusAvailableListener(
            final OnBatteryStatusAvailableListener listener) {
        mOnBatteryStatusAvailableListener = listener;
    }

    /**
     * The {@link OnBatteryStatusChangeListener} callback will be invoked when
     * battery status is changed.
     * 
     * @param listener
     *            the callback will be fired when the battery status is changed.
     */
    public void setOnBatteryStatusChangeListener(
            final OnBatteryStatusChangeListener listener) {
        mOnBatteryStatusChangeListener = listener;
    }

    /**
     * Starts the procedure to bond with the device by reading the device info
     * with id 10793 through {@link BluetoothReader#getDeviceInfo(int)}. Does
     * nothing while a bonding procedure is already in progress or when GATT is
     * not available.
     */
    public void startBonding() {
        if (mBonding) {
            return;
        }

        if (mBluetoothGatt != null) {
            // Command methods return false until notifications are enabled again; getDeviceInfo
            // still accepts 10793.
            mNotificationEnabled = false;
            mBonding = true;
            // If the read cannot be queued, the flag is cleared so a later call can try again.
            if (!getDeviceInfo(10793)) {
                mBonding = false;
            }
        }
    }

    /**
     * The unknown-card check runs before argument validation, so while the card status is unknown
     * even a null APDU returns false instead of throwing. The APDU is sent in a 0x6F frame; a
     * 5-byte APDU gives a 9-byte frame with LEN 6.
     */
    @Override
    public boolean transmitApdu(final byte[] command) {
        if (mCardStatusUnknown) {
            return false;
        }

        if (command == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }

        if (command.length == 0) {
            throw new IllegalArgumentException(
                    "The APDU length is equal to zero.");
        }

        boolean result = true;
        byte[] sendBuffer = null;
        final byte cmd = 0x6F;

        if (mNotificationEnabled) {
            sendBuffer = buildCommandFrame(cmd, command);

            if (mAuthenticated) {
                try {
                    sendBuffer = encrypt(mSessionKey, sendBuffer);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                sendBuffer = buildCommandFrame((byte) 0x72, sendBuffer);
            }

            sendCommand(sendBuffer);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Works like transmitApdu, using command 0x6B and without the unknown-card check.
     */
    @Override
    public boolean transmitEscapeCommand(final byte[] command) {
        if (command == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }

        if (command.length == 0) {
            throw new IllegalArgumentException(
                    "The escape command length is equal to zero.");
        }

        boolean result = true;
        byte[] sendBuffer = null;
        final byte cmd = 0x6B;

        if (mNotificationEnabled) {
            sendBuffer = buildCommandFrame(cmd, command);

            if (mAuthenticated) {
                try {
                    sendBuffer = encrypt(mSessionKey, sendBuffer);
                } catch (GeneralSecurityException e) {
                    return false;
                }
                sendBuffer = buildCommandFrame((byte) 0x72, sendBuffer);
            }

            sendCommand(sendBuffer);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Called to reset reader's state.
     */
    @Override
    final void resetState() {
        // The busy flag is cleared under this object's lock. Authentication state, the session key
        // and the fragment counters are left untouched here.
        synchronized (this) {
            mReaderBusy = false;
        }
        if (mBtQueue != null) {
            mBtQueue.clear();
        }

        mBonding = false;
        mCardStatusUnknown = false;
    }

    /**
     * Called to get device info id from Bluetooth UUID.
     */
    @Override
    final int getDeviceInfoId(final UUID uuid) {
        // Only the four device-information characteristics get ids; any other UUID returns 0,
        // which callers treat as "no device info".
        int deviceInfoId = 0;

        if (uuid.compareTo(MODEL_NUMBER_UUID) == 0) {
            deviceInfoId = 10788;
        } else if (uuid.compareTo(SERIAL_NUMBER_UUID) == 0) {
            deviceInfoId = 10789;
        } else if (uuid.compareTo(FIRMWARE_REVISION_UUID) == 0) {
            deviceInfoId = 10790;
        } else if (uuid.compareTo(MANUFACTURER_NAME_UUID) == 0) {
            deviceInfoId = 10793;
        }

        return deviceInfoId;
    }

    /**
     * Called when escape response is received.
     */
    @Override
    final boolean notifyEscapeResponse(final byte[] value, final int error) {
        // Returns true only when a listener was present to receive the response.
        boolean notified = false;
        if (mOnEscapeResponseAvailableListener != null) {
            mOnEscapeResponseAvailableListener.onEscapeResponseAvailable(Acr3901us1Reader.this, value, error);
            notified = true;
        }

        return notified;
    }

    /**
     * Looks the services up through mBluetoothGatt; the list parameter is only checked for null. A
     * missing service leaves its characteristic fields as they were.
     */
    @Override
    final void onServicesDiscovered(final List<BluetoothGattService> services) {
        BluetoothGattService s = null;

        if (services == null || mBluetoothGatt == null) {
            return;
        }

        // ACR3901U-S1 Reader
        s = mBluetoothGatt.getService(READER_SERVICE_UUID);
        if (s != null) {
            mCommandCharacteristic = s.getCharacteristic(COMMAND_UUID);
            mCardStatusCharacteristic = s.getCharacteristic(CARD_STATUS_UUID);
            mResponseCharacteristic = s.getCharacteristic(RESPONSE_UUID);
            mCardStatusUuid = CARD_STATUS_UUID;
        }

        // Battery Service
        s = mBluetoothGatt.getService(BATTERY_SERVICE_UUID);
        if (s != null) {
            mBatteryLevelCharacteristic = s.getCharacteristic(BATTERY_LEVEL_UUID);
            mBatteryLevelUuid = BATTERY_LEVEL_UUID;
        }

        // Device Information Service
        s = mBluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);
        if (s != null) {
            mModelNumberCharacteristic = s.getCharacteristic(MODEL_NUMBER_UUID);
            mSerialNumberCharacteristic = s.getCharacteristic(SERIAL_NUMBER_UUID);
            mFirmwareRevisionCharacteristic = s.getCharacteristic(FIRMWARE_REVISION_UUID);
            mManufacturerNameCharacteristic = s.getCharacteristic(MANUFACTURER_NAME_UUID);
        }

        // The notification list is filled only while it is empty, in the order battery, card
        // status, response, and characteristics that were not found are skipped.
        if (mNotificationCharacteristics != null) {
            if (mNotificationCharacteristics.size() == 0) {
                if (mBatteryLevelCharacteristic != null)
                    mNotificationCharacteristics.add(mBatteryLevelCharacteristic);
                if (mCardStatusCharacteristic != null)
                    mNotificationCharacteristics.add(mCardStatusCharacteristic);
                if (mResponseCharacteristic != null)
                    mNotificationCharacteristics.add(mResponseCharacteristic);
            }
        }
    }

    /**
     * Builds the frame [cmd][LEN low][LEN high][payload][checksum]. For example, a 5-byte payload
     * gives a 9-byte frame with LEN 6, and an empty or null payload gives 4 bytes with LEN 1.
     */
    private byte[] buildCommandFrame(final byte cmd, final byte[] data) {
        byte frameBuffer[] = null;
        int len = 0;
        int index = 0;

        // Payload (may be APDU)
        if ((data != null) && (data.length > 0)) {
            len = 1 + data.length;
            index = 4 + data.length;
        } else {
            len = 1;
            index = 4;
        }

        frameBuffer = new byte[index];

        frameBuffer[0] = (byte) cmd;
        // LEN is stored little-endian and counts the payload plus the checksum byte, so the total
        // frame length is LEN + 3.
        frameBuffer[1] = (byte) len;
        frameBuffer[2] = (byte) (len >> 8);

        if ((data != null) && (data.length > 0)) {
            System.arraycopy(data, 0, frameBuffer, 3, data.length);
        }

        index = frameBuffer.length - 1;
        // The checksum covers every byte before it and is stored in the last position.
        frameBuffer[index] = calculateChecksum(frameBuffer, 0, index);

        return frameBuffer;
    }

    /**
     * A frame needs at least the 3 header bytes and a checksum, and its last byte must equal the
     * checksum of all the bytes before it.
     */
    private boolean isValidFrame(final byte frame[]) {
        if ((frame == null) || (frame.length < 4)) {
            return false;
        }

        if (calculateChecksum(frame, 0, frame.length - 1) != frame[frame.length - 1]) {
            return false;
        }

        return true;
    }

    /**
     * Collects notification fragments into mResponseBuffer and returns true only when a whole
     * frame has been buffered. Every fragment except the last must be exactly 20 bytes, and the
     * last must match the size computed from the first fragment's LEN.
     */
    private boolean accumulateFragment(final byte[] data) {
        // A first fragment of 2 bytes or fewer is ignored, and the counter stays at 0.
        if (mFragmentCount == 0) {
            // First fragment
            if (data.length > 2) // CMD, LEN
            {
                // Total frame length: header plus the length field value
                int length = data[1] & 0xFF;
                // For LEN 30 the frame is 33 bytes, so the last fragment is 13 bytes and 2
                // fragments are expected; the counter is then decremented to 1 for the fragment
                // still to come.
                length |= ((data[2] & 0xFF) << 8);
                length += 3; // CMD, LEN

                mLastFragmentLength = length % 20;

                // Packet is multiple of 20, just use 20 so that last
                // fragment handling below will work.
                if (mLastFragmentLength == 0) {
                    mLastFragmentLength = 20;
                }

                mFragmentCount = length / 20;
                if (mLastFragmentLength != 20) {
                    // last fragment
                    mFragmentCount++;
                }

                // Starting a new frame discards whatever was left over from an incomplete one.
                mResponseBuffer.reset();
                try {
                    mResponseBuffer.write(data);
                } catch (IOException e) {
                }

                // For example, LEN 17 gives a 20-byte frame in one fragment, which is complete at
                // once.
                if (mFragmentCount == 1) {
                    // The whole frame fits in a single fragment.
                    mFragmentCount = 0;
                    return true;
                } else if (mFragmentCount > 1) {
                    mFragmentCount--;
                }
            }
        } else if (mFragmentCount == 1) {
            // Last fragment
            mFragmentCount = 0;

            // The counter is already reset, so a last fragment of the wrong size drops the frame
            // and the next notification starts a new one.
            if (data.length == mLastFragmentLength) {
                try {
                    mResponseBuffer.write(data);
                } catch (IOException e) {
                }
                return true;
            }
        } else if (mFragmentCount > 1) {
            // Intermediate fragment. Check data length.
            if (data.length == 20) {
                // An intermediate fragment that is not exactly 20 bytes abandons the frame in the
                // else branch below.
                mFragmentCount--;
                try {
                    mResponseBuffer.write(data);
                } catch (IOException e) {
                }
            } else {
                // Not full 20 bytes fragment
                mFragmentCount = 0;
            }
        }

        return false;
    }

    /**
     * Runs the authentication state machine on a complete frame. A 0x20 reply yields the card
     * random, and a 0x71 frame built from a fresh reader random is sent back. A 0x21 reply must
     * decrypt to that reader random before the session key is set. Any failure resets the state
     * and reports 8.
     */
    private void handleAuthResponse(final byte[] response) {
        byte[] sendBuffer;
        final byte cmd = 0x71;
        boolean result = false;
        byte[] temp;
        byte[] decrypted;
        SecureRandom generator;

        sendBuffer = new byte[32];
        temp = new byte[32];
        decrypted = new byte[16];
        generator = new SecureRandom();

        switch (mAuthState) {
        case INITIAL:
            // Do not handle anything.
            break;

        case WAITING_AUTH_RESPONSE1:
            // Wait for authentication response 1.
            if (isValidFrame(response) && (response.length >= 20)
                    && (response[0] == (byte) 0x20)) {
                try {
                    // The 16 bytes after the 3-byte header are decrypted with the master key into
                    // the card random.
                    decrypt(mMasterKey, response, 3, 16, mCardRandom, 0);
                } catch (GeneralSecurityException e) {
                    mAuthState = AuthState.INITIAL;
                    if (mOnAuthenticationCompleteListener != null) {
                        mOnAuthenticationCompleteListener.onAuthenticationComplete(Acr3901us1Reader.this, 8);
                    }
                    break;
                }

                // A new reader random is drawn for each attempt and kept for the check in the
                // second step.
                generator.nextBytes(mReaderRandom);
                System.arraycopy(mReaderRandom, 0, sendBuffer, 0, mReaderRandom.length);
                System.arraycopy(mCardRandom, 0, sendBuffer, mReaderRandom.length, mCardRandom.length);

                try {
                    // The 32-byte block of reader random followed by card random is passed through
                    // decrypt with the master key, and the result becomes the 0x71 payload, giving
                    // a 36-byte frame with LEN 33.
                    decrypt(mMasterKey, sendBuffer, 0, 32, temp, 0);
                } catch (GeneralSecurityException e) {
                    mAuthState = AuthState.INITIAL;
                    if (mOnAuthenticationCompleteListener != null) {
                        mOnAuthenticationCompleteListener.onAuthenticationComplete(Acr3901us1Reader.this, 8);
                    }
                    break;
                }

                // The state changes before sending so that the reply is handled as the second
                // step.
                mAuthState = AuthState.WAITING_AUTH_RESPONSE2;
                sendCommand(buildCommandFrame(cmd, temp));
            } else {
                // A frame that is invalid, too short or not 0x20 aborts the exchange.
                mAuthState = AuthState.INITIAL;
                if (mOnAuthenticationCompleteListener != null) {
                    mOnAuthenticationCompleteListener.onAuthenticationComplete(Acr3901us1Reader.this, 8);
                }
            }
            break;

        case WAITING_AUTH_RESPONSE2:
            // Wait for authentication response 2.
            if (isValidFrame(response) && (response.length >= 20)
                    && (response[0] == (byte) 0x21)) {
                try {
                    // The reply must decrypt to exactly the reader random sent in the second step;
                    // only then is the session key built and mAuthenticated set.
                    decrypt(mMasterKey, response, 3, 16, decrypted, 0);

                    // Check reader random and set the result.
                    if (Arrays.equals(decrypted, mReaderRandom)) {
                        // Create the session key.
                        System.arraycopy(mCardRandom, 0, mSessionKey, 0, 8);
                        System.arraycopy(mReaderRandom, 0, mSessionKey, 8, 8);
                        mAuthenticated = true;
                        result = true;
                    }
                } catch (GeneralSecurityException e) {
                    result = false;
                }
            } else {
                result = false;
            }

            // Whatever the outcome, the state returns to INITIAL; a failure here does not clear an
            // earlier successful authentication.
            mAuthState = AuthState.INITIAL;
            if (mOnAuthenticationCompleteListener != null) {
                mOnAuthenticationCompleteListener.onAuthenticationComplete(Acr3901us1Reader.this,
                        result ? 0 : 8);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Decrypts everything between the 3-byte header and the checksum with the session key, then
     * trims the result to the inner frame's LEN + 3. For example, a 20-byte secure frame holds 16
     * ciphertext bytes, and an inner frame with LEN 1 is cut down to 4 bytes.
     */
    private byte[] decryptPayload(byte[] response) {
        byte[] out;
        int index = response.length;

        int length = (index - 3 - 1);
        out = new byte[length];

        try {
            decrypt(mSessionKey, response, 3, length, out, 0);
        } catch (GeneralSecurityException e) {
            return null;
        }

        length = out[1] & 0xFF;
        length |= ((out[2] & 0xFF) << 8);
        length += 3; // CMD, LEN

        // If LEN claims more bytes than were decrypted, the untrimmed buffer is returned.
        if (length < out.length) {
            // based as the LEN value without padding
            index = length;
            byte tmpFrame[] = new byte[index];
            System.arraycopy(out, 0, tmpFrame, 0, index);
            out = tmpFrame;
        }

        return out;
    }

    /**
     * batteryStatus is the unsigned first byte of the battery level value (0 to 255), and status
     * is the read status passed to handleCharacteristicValue.
     */
    public interface OnBatteryStatusAvailableListener {
        void onBatteryStatusAvailable(BluetoothReader bluetoothReader, int batteryStatus, int status);
    }

    /**
     * batteryStatus is passed on exactly as handleBatteryStatusChange receives it.
     */
    public interface OnBatteryStatusChangeListener {
        void onBatteryStatusChange(BluetoothReader bluetoothReader, int batteryStatus);
    }
}
