/*
 * Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue): the device states the app
 * reacts to.
 */
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    DISCONNECTED,
    /** Connected, services discovered: ready for reads, writes and notifications. */
    INITIALIZED
}
