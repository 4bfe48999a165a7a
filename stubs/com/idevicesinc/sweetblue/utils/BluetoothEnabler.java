/*
 * Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue.utils.BluetoothEnabler):
 * asks the user to switch Bluetooth on when the phone's adapter is off.
 */
package com.idevicesinc.sweetblue.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

public class BluetoothEnabler {

    public interface BluetoothEnablerFilter {
        Please onEvent(BluetoothEnablerEvent e);

        class BluetoothEnablerEvent {
            private final boolean enabled;

            BluetoothEnablerEvent(boolean enabled) {
                this.enabled = enabled;
            }
        }

        class Please {
            private final boolean ask;

            Please(boolean ask) {
                this.ask = ask;
            }
        }
    }

    /** Asks to switch Bluetooth on when it is off. */
    public static class DefaultBluetoothEnablerFilter implements BluetoothEnablerFilter {
        @Override
        public Please onEvent(BluetoothEnablerEvent e) {
            return new Please(!e.enabled);
        }
    }

    /**
     * Only the adapter's on/off state is checked here, whereas SweetBlue's BluetoothEnabler also
     * takes the user through location permission and location services.
     */
    public static BluetoothEnabler start(Context context, BluetoothEnablerFilter filter) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        boolean enabled = adapter != null && adapter.isEnabled();
        if (filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(enabled)).ask) {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return new BluetoothEnabler();
    }
}
