/*
 * Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue): one remote device. connect
 * reaches the peripheral registered at the device's MAC address (BleManager.addPeripheral);
 * writes go to that peripheral, and what it sends back arrives as notifications on the
 * characteristics enabled with enableNotify. All events come on the main looper.
 */
package com.idevicesinc.sweetblue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleDevice {

    public interface StateListener {
        void onEvent(StateEvent e);

        class StateEvent {
            private final BleDeviceState entered;

            StateEvent(BleDeviceState entered) {
                this.entered = entered;
            }

            public boolean didEnter(BleDeviceState state) {
                return entered == state;
            }
        }
    }

    public interface ReadWriteListener {
        void onEvent(ReadWriteEvent e);

        enum Status { SUCCESS, NOT_CONNECTED }

        class ReadWriteEvent {
            private final boolean notification;
            private final byte[] data;
            private final Status status;

            ReadWriteEvent(boolean notification, byte[] data, Status status) {
                this.notification = notification;
                this.data = data;
                this.status = status;
            }

            public boolean isNotification() {
                return notification;
            }

            public boolean isWrite() {
                return !notification;
            }

            public byte[] data() {
                return data;
            }

            public Status status() {
                return status;
            }
        }
    }

    public interface ConnectionFailListener extends BleNode.ConnectionFailListener {
        Please onEvent(ConnectionFailEvent e);

        class ConnectionFailEvent {
            private final int failureCount;

            ConnectionFailEvent(int failureCount) {
                this.failureCount = failureCount;
            }

            public int failureCountSoFar() {
                return failureCount;
            }
        }
    }

    /** Retries a failed connection once. */
    public static class DefaultConnectionFailListener implements ConnectionFailListener {
        @Override
        public Please onEvent(ConnectionFailEvent e) {
            return new Please(e.failureCountSoFar() < 2);
        }
    }

    private final BleManager manager;
    final String mac;
    private StateListener stateListener;
    private ConnectionFailListener failListener;
    private final Map<UUID, ReadWriteListener> notifyListeners = new HashMap<>();
    private boolean connected;
    private int failures;

    BleDevice(BleManager manager, String mac) {
        this.manager = manager;
        this.mac = mac;
    }

    /** Starts connecting; the outcome comes to the listeners. Returns null: no early failure. */
    public ConnectionFailListener.ConnectionFailEvent connect(StateListener listener) {
        stateListener = listener;
        failures = 0;
        attempt();
        return null;
    }

    private void attempt() {
        manager.main.post(new Runnable() {
            @Override
            public void run() {
                if (BleManager.peripheral(mac) != null) {
                    connected = true;
                    // This stub only ever reports INITIALIZED and, later, DISCONNECTED;
                    // SweetBlue's state listener also sees the intermediate states, such as
                    // connecting and discovering services.
                    if (stateListener != null)
                        stateListener.onEvent(new StateListener.StateEvent(BleDeviceState.INITIALIZED));
                } else {
                    failures++;
                    if (failListener != null && failListener.onEvent(new ConnectionFailListener.ConnectionFailEvent(failures)).isRetry())
                        attempt();
                }
            }
        });
    }

    /** The link drops: DISCONNECTED to the listener of this connection, then maybe a reconnect. */
    void drop(boolean reconnect) {
        if (!connected)
            return;
        connected = false;
        notifyListeners.clear();
        final StateListener listener = stateListener;
        manager.main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onEvent(new StateListener.StateEvent(BleDeviceState.DISCONNECTED));
            }
        });
        if (reconnect)
            attempt();
    }

    public void setListener_ConnectionFail(ConnectionFailListener listener) {
        failListener = listener;
    }

    public void enableNotify(UUID characteristic, ReadWriteListener listener) {
        if (connected)
            notifyListeners.put(characteristic, listener);
    }

    public void write(UUID service, UUID characteristic, byte[] data, ReadWriteListener listener) {
        BleManager.Peripheral peripheral = connected ? BleManager.peripheral(mac) : null;
        // The result is posted as SUCCESS as soon as a peripheral is registered at the address,
        // before that peripheral has handled the data, whereas SweetBlue reports a write only once
        // the write operation has completed.
        deliver(listener, new ReadWriteListener.ReadWriteEvent(false, data,
                peripheral != null ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.NOT_CONNECTED));
        if (peripheral != null)
            peripheral.onWrite(characteristic, data.clone(), this);
    }

    /** Stand-in only: the peripheral sends data on a characteristic. */
    public void peripheralNotify(UUID characteristic, byte[] data) {
        ReadWriteListener listener = notifyListeners.get(characteristic);
        if (connected && listener != null)
            deliver(listener, new ReadWriteListener.ReadWriteEvent(true, data, ReadWriteListener.Status.SUCCESS));
    }

    private void deliver(final ReadWriteListener listener, final ReadWriteListener.ReadWriteEvent event) {
        if (listener != null)
            manager.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event);
                }
            });
    }

    /** Last RSSI seen; nothing scans through this stand-in, so it stays 0. */
    public int getRssi() {
        return 0;
    }
}
