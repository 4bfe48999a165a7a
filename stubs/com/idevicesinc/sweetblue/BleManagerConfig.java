/*
 * Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no package registry
 * serves. Only the members the app calls, written from its callers. The app builds a default
 * configuration and declares (but never installs) a scan filter.
 */
package com.idevicesinc.sweetblue;

public class BleManagerConfig {

    public interface ScanFilter {
        Please onEvent(ScanEvent e);

        class ScanEvent {
        }

        class Please {
        }
    }
}
