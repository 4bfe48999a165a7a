/*
 * Converts short, int and long values to fixed-length byte arrays and back, with the byte order
 * chosen by an int flag. Decoding with the same flag used for encoding returns the original value,
 * so each getBytes/byteTo pair is a lossless round trip.
 */
package com.fenbetra.devices.bthandheld;

public class Converter {

    static final int LITTLE_ENDIAN = 0;
    static final int BIG_ENDIAN    = 1;

    /**
     * With LITTLE_ENDIAN the array fills from the last index backward, putting the most
     * significant byte first: 0x01020304 gives {01,02,03,04}; any other order gives {04,03,02,01}.
     */
    public static byte[] getBytes(int value, int order) {
        byte[] b = new byte[4];

        if(order == LITTLE_ENDIAN) {
            // MSV
            for(int i=b.length-1; i >= 0; --i){
                // Masking keeps only the low eight bits before the narrowing cast; the arithmetic
                // shift then brings the next byte down.
                b[i] = new Long(value & 0xFF).byteValue();
                value >>= 8;
            }
        } else {
            // LSV
            for(int i=0; i < b.length; ++i){
                b[i] = new Long(value & 0xFF).byteValue();
                value >>= 8;
            }
        }

        return b;
    }

    public static byte[] getBytes(long value, int order) {
        byte[] b = new byte[8];

        if(order == LITTLE_ENDIAN) {
            // MSV
            for(int i=b.length-1; i >= 0; --i){
                b[i] = new Long(value & 0xFF).byteValue();
                value >>= 8;
            }
        } else {
            // LSV
            for(int i=0; i < b.length; ++i){
                b[i] = new Long(value & 0xFF).byteValue();
                value >>= 8;
            }
        }

        return b;
    }

    public static byte[] getBytes(short value, int order){
        byte[] b = new byte[2];

        if(order == LITTLE_ENDIAN) {
            // MSV
            for(int i=b.length-1; i >= 0; --i){
                b[i] = new Long(value & 0xFF).byteValue();
                // The short is promoted to int, shifted and narrowed back; two iterations consume
                // both bytes, so sign extension never reaches the output.
                value >>= 8;
            }
        } else {
            // LSV
            for(int i=0; i < b.length; ++i){
                b[i] = new Long(value & 0xFF).byteValue();
                value >>= 8;
            }
        }

        return b;
    }

    /**
     * Needs at least eight bytes, else ArrayIndexOutOfBoundsException; only the first eight are
     * read.
     */
    public static long byteToLong(byte[] input, int order) {
        long output;
        // Masking with 0xff stops negative bytes sign-extending into the upper bits of the result.
        long u1 = input[0] & 0xff;
        long u2 = input[1] & 0xff;
        long u3 = input[2] & 0xff;
        long u4 = input[3] & 0xff;
        long u5 = input[4] & 0xff;
        long u6 = input[5] & 0xff;
        long u7 = input[6] & 0xff;
        long u8 = input[7] & 0xff;

        if (order == LITTLE_ENDIAN) {
            // input[0] is taken as most significant here, matching getBytes(long, LITTLE_ENDIAN).
            output = (u1 << 56) | (u2 << 48) | (u3 << 40) | (u4 << 32) | (u5 << 24) | (u6 << 16) | (u7 << 8) | u8;
        } else {
            output = u1 | (u2 << 8) | (u3 << 16) | (u4 << 24) | (u5 << 32) | (u6 << 40) | (u7 << 48) | (u8 << 56);
        }

        return output;
    }

    public static int byteToInt(byte[] input, int order) {
        int output;
        int u1 = input[0] & 0xff;
        int u2 = input[1] & 0xff;
        int u3 = input[2] & 0xff;
        int u4 = input[3] & 0xff;

        if (order == LITTLE_ENDIAN) {
            output = (u1 << 24) | (u2 << 16) | (u3 << 8) | u4;
        } else {
            output = u1 | (u2 << 8) | (u3 << 16) | (u4 << 24);
        }

        return output;
    }

    public static short byteToShort(byte[] input, int order){
        short output;
        short u1 = (short)(input[0] & 0xff);
        short u2 = (short)(input[1] & 0xff);

        if (order == LITTLE_ENDIAN) {
            // {0x80,0x01} decodes to 0x8001, which the cast turns negative (-32767).
            output = (short) (((u1 << 8) | u2));
        } else {
            output = (short) (u1 | (u2 << 8));
        }

        return output;
    }
}
