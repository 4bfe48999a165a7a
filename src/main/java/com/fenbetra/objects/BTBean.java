package com.fenbetra.objects;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth reader seen in a scan. btdevice is 1 for the NFC reader, 2 for the UHF handheld and
 * 3 for the Alien bridge; a type of -5 marks a placeholder row that is not a device.
 */
public class BTBean {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;
    public int btdevice;
    public String properName;
    public int type;
}
