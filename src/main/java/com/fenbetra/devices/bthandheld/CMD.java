/*
 * Holds the handheld's command codes and turns a code into a readable prefix for status messages;
 * each name ends with a space so text can follow it.
 */
package com.fenbetra.devices.bthandheld;

/**
 * Command bytes of the handheld's frames (see MessageTran) and their names for messages.
 */
public class CMD {
    public static final byte GET_FIRMWARE_VERSION = 0x72;
    /**
     * Codes above 0x7F need the byte cast because they fall outside the signed byte range.
     */
    public static final byte READ_TAG = (byte) 0x81;
    public static final byte WRITE_TAG = (byte) 0x82;
    public static final byte LOCK_TAG = (byte) 0x83;
    public static final byte SET_ACCESS_EPC_MATCH = (byte) 0x85;
    public static final byte REAL_TIME_INVENTORY = (byte) 0x89;

    public static String format(byte cmd) {
        switch (cmd) {
            case GET_FIRMWARE_VERSION: return "Get firmware version ";
            case READ_TAG: return "Read tag ";
            case WRITE_TAG: return "Write tag ";
            case LOCK_TAG: return "Lock tag ";
            case SET_ACCESS_EPC_MATCH: return "Select tag ";
            case REAL_TIME_INVENTORY: return "Real-time inventory ";
            // Masking with 0xFF gives the unsigned value, so (byte) 0x90 prints as "Unknown
            // command 90 ".
            default: return String.format("Unknown command %02X ", cmd & 0xFF);
        }
    }
}
