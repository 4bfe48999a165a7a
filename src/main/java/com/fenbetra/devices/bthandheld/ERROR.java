/*
 * Names the handheld's status bytes for messages; any other byte is shown as its two-digit hex
 * value.
 */
package com.fenbetra.devices.bthandheld;

/**
 * Status bytes the handheld answers with: SUCCESS, or the reason an operation failed.
 */
public class ERROR {
    public static final byte SUCCESS = 0x10;
    public static final byte FAIL = 0x11;
    public static final byte NO_TAG = 0x36;
    public static final byte ACCESS_DENIED = 0x40;

    public static String format(byte code) {
        switch (code) {
            case SUCCESS: return "Command succeeded";
            case FAIL: return "Command failed";
            case NO_TAG: return "No tag answered";
            case ACCESS_DENIED: return "Wrong access password or memory locked";
            // code & 0xFF gives the unsigned value 0 to 255, so (byte) 0xA5 prints as "Unknown
            // error A5".
            default: return String.format("Unknown error %02X", code & 0xFF);
        }
    }
}
