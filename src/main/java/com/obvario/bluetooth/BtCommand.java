package com.obvario.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT operation waiting in the reader's queue: GATT allows a single operation at a time.
 * Types: 0 read the characteristic, 1 enable or disable its notification, 2 write the data to the reader.
 */
class BtCommand {

    final byte type;
    final BluetoothGattCharacteristic characteristic;
    final boolean enable;
    final byte[] data;

    BtCommand(byte type, BluetoothGattCharacteristic characteristic) {
        this(type, characteristic, false, null);
    }

    BtCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enable) {
        this(type, characteristic, enable, null);
    }

    BtCommand(byte type, byte[] data) {
        this(type, null, false, data);
    }

    private BtCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enable, byte[] data) {
        this.type = type;
        this.characteristic = characteristic;
        this.enable = enable;
        this.data = data;
    }
}
