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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reader class for the ACR1255U-J1 Bluetooth card reader.
 *
 * <p>
 * Card operations, authentication and escape commands are only accepted after the notification
 * has been enabled with {@link #enableNotification(boolean)}.
 *
 * <p>
 * When an operation completes, the {@code BluetoothReader} communicates with the application using
 * a callback interface. Please refer to the interfaces under
 * {@link com.obvario.bluetooth.BluetoothReader} and this class.
 *
 * @see com.obvario.bluetooth.BluetoothReader
 */
public class Acr1255uj1Reader extends BluetoothReader {

    // -------------------------------------------------------------------------
    // Property Definition Section
    // -------------------------------------------------------------------------

    // Bluetooth GATT services and characteristics for the ACR1255U-J1 device.
    private static UUID deviceInfoService =
        UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static UUID systemIdChar =
        UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    private static UUID modelNumberChar =
        UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    private static UUID firmwareRevisionChar =
        UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    private static UUID hardwareRevisionChar =
        UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private static UUID manufacturerNameChar =
        UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

    private static UUID batteryService =
        UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    private static UUID batteryLevelChar =
        UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    private static UUID vendorService =
        UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static UUID vendorNotifyChar =
        UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static UUID vendorWriteChar =
        UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    // Bluetooth GATT service UUIDs for the ACR1255U-J1 device.
    private static final UUID[][] serviceUuidGroups = new UUID[][] {
        {deviceInfoService, systemIdChar, modelNumberChar,
            firmwareRevisionChar, hardwareRevisionChar, manufacturerNameChar},
        {batteryService, batteryLevelChar},
        {vendorService, vendorWriteChar, vendorNotifyChar}
    };

    // Sequence number for the CCID command.
    private byte sequence;

    // Buffer for reassembling the response frame.
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    // Fragmented frame response data.
    private int fragmentsRemaining;
    private int lastFragmentLength;

    // Authentication fixed values.
    private static final byte[] authRequestCommand =
        {(byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x45, (byte) 0x00};
    private static final byte[] authResponsePrefix =
        {(byte) 0xE1, (byte) 0x00, (byte) 0x00, (byte) 0x45, (byte) 0x00};
    private static final byte[] authChallengePrefix =
        {(byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x46, (byte) 0x00};
    private static final byte[] authFinishCommand =
        {(byte) 0xE1, (byte) 0x00, (byte) 0x00, (byte) 0x46};

    // Battery level callback interface.
    private OnBatteryLevelAvailableListener batteryLevelAvailableListener;
    private OnBatteryLevelChangeListener batteryLevelChangeListener;

    // Battery level callback interface.
    public interface OnBatteryLevelAvailableListener {
        /**
         * Called when the battery level of the reader is available.
         * <p>
         * This is an asynchronous callback function according to the
         * {@link Acr1255uj1Reader#getBatteryLevel()} method.
         *
         * @param reader the device which issued this callback.
         * @param batteryLevel the battery level.
         * @param errorCode the GATT status of the reading.
         */
        public void onBatteryLevelAvailable(
                BluetoothReader reader, int batteryLevel, int errorCode);
    }

    /**
     * Battery level change callback interface.
     */
    public interface OnBatteryLevelChangeListener {
        /**
         * Called when the battery level of the reader has changed.
         * <p>
         * This is an asynchronous callback function according to the
         * {@link Acr1255uj1Reader#enableNotification(boolean)} method.
         *
         * @param reader the device which issued this callback.
         * @param batteryLevel the battery level.
         */
        public void onBatteryLevelChange(BluetoothReader reader, int batteryLevel);
    }

    // -------------------------------------------------------------------------
    // Interface Definition Section
    // -------------------------------------------------------------------------

    /**
     * Construct a {@code Acr1255uj1Reader} object.
     */
    public Acr1255uj1Reader() {
        super();
        supportedServiceUuidGroups = serviceUuidGroups;
        notifyCharacteristicUuid = batteryLevelChar;
        writeCharacteristicUuid = vendorWriteChar;
        reset();
    }

    /**
     * Construct a {@code Acr1255uj1Reader} object, the {@code gatt} object and discovered
     * {@code gattServices} will be used.
     *
     * @param gatt the Bluetooth device's {@code BluetoothGatt} object.
     * @param gattServices the list of Bluetooth services of the {@code gatt} object.
     */
    Acr1255uj1Reader(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        super(gatt, gattServices);
        supportedServiceUuidGroups = serviceUuidGroups;
        notifyCharacteristicUuid = batteryLevelChar;
        writeCharacteristicUuid = vendorWriteChar;
        reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void handleCharacteristicValue(
            BluetoothGattCharacteristic characteristic, int gattStatus) {

        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (uuid == null || value == null || value.length <= 0) {
            return;
        }

        // Handle battery level service.
        if (uuid.compareTo(batteryLevelChar) == 0) {
            if (batteryLevelAvailableListener != null) {
                int batteryLevel = (int) (value[0] & 0xFF);

                batteryLevelAvailableListener.onBatteryLevelAvailable(
                        mReader, batteryLevel, gattStatus);
            }

        } else if (uuid.compareTo(systemIdChar) == 0) {
            if (deviceInfoListener != null) {
                deviceInfoListener.onDeviceInfoAvailable(
                        mReader, 10787, value, gattStatus);
            }

        } else {
            // Handle device's information services.
            String strValue = "";
            try {
                strValue = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            if (toDeviceInfoId(uuid) != 0) {
                if (deviceInfoListener != null) {
                    deviceInfoListener.onDeviceInfoAvailable(
                            mReader, toDeviceInfoId(uuid), strValue, gattStatus);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void onDataReceived(byte[] data) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void handleNotificationsEnabled() {

        // Enabling notification is completed.
        if (mNotificationEnabled || mBtQueue.size() == 0) {
            if (enableNotificationCompleteListener != null) {
                enableNotificationCompleteListener.onEnableNotificationComplete(
                        mReader, BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final boolean onCommandResponse(byte[] response) {
        boolean error = true;

        if (response == null || response.length == 0) {
            return false;
        }

        error = processResponse(response);

        return error;
    }

    /**
     * Method to reassemble and process the CCID responses from its commands.
     *
     * @param response the response of the command.
     * @return false if the response frame is not complete yet; otherwise true.
     */
    private boolean processResponse(byte[] response) {
        boolean error = true;
        boolean success = false;
        byte[] ccidResponse = null;
        byte[] responseData = null;
        int errorCode = 0;
        int length = 0;

        success = reassembleFragment(response);
        if (!success) {
            return false;
        }

        byte[] assembledResponse = responseBuffer.toByteArray();

        // Process response if the data length is more than 5 bytes.
        if (assembledResponse != null
                && assembledResponse.length > 5) {
            // Check if the buffer's XOR matches the checksum byte.
            byte xor = computeChecksum(assembledResponse, 1, assembledResponse.length - 3);
            if (xor == assembledResponse[assembledResponse.length - 2]) {
                error = false;
            }
        }

        if (error) {
            return true;
        }

        if (mAuthenticated) {
            // Get raw data for decrypt.
            byte[] raw = new byte[responseBuffer.size() - 5];
            System.arraycopy(assembledResponse, 3, raw, 0, raw.length);

            try {
                ccidResponse = aesDecrypt(mSessionKey, raw);

            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return true;
            }

        } else {
            ccidResponse = new byte[responseBuffer.size() - 5];

            // Get the CCID response data.
            System.arraycopy(assembledResponse, 3, ccidResponse, 0, ccidResponse.length);
        }

        // Return invalid response at this time.
        if (ccidResponse == null || ccidResponse.length < 7) {
            return true;
        }

        // Get the data length.
        length = ((ccidResponse[1] & 0xFF) << 8) + (ccidResponse[2] & 0xFF);

        // Map the slot status to the card status.
        int eventStatus = 0;
        if (ccidResponse[0] == (byte) 0x81) {
            if (ccidResponse[5] == 0x00) {
                eventStatus = 3;
            } else if (ccidResponse[5] == 0x01) {
                eventStatus = 2;
            } else if (ccidResponse[5] == 0x02) {
                eventStatus = 1;
            }

        } else if (ccidResponse[0] == 0x50) {
            if (ccidResponse[5] == 0x02) {
                eventStatus = 1;
            } else if (ccidResponse[5] == 0x03) {
                eventStatus = 2;
            }
        }

        // Card status change event.
        if (ccidResponse[0] == 0x50) {
            // Notify the card status change.
            if (cardStatusChangeListener != null) {
                cardStatusChangeListener.onCardStatusChange(mReader, eventStatus);
            }

        } else {
            boolean match = false;

            // Verify if data frame is correct.
            if (ccidResponse != null && ccidResponse.length >= 0) {
                byte calChecksum = 0;
                int dataLength = ((ccidResponse[2] & 0xFF) << 0)
                        + ((ccidResponse[1] & 0xFF) << 8);

                byte hdrChecksum = (byte) ccidResponse[6];
                byte bdyChecksum = 0;
                byte checksum = 0;

                bdyChecksum = computeChecksum(ccidResponse, 0, 6);
                checksum = computeChecksum(ccidResponse, 7, dataLength);
                calChecksum = (byte) (bdyChecksum ^ checksum);

                if (calChecksum == hdrChecksum) {
                    match = true;
                }
            }

            if (match) {
                // Match the sequence number with the queued command.
                match = matchesQueuedCommand(ccidResponse);
            }

            if (match) {
                // Get the response data.
                if (length > 0
                        && ccidResponse != null
                        && ccidResponse.length >= 7 + length) {
                    responseData = new byte[length];
                    System.arraycopy(ccidResponse, 7, responseData, 0, length);
                }

                // Get the error code.
                if (ccidResponse[0] == 0x51) {
                    switch (ccidResponse[5]) {
                        case 0x01:
                            errorCode = 1;
                            break;

                        case 0x02:
                            errorCode = 1002;
                            break;

                        case 0x03:
                            errorCode = 3;
                            break;

                        case 0x04:
                            errorCode = 6;
                            break;

                        case 0x05:
                            errorCode = 1005;
                            break;

                        case 0x06:
                            errorCode = 1006;
                            break;

                        default:
                            errorCode = ccidResponse[5];
                            break;
                    }
                }

                CcidCommand commandData = mCcidQueue.peek();
                if (commandData == null) {
                    return true;
                }

                byte commandCode = commandData.getMessageType();
                if (commandCode == 0x62) {
                    // Notify that the power-on is completed.
                    if (atrListener != null) {
                        atrListener.onAtrAvailable(this, responseData, errorCode);
                    }
                    return true;

                } else if (commandCode == 0x63) {
                    // Notify that the power-off is completed.
                    if (powerOffListener != null) {
                        powerOffListener.onCardPowerOffComplete(this, errorCode);
                    }
                    return true;

                } else if (commandCode == 0x65) {
                    // Notify the card status.
                    if (cardStatusAvailableListener != null) {
                        cardStatusAvailableListener.onCardStatusAvailable(
                                mReader, eventStatus, errorCode);
                    }
                    return true;

                } else if (commandCode == 0x6B) {
                    handleAuthOrEscapeResponse(responseData, errorCode);
                    return true;

                } else if (commandCode == 0x6F) {
                    // Notify the response data of the message.
                    if (responseApduAvailableListener != null) {
                        responseApduAvailableListener.onResponseApduAvailable(
                                this, responseData, errorCode);
                    }
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void notifyBatteryLevel(int value) {
        if (batteryLevelChangeListener != null) {
            batteryLevelChangeListener.onBatteryLevelChange(mReader, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authenticate(byte[] masterKey) {
        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException(
                    "The master key length is not equal to 16.");
        }

        synchronized (this) {
            if (mAuthState != 0) {
                return false;
            }
        }

        System.arraycopy(masterKey, 0, mMasterKey, 0, 16);
        return startAuthentication();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean enableNotification(boolean enable) {
        if (mNotificationRequested) {
            return true;
        } else {
            mNotificationRequested = true;
        }

        if (mNotificationEnabled == enable) {
            return false;
        }

        reset();

        mNotificationCount = 0;

        if (mGatt == null) {
            return false;
        }

        // Enable/Disable notification of slot items.
        int count = 0;
        for (BluetoothGattCharacteristic characteristic : mNotifyCharacteristics) {
            BtCommand btCommand =
                new BtCommand((byte) 0x01, characteristic, enable);
            mBtQueue.add(btCommand);
            count++;
        }

        // Start the notification process.
        processBtQueue();

        return count == mNotifyCharacteristics.size();
    }

    /**
     * Get the battery level of the reader.
     * <p>
     * This is an asynchronous method call, the {@code
     * OnBatteryLevelAvailableListener.onBatteryLevelAvailable()} callback method
     * is called when the battery level is available.
     *
     * @return true if the battery level is requested successfully; otherwise false.
     */
    public boolean getBatteryLevel() {
        if (!mNotificationEnabled) {
            return false;
        }

        BtCommand btCommand;

        btCommand = new BtCommand((byte) 0x00, mBatteryLevelCharacteristic);
        mBtQueue.add(btCommand);

        // Start the request process.
        processBtQueue();

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getCardStatus() {
        if (!mNotificationEnabled) {
            return false;
        }

        // Send a get slot status command.
        sequence++;
        CcidCommand ccidCommand =
            new CcidCommand(
                (byte) 0x65,
                (byte) 0x81,
                sequence);
        mCcidQueue.add(ccidCommand);

        byte[] commandBuffer =
            buildCcidCommand(
                (byte) 0x65,
                (byte) 0x00,
                sequence,
                (byte) 0x00,
                null);

        return queueFrame(commandBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getDeviceInfo(int infoId) {
        if (!mNotificationEnabled && infoId != 10793) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = null;

        if (infoId == 10787) {
            characteristic = mSystemIdCharacteristic;
        } else if (infoId == 10788) {
            characteristic = mModelNumberCharacteristic;
        } else if (infoId == 10789) {
            characteristic = mSerialNumberCharacteristic;
        } else if (infoId == 10790) {
            characteristic = mFirmwareRevisionCharacteristic;
        } else if (infoId == 10791) {
            characteristic = mHardwareRevisionCharacteristic;
        } else if (infoId == 10793) {
            characteristic = mManufacturerNameCharacteristic;
        }

        if (characteristic == null) {
            return false;
        }

        BtCommand btCommand;

        btCommand = new BtCommand((byte) 0x00, characteristic);
        mBtQueue.add(btCommand);

        // Start the request process.
        processBtQueue();

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean powerOffCard() {
        if (!mNotificationEnabled) {
            return false;
        }

        // Send a power-off card command.
        sequence++;
        CcidCommand ccidCommand =
            new CcidCommand(
                (byte) 0x63, (byte) 0x81, sequence);
        mCcidQueue.add(ccidCommand);

        byte[] commandBuffer =
            buildCcidCommand(
                (byte) 0x63,
                (byte) 0x00,
                sequence,
                (byte) 0x00,
                null);

        return queueFrame(commandBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean powerOnCard() {
        if (!mNotificationEnabled) {
            return false;
        }

        // Send a power-on card command.
        sequence++;
        CcidCommand ccidCommand =
            new CcidCommand(
                (byte) 0x62, (byte) 0x80, sequence);
        mCcidQueue.add(ccidCommand);

        byte[] commandBuffer =
            buildCcidCommand(
                (byte) 0x62,
                (byte) 0x00,
                sequence,
                (byte) 0x00,
                null);

        return queueFrame(commandBuffer);
    }

    /**
     * Set the battery level listener.
     * <p>
     * This listener will handle the callback of the battery level update.
     *
     * @param listener the listener
     */
    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        batteryLevelAvailableListener = listener;
    }

    /**
     * Set the battery level change listener.
     * <p>
     * This listener will handle the callback of the battery level change notification.
     *
     * @param listener the listener
     */
    public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
        batteryLevelChangeListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transmitApdu(byte[] apduCommand) {
        if (apduCommand == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }

        if (apduCommand.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }

        if (!mNotificationEnabled) {
            return false;
        }

        // Build the IFD command.
        sequence++;
        CcidCommand ccidCommand =
            new CcidCommand(
                (byte) 0x6F, (byte) 0x80, sequence);
        mCcidQueue.add(ccidCommand);

        byte[] commandBuffer =
            buildCcidCommand(
                (byte) 0x6F,
                (byte) 0x00,
                sequence,
                (byte) 0x00,
                apduCommand);

        return queueFrame(commandBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transmitEscapeCommand(byte[] command) {
        if (command == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }

        if (command.length == 0) {
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        }

        if (!mNotificationEnabled) {
            return false;
        }

        // Build the IFD command.
        sequence++;
        CcidCommand ccidCommand =
            new CcidCommand(
                (byte) 0x6B, (byte) 0x83, sequence);
        mCcidQueue.add(ccidCommand);

        byte[] commandBuffer =
            buildCcidCommand(
                (byte) 0x6B,
                (byte) 0x00,
                sequence,
                (byte) 0x00,
                command);

        return queueFrame(commandBuffer);
    }


    // -------------------------------------------------------------------------
    // Internal Definition Section
    // -------------------------------------------------------------------------

    @Override
    final void reset() {
        synchronized (this) {
            mReaderBusy = false;
        }

        // Clean up the message queues.
        if (mCcidQueue != null) {
            mCcidQueue.clear();
        }

        if (mBtQueue != null) {
            mBtQueue.clear();
        }

        sequence = -1;
    }

    @Override
    final int toDeviceInfoId(UUID uuid) {
        int infoId = 0;

        if (uuid.compareTo(systemIdChar) == 0) {
            infoId = 10787;

        } else if (uuid.compareTo(modelNumberChar) == 0) {
            infoId = 10788;

        } else if (uuid.compareTo(firmwareRevisionChar) == 0) {
            infoId = 10790;

        } else if (uuid.compareTo(hardwareRevisionChar) == 0) {
            infoId = 10791;

        } else if (uuid.compareTo(manufacturerNameChar) == 0) {
            infoId = 10793;

        }

        return infoId;
    }

    @Override
    final boolean handleAuthOrEscapeResponse(byte[] ccidResponse, int errorCode) {
        byte[] rndA = new byte[16];

        if (!mAuthenticated) {
            if (ccidResponse == null || ccidResponse.length < 3) {
                synchronized (this) {
                    mAuthState = 0;
                }

                if (authenticationCompleteListener != null) {
                    authenticationCompleteListener.onAuthenticationComplete(this, 8);
                }

                return false;
            }

            if (ccidResponse[0] == (byte) 0xE1) {
                if (ccidResponse[3] == 0x45) {
                    synchronized (this) {
                        if (mAuthState != 1) {
                            return false;
                        }
                    }

                    if (ccidResponse == null
                            || ccidResponse.length < authResponsePrefix.length + 16) {
                        mAuthenticated = false;

                        synchronized (this) {
                            mAuthState = 0;
                        }

                        if (authenticationCompleteListener == null) {
                            return false;
                        }

                        authenticationCompleteListener.onAuthenticationComplete(this, 8);

                        return false;
                    }

                    System.arraycopy(ccidResponse, 5, rndA, 0, 16);

                    // Decrypt the challenge data.
                    try {
                        mRndA = aesDecrypt(mMasterKey, rndA);

                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();

                        mAuthenticated = false;

                        synchronized (this) {
                            mAuthState = 0;
                        }

                        if (authenticationCompleteListener == null) {
                            return false;
                        }

                        authenticationCompleteListener.onAuthenticationComplete(this, 8);

                        return false;
                    }

                    sendAuthChallenge();

                    return false;

                } else if (ccidResponse[3] == 0x46) {
                    synchronized (this) {
                        if (mAuthState != 2) {
                            return false;
                        }
                    }

                    if (ccidResponse == null
                            || ccidResponse.length < authFinishCommand.length + 16) {
                        mAuthenticated = false;

                        synchronized (this) {
                            mAuthState = 0;
                        }

                        if (authenticationCompleteListener == null) {
                            return false;
                        }

                        authenticationCompleteListener.onAuthenticationComplete(this, 8);

                        return false;
                    }

                    // Verify the response data.
                    System.arraycopy(ccidResponse, 5, rndA, 0, 16);

                    byte[] rndB = null;
                    try {
                        rndB = aesDecrypt(mMasterKey, rndA);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();

                        mAuthenticated = false;
                        synchronized (this) {
                            mAuthState = 0;
                        }

                        if (authenticationCompleteListener == null) {
                            return false;
                        }

                        authenticationCompleteListener.onAuthenticationComplete(this, 8);

                        return false;
                    }

                    // Authenticated if the decrypted data equals the random number B.
                    mAuthenticated = Arrays.equals(mRndB, rndB);

                    if (!mAuthenticated) {
                        // Change back to the initial state.
                        synchronized (this) {
                            mAuthState = 0;
                        }

                    } else {
                        // The session key is the first 8 bytes of each random number.
                        System.arraycopy(mRndA, 0, mSessionKey, 0, 8);
                        System.arraycopy(mRndB, 0, mSessionKey, 8, 8);
                    }

                    if (authenticationCompleteListener == null) {
                        return false;
                    }

                    authenticationCompleteListener.onAuthenticationComplete(
                            this, mAuthenticated ? 0 : 8);

                    return false;
                }
            }
        }

        if (escapeResponseListener != null) {
            escapeResponseListener.onEscapeResponseAvailable(this, ccidResponse, errorCode);
            return true;
        }

        return false;
    }

    @Override
    final void findCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null || mGatt == null) {
            return;
        }

        BluetoothGattService gattService = null;

        // Get the ACR1255U-J1 vendor service and characteristics.
        gattService = mGatt.getService(vendorService);
        if (gattService != null) {
            mVendorNotifyCharacteristic = gattService.getCharacteristic(vendorNotifyChar);
            mVendorWriteCharacteristic = gattService.getCharacteristic(vendorWriteChar);

            writeCharacteristicUuid = vendorWriteChar;
        }

        // Get the ACR1255U-J1 battery level service and characteristics.
        gattService = mGatt.getService(batteryService);
        if (gattService != null) {
            mBatteryLevelCharacteristic = gattService.getCharacteristic(batteryLevelChar);

            notifyCharacteristicUuid = batteryLevelChar;
        }

        // Get the ACR1255U-J1 device information service and characteristics.
        gattService = mGatt.getService(deviceInfoService);
        if (gattService != null) {
            mSystemIdCharacteristic = gattService.getCharacteristic(systemIdChar);
            mModelNumberCharacteristic = gattService.getCharacteristic(modelNumberChar);
            mFirmwareRevisionCharacteristic = gattService.getCharacteristic(firmwareRevisionChar);
            mHardwareRevisionCharacteristic = gattService.getCharacteristic(hardwareRevisionChar);
            mManufacturerNameCharacteristic = gattService.getCharacteristic(manufacturerNameChar);
        }

        if (mNotifyCharacteristics != null && mNotifyCharacteristics.size() == 0) {
            // Add the ACR1255U-J1 specific characteristics to notification list.
            if (mBatteryLevelCharacteristic != null) {
                mNotifyCharacteristics.add(mBatteryLevelCharacteristic);
            }

            if (mVendorNotifyCharacteristic != null) {
                mNotifyCharacteristics.add(mVendorNotifyCharacteristic);
            }
        }
    }

    /**
     * Build a CCID message according to the specified message type and data.
     *
     * @param bMessageType message type of the message.
     * @param bReserved reserved field (always sent as zero).
     * @param bSeq sequence number of the message.
     * @param bSpecific message specific data (always sent as zero).
     * @param data the data to be put in the data field of the message.
     * @return the CCID message built.
     */
    private byte[] buildCcidCommand(
            byte bMessageType, byte bReserved, byte bSeq, byte bSpecific, byte[] data) {
        int dataLength = 0;
        int bufferLength = 0;

        if (data != null) {
            dataLength = data.length;
        }

        bufferLength = 7 + dataLength;

        byte[] buffer = new byte[bufferLength];

        buffer[0] = bMessageType;
        buffer[1] = (byte) (dataLength >> 8);
        buffer[2] = (byte) (dataLength);
        buffer[3] = 0x00;
        buffer[4] = bSeq;
        buffer[5] = 0x00;

        byte ccidChecksum = 0;
        byte headChecksum = 0;

        headChecksum = computeChecksum(buffer, 0, 6);
        ccidChecksum = computeChecksum(data, 0, dataLength);
        ccidChecksum = (byte) (headChecksum ^ ccidChecksum);

        // Set the checksum.
        buffer[6] = ccidChecksum;

        if (dataLength > 0) {
            // Append the data to the buffer.
            System.arraycopy(data, 0, buffer, 7, dataLength);
        }

        return buffer;
    }

    /**
     * Build a frame according to the specified command data.
     *
     * @param command the command data to be put in the data field of the frame.
     * @param secured indicates if it is a secured command.
     * @return the frame buffer built. null if input data is invalid.
     */
    private byte[] buildFrame(byte[] command, boolean secured) {
        if (command == null || command.length <= 0) {
            return null;
        }

        int dataLength = command.length;

        if (secured) {
            byte[] fillData = null;
            try {
                // Apply the padding if necessary.
                // The length of the data should be a multiple of 16.
                if (command.length % 16 != 0) {
                    dataLength += 16 - (command.length % 16);
                    fillData = new byte[dataLength];
                    Arrays.fill(fillData, (byte) 0xFF);
                    System.arraycopy(command, 0, fillData, 0, command.length);
                    command = fillData;
                }

                // Encrypt with AES/CBC/NoPadding and a zero IV.
                SecretKeySpec key = new SecretKeySpec(mSessionKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                byte[] ivBytes = new byte[16];
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                command = cipher.doFinal(command);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }

        byte[] buffer = new byte[dataLength + 5];

        // Build the frame.
        buffer[0] = 0x05;
        buffer[1] = (byte) (dataLength >> 8);
        buffer[2] = (byte) (dataLength);

        System.arraycopy(command, 0, buffer, 3, command.length);

        byte ksum = 0;

        ksum = computeChecksum(buffer, 1, command.length + 2);
        buffer[buffer.length - 2] = (byte) ksum;

        buffer[buffer.length - 1] = (byte) 0x0A;

        return buffer;
    }

    /**
     * Queue a Bluetooth command with a buffer.
     *
     * @param buffer the buffer of CCID command.
     * @return true if the frame is successfully queued; otherwise false.
     */
    private boolean queueFrame(byte[] buffer) {
        byte[] frameBuffer = null;
        boolean isSecured = false;

        // Invalid command buffer.
        if (buffer == null || buffer.length <= 0) {
            return false;
        }

        // Encrypt the frame once authenticated.
        if (mAuthenticated) {
            isSecured = true;
        }

        frameBuffer = buildFrame(buffer, isSecured);
        if (frameBuffer == null || frameBuffer.length == 0) {
            return false;
        }

        // Queue the frame for writing.
        BtCommand btCommand = new BtCommand((byte) 0x02, frameBuffer);
        mBtQueue.add(btCommand);

        // Start the GATT process.
        processBtQueue();

        return true;
    }

    /**
     * Start the authentication.
     *
     * @return true if the authentication is successfully started; otherwise false.
     */
    private boolean startAuthentication() {
        synchronized (this) {
            if (mAuthState != 0) {
                return true;
            }

            // Wait for the response of the authentication request.
            mAuthState = 1;

            if (!transmitEscapeCommand(authRequestCommand)) {
                mAuthState = 0;
                return false;
            }

            return true;
        }
    }

    /**
     * Send the authentication challenge command.
     *
     * @return true if the challenge command is successfully sent; otherwise false.
     */
    private boolean sendAuthChallenge() {
        SecureRandom random = new SecureRandom();
        byte[] count = new byte[32];
        byte[] rrndAB = new byte[37];

        random.nextBytes(mRndB);

        // Copy 5 bytes
        System.arraycopy(authChallengePrefix, 0, rrndAB, 0, 5);

        System.arraycopy(mRndB, 0, count, 0, mRndB.length);
        System.arraycopy(mRndA, 0, count, mRndB.length, mRndA.length);

        byte[] encryptData = null;
        try {
            encryptData = aesDecrypt(mMasterKey, count);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();

            mAuthenticated = false;

            synchronized (this) {
                mAuthState = 0;
            }

            if (authenticationCompleteListener != null) {
                authenticationCompleteListener.onAuthenticationComplete(this, 8);
            }

            return false;
        }

        System.arraycopy(encryptData, 0, rrndAB, 5, encryptData.length);

        synchronized (this) {
            mAuthState = 2;

            return transmitEscapeCommand(rrndAB);
        }
    }

    /**
     * Decrypt the data by AES.
     *
     * @param key the AES key for decryption.
     * @param encrypted the data for decryption.
     * @return the decrypted data.
     * @throws GeneralSecurityException
     */
    private static byte[] aesDecrypt(byte[] key, byte[] encrypted)
            throws GeneralSecurityException {
        SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] ivBytes = new byte[16];
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, sKeySpec, ivSpec);
        byte[] doFinal = cipher.doFinal(encrypted);
        return doFinal;
    }

    /**
     * Compute the XOR checksum for the buffer.
     *
     * @param buffer the buffer for the checksum computation.
     * @param offset the starting offest of the buffer for the checksum computation.
     * @param length the length of the buffer for the checksum computation.
     * @return the computed checksum.
     */
    private static byte computeChecksum(byte[] buffer, int offset, int length) {
        byte checksum = 0;

        if (buffer != null) {
            for (int i = offset; i < offset + length; i++) {
                checksum ^= buffer[i];
            }
        }

        return checksum;
    }

    /**
     * Verify if a sequence is current. This method will dequeue those commands with
     * different sequence numbers until it finds the command with the sequence
     * number.
     *
     * @param response the response buffer.
     * @return true if the sequence number is found; otherwise false.
     */
    private boolean matchesQueuedCommand(byte[] response) {
        int count = mCcidQueue.size();
        byte sequence = -1;

        if (response == null || response.length < 4) {
            return false;
        }

        sequence = response[4];

        // Scan until a matched sequence command.
        for (int i = 0; i < count; i++) {
            CcidCommand commandPeek = mCcidQueue.peek();
            if (commandPeek == null) {
                // Commands were reset by the application.
                // Drop all responses that are currently received.
                return false;
            }

            if (commandPeek.getSequence() == sequence) {
                return true;
            } else {
                // Dequeue the invalid command that takes no response.
                mCcidQueue.poll();
            }
        }

        return false;
    }

    /**
     * Reassemble response frame fragments into a completed response frame. The
     * completed response frame will be delivered to a command-specific response
     * handler.
     *
     * @param fragment the fragment.
     * @return true if it reassembles a completed frame; otherwise false.
     */
    private boolean reassembleFragment(byte[] fragment) {
        if (fragmentsRemaining == 0) {
            if (fragment.length > 2) {
                int dataLength = ((fragment[1] & 0xFF) << 8) | (fragment[2] & 0xFF);
                int responseLength = (3 + dataLength + 2);
                lastFragmentLength = responseLength % 20;

                if (lastFragmentLength == 0) {
                    lastFragmentLength = 20;
                }

                fragmentsRemaining = responseLength / 20;

                if (lastFragmentLength != 20) {
                    fragmentsRemaining++;
                }

                responseBuffer.reset();

                try {
                    responseBuffer.write(fragment);
                } catch (IOException e) {
                }

                // Last and first fragments received
                if (fragmentsRemaining == 1) {
                    fragmentsRemaining = 0;
                    return true;
                } else if (fragmentsRemaining > 1) {
                    fragmentsRemaining--;
                    return false;
                }
            }
        } else if (fragmentsRemaining == 1) {
            fragmentsRemaining = 0;

            if (fragment.length == lastFragmentLength) {
                try {
                    responseBuffer.write(fragment);
                } catch (IOException e) {
                }

                return true;
            }
        } else if (fragmentsRemaining > 1) {
            if (fragment.length == 20) {
                fragmentsRemaining--;

                // Append the response fragment to the buffer.
                try {
                    responseBuffer.write(fragment);
                } catch (IOException e) {
                }

            } else {
                fragmentsRemaining = 0;
            }
        }
        return false;
    }
}
