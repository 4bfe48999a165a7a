/*
 * Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue): the base connection-fail
 * listener type and its answer, whether to retry.
 */
package com.idevicesinc.sweetblue;

public abstract class BleNode {

    public interface ConnectionFailListener {

        class Please {
            private final boolean retry;

            Please(boolean retry) {
                this.retry = retry;
            }

            public boolean isRetry() {
                return retry;
            }
        }
    }
}
