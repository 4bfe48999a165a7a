package com.obvario.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The GATT operation of the ACR3901U-S1 reader; it shares the queue and the types of {@link BtCommand}.
 */
class GattCommand extends BtCommand {

    GattCommand(byte type, BluetoothGattCharacteristic characteristic) {
        super(type, characteristic);
    }

    GattCommand(byte type, BluetoothGattCharacteristic characteristic, boolean enable) {
        super(type, characteristic, enable);
    }
}
