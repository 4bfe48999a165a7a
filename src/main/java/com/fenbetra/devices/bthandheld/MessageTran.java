package com.fenbetra.devices.bthandheld;

/**
 * One frame of the handheld's serial protocol: A0, len, reader id, cmd, data..., check. len
 * counts the bytes after itself (id, cmd, data and check), so a whole frame is len + 2 bytes.
 * check is the two's complement of the sum of every byte before it, so all bytes of a good frame
 * add up to 0 (mod 256).
 */
public class MessageTran {

    private static final byte HEAD = (byte) 0xA0;

    private byte[] aryTranData;
    private byte cmd;
    private byte[] aryData = new byte[0];

    public MessageTran(byte readId, byte cmd) {
        this(readId, cmd, new byte[0]);
    }

    public MessageTran(byte readId, byte cmd, byte[] aryData) {
        this.cmd = cmd;
        this.aryData = aryData;
        aryTranData = new byte[aryData.length + 5];
        aryTranData[0] = HEAD;
        aryTranData[1] = (byte) (aryData.length + 3);
        aryTranData[2] = readId;
        aryTranData[3] = cmd;
        System.arraycopy(aryData, 0, aryTranData, 4, aryData.length);
        aryTranData[aryTranData.length - 1] = checkSum(aryTranData, 0, aryTranData.length - 1);
    }

    /**
     * Wraps received bytes. They may be only the start of a frame (uhfHandheld.bufferData wraps
     * each chunk to read its length), so nothing is rejected: cmd and data are taken from what is
     * there, data being the bytes between cmd and the last (check) byte.
     */
    public MessageTran(byte[] aryTranData) {
        this.aryTranData = aryTranData;
        if (aryTranData.length > 3)
            cmd = aryTranData[3];
        if (aryTranData.length > 5) {
            aryData = new byte[aryTranData.length - 5];
            System.arraycopy(aryTranData, 4, aryData, 0, aryData.length);
        }
    }

    /** Two's complement of the sum of len bytes from offset. */
    private static byte checkSum(byte[] bytes, int offset, int len) {
        int sum = 0;
        for (int i = offset; i < offset + len; i++) {
            sum += bytes[i];
        }
        return (byte) (~sum + 1);
    }

    public byte[] getAryTranData() {
        return aryTranData;
    }

    public byte getCmd() {
        return cmd;
    }

    public byte[] getAryData() {
        return aryData;
    }
}
