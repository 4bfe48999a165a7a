/*
 * Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no package registry
 * serves. Only the members the app calls, written from its callers. There is no radio here: the
 * peripheral a device connects to is found by its MAC address in a registry filled with
 * addPeripheral (see com.fenbetra.stubs.BleBridgeReader / BleHandheldReader), and every event is
 * delivered on the main looper, as SweetBlue does.
 */
package com.idevicesinc.sweetblue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    public interface UhOhListener {
        void onEvent(UhOhEvent e);

        enum UhOh {
            WRITE_TIMED_OUT, READ_TIMED_OUT, INVALID_CHARACTERISTIC_ACCESS, INVALID_DESCRIPTOR_ACCESS,
            INVALID_SERVICE_ACCESS, UNEXPECTED_NATIVE_EXCEPTION, UNEXPECTED_SERVICE_BLACKOUT
        }

        class UhOhEvent {
            private final UhOh uhOh;

            UhOhEvent(UhOh uhOh) {
                this.uhOh = uhOh;
            }

            public UhOh uhOh() {
                return uhOh;
            }
        }
    }

    /** Stand-in only: the device at an address. It answers writes through link.peripheralNotify. */
    public interface Peripheral {
        void onWrite(UUID characteristic, byte[] data, BleDevice link);
    }

    private static final Map<String, Peripheral> peripherals = new HashMap<>();
    private static BleManager instance;

    final Handler main = new Handler(Looper.getMainLooper());
    private final List<BleDevice> devices = new ArrayList<>();
    UhOhListener uhOhListener;

    /** One manager per process, as in SweetBlue. */
    public static synchronized BleManager get(Context context, BleManagerConfig config) {
        if (instance == null)
            instance = new BleManager();
        return instance;
    }

    /** Stand-in only: switches a peripheral on at macAddress. */
    public static synchronized void addPeripheral(String macAddress, Peripheral peripheral) {
        peripherals.put(macAddress, peripheral);
    }

    /** Stand-in only: switches the peripheral off; a link to it drops. */
    public static synchronized void removePeripheral(String macAddress) {
        peripherals.remove(macAddress);
        if (instance != null)
            for (BleDevice d : new ArrayList<>(instance.devices))
                if (d.mac.equals(macAddress))
                    d.drop(false);
    }

    static synchronized Peripheral peripheral(String macAddress) {
        return peripherals.get(macAddress);
    }

    public void setListener_UhOh(UhOhListener listener) {
        uhOhListener = listener;
    }

    public BleDevice newDevice(String macAddress) {
        BleDevice device = new BleDevice(this, macAddress);
        devices.add(device);
        return device;
    }

    /** Turns BLE off and on: every link drops, then each device connects again. */
    public void reset() {
        for (BleDevice d : new ArrayList<>(devices))
            d.drop(true);
    }

    public void disconnectAll() {
        for (BleDevice d : new ArrayList<>(devices))
            d.drop(false);
    }

    /** Forgets every device. */
    public void undiscoverAll() {
        devices.clear();
    }

    /** Drops the events and operations not yet delivered. */
    public void clearQueue() {
        main.removeCallbacksAndMessages(null);
    }

    /** BLE off: every link drops (the phone's own adapter is left alone). */
    public void turnOff() {
        disconnectAll();
    }
}
