package com.fenbetra.devices.bthandheld;

import android.content.Context;

import java.util.Arrays;

import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;

/**
 * Builds command frames for the handheld reader as hex strings and parses its replies. It also
 * keeps one receive buffer that joins Bluetooth chunks into a frame, so one instance should serve
 * one connection.
 */
public class uhfHandheld {

    private final static String TAG = handheldService.class.getSimpleName();

    private byte readerId = 1;

    /**
     * Bytes of the frame being assembled from Bluetooth chunks. An empty array means no partial
     * frame is pending.
     */
    private byte[] recBuffer = new byte[0];

    public uhfHandheld() {

    }

    /**
     * <br/>
     * 
     * @param none
     * 
     * @return String
     * 		   Hex string for the command
     */
    public String getFirmwareVersion() {
        // The frame carries the reader id and the command byte only, with no payload.
        MessageTran msgTran;
        msgTran = new MessageTran(readerId, (byte) 0x72);
        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);
    }

    /**
     * <br/>
     * 
     * @return String
     *         Hex string for the command
     */
    public String realTimeInventory() {

        MessageTran msgTran;
        // The inventory command is sent with this single payload byte.
        byte[] data = new byte[]{1};

        msgTran = new MessageTran(readerId,
                (byte) 0x89, data);
        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);

    }

    /**
     * <br/>
     * 
     * @param epcLength
     *            Length of the target EPC in byte.
     * @param accessPassword
     *            the tag's password (00000000 default).
     * @param epcString
     *            the EPC to select to read or write with epcLength
     * 
     * @return String
     *         Hex string for the command
     */
    public String readTag(byte[] epcLength, byte[] accessPassword, byte[] epcString) {

        MessageTran msgTran;
        byte[] data = new byte[3];
        System.arraycopy(epcLength, 0, data, 0, 1);
        System.arraycopy(accessPassword, 0, data, 1, 1);
        System.arraycopy(epcString, 0, data, 2, 1);
        msgTran = new MessageTran(readerId,
                (byte) 0x81, data);
        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);

    }

    /**
     * <br/>
     * 
     * @param msgTran
     *            The reader response
     * 
     * @return Boolean
     *         true is successful and false means an error occurred
     */
    public Boolean processReadTag(MessageTran msgTran) {

        byte cmd = msgTran.getCmd();
        byte[] dt = msgTran.getAryData();
        String strCommand = CMD.format(cmd);

        // A one-byte payload holds an error code. Any longer payload is parsed as a tag record.
        if (dt.length == 1) {

            strCommand = strCommand + "Failure, the failure reason: " + ERROR.format(dt[0]);
        } else {
            int index = 3;
            int dataLen = dt.length;

            // The length of the read data sits third from the end of the payload. The EPC length
            // is the byte at index 2 minus that length minus 4, e.g. 20 - 4 - 4 = 12 bytes.
            int readDataLen = dt[dataLen - 3] & 0xFF;
            int epcLen = ((dt[2] & 0xFF) - readDataLen - 4);

            // Fields start at offset 3: two bytes before the EPC, then the EPC, then a two-byte
            // PC, then the read data.
            String strAntennaId = Utility.byteArrayToString(dt, index, 2);
            String strEpc = Utility.byteArrayToString(dt, index + 2, epcLen);
            String strPc = Utility.byteArrayToString(dt, index + 2 + epcLen, 2);
            String readData = Utility.byteArrayToString(dt, index + 2 + epcLen + 2, readDataLen);
            byte checkSum = dt[dataLen - 2];
            byte end = dt[dataLen - 1];

            return true;

        }
        return false;
    }

    /**
     * <br/>
     *
     * @param epcString
     *            EPC or part of the EPC
     * @param isBeep
     *            Set to true to beep when the EPC or part of the EPC is found
     * 
     * @return String
     * 		   Hex string for the command
     */
    public String selectEpc(String epcString, Boolean isBeep) {

        MessageTran msgTran;
        byte[] arySelectParam = new byte[]{0};
        byte[] selMembank = new byte[]{0x0C};
        byte[] aryEpc = new byte[]{};

        if(isBeep){
            arySelectParam = new byte[]{1};
        }
        aryEpc = Utility.hexStringToByteArray(epcString);
        // The payload is fixed at 14 bytes: the select parameter, the memory bank byte, then the
        // EPC bytes. A 12-byte EPC fills it exactly, and a shorter EPC leaves zero bytes at the
        // end.
        byte[] data = new byte[14];
        System.arraycopy(arySelectParam, 0, data, 0, 1);
        System.arraycopy(selMembank, 0, data, 1, 1);
        System.arraycopy(aryEpc, 0, data, 2, aryEpc.length);
        msgTran = new MessageTran(readerId,
                (byte) 0x85, data);
        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);
    }

    /**
     * <br/>
     *
     * @param none
     *
     * @return String
     * 		   Hex string for the command
     */
    public String unlockTagEpc() {
        // access password
        String access = "89898989";

        MessageTran msgTran;

        byte[] data1 = Utility.hexStringToByteArray(access);
        byte[] data2 = {0x03, 0x00};

        // Four bytes of access password followed by the two bytes of data2.
        byte[] data = new byte[6];
        System.arraycopy(data1, 0, data, 0, 4);
        System.arraycopy(data2, 0, data, 4, 2);
        msgTran = new MessageTran(readerId,
                (byte) 0x83, data);
        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);
    }

    /**
     * <br/>
     *
     * @param none
     *
     * @return String
     *         Hex string for the command
     */
    public String lockTagEpc() {
        // access password
        String access = "89898989";

        MessageTran msgTran;

        byte[] data1 = Utility.hexStringToByteArray(access);
        byte[] data2 = {0x03, 0x01};

        byte[] data = new byte[6];
        System.arraycopy(data1, 0, data, 0, 4);
        System.arraycopy(data2, 0, data, 4, 2);
        msgTran = new MessageTran(readerId,
                (byte) 0x83, data);

        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);
    }

    /**
     * <br/>
     *
     * @param none
     *
     * @return String
     * 		   Hex string for the command
     */
    public String lockTagPwd() {
        // access password
        String access = "89898989";

        MessageTran msgTran;

        byte[] data1 = Utility.hexStringToByteArray(access);
        byte[] data2 = {0x04, 0x03};

        byte[] data = new byte[6];
        System.arraycopy(data1, 0, data, 0, 4);
        System.arraycopy(data2, 0, data, 4, 2);
        msgTran = new MessageTran(readerId,
                (byte) 0x83, data);

        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);
    }

    /**
     * <br/>
     *
     * @param newEpc
     *            the new EPC as a hex string
     *
     * @return String
     *         Hex string for the command
     */
    public String writeTagEpc(String newEpc) {

        // Fixed EPC length of 6 words (12 bytes)
        // access password
        String access = "89898989";

        MessageTran msgTran;

        byte[] epcData = Utility.hexStringToByteArray(newEpc);
        byte[] ack = Utility.hexStringToByteArray(access);
        byte[] data2 = {1, 2, 6};


        // 19 bytes = 4 bytes of password + 3 bytes from data2 + 12 EPC bytes, which matches the
        // fixed 6-word EPC.
        byte[] data = new byte[19];
        System.arraycopy(ack, 0, data, 0, 4);
        System.arraycopy(data2, 0, data, 4, 3);
        System.arraycopy(epcData, 0, data, 7, epcData.length);
        msgTran = new MessageTran(readerId,
                (byte) 0x82, data);
        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);
    }

    /**
     * <br/>
     *
     * @param none
     *
     * @return String
     *         Hex string for the command
     */
    public String writeTagPassword() {

        // Current access password
        String access = "00000000";
        // New access password
        String newAccess = "89898989";

        MessageTran msgTran;

        byte[] passData = Utility.hexStringToByteArray(access);
        byte[] ack = Utility.hexStringToByteArray(newAccess);
        byte[] data2 = {0, 2, 2};

        // 11 bytes = 4 bytes of current password + 3 bytes from data2 + 4 bytes of new password.
        byte[] data = new byte[11];
        System.arraycopy(passData, 0, data, 0, 4);
        System.arraycopy(data2, 0, data, 4, 3);
        System.arraycopy(ack, 0, data, 7, ack.length);
        msgTran = new MessageTran(readerId,
                (byte) 0x82, data);
        return Utility.byteArrayToString(msgTran.getAryTranData(), 0, msgTran.getAryTranData().length);
    }

    /**
     * <br/>
     *
     * @param msgTran
     *            The reader response
     *
     * @return Boolean
     *         true is successful and false means an error occurred
     */
    public Boolean processWriteTag(MessageTran msgTran){

        byte cmd = msgTran.getCmd();
        byte[] dt = msgTran.getAryData();
        String strCommand = CMD.format(cmd);

        if (dt.length == 1) {

            strCommand = strCommand + "Failure, the failure reason: " + ERROR.format(dt[0]);
        } else {
            int index = 3;
            int dataLen = dt.length;
            // With no read data, the EPC length is the byte at index 2 minus 4, e.g. 16 gives 12.
            int epcLen = ((dt[2] & 0xFF) - 4);

            // The byte third from the end is the operation status. Only 0x10 counts as a
            // successful write.
            byte operateCmd = dt[dataLen - 3];
            if (operateCmd == 0x10) {

                String strAntennaId = Utility.byteArrayToString(dt, index, 2);
                String strEpc = Utility.byteArrayToString(dt, index + 2, epcLen);
                String strPc = Utility.byteArrayToString(dt, index + 2 + epcLen, 2);
                byte checkSum = dt[dataLen - 2];
                byte end = dt[dataLen - 1];
                return true;

            } else {
                strCommand = strCommand + "Failure, the failure reason: "
                        + CMD.format(dt[dataLen - 3]);
            }
        }
        return false;
    }

    public MessageTran readReturnData(byte[] bytes) {
        MessageTran msgTran = new MessageTran(bytes);
        return msgTran;
    }

    /**
     * <br/>get data from buffer
     *
     * @return MessageTran
     */
    public MessageTran getBufferData() {
        MessageTran msgTran = new MessageTran(recBuffer);
        return msgTran;
    }

    /**
     * <br/>buffer data from bluetooth InputStream
     *
     * @param bytes
     *            A byte array that is passed from the bluetooth InputStream
     * @return Boolean
     *            that tells if there is a full transmission of data for the command passed
     */
    public Boolean bufferData(byte[] bytes) {

        boolean returnBuffer = false;
        int readLen = bytes.length;
        String readResult = Utility.byteArrayToString(bytes, 0, readLen);

        // A chunk starting with A0 opens a new frame and drops any partial data still buffered.
        if (readResult.substring(0, 2).equals("A0")) {
            recBuffer = new byte[0];
        }

        if (recBuffer.length == 0) {
            MessageTran msgTran = readReturnData(bytes);
            if (readResult.length() > 2) {
                // The second byte gives the frame length counted after the first two bytes. For
                // example, a length byte of 07 with 9 bytes received means the frame is complete.
                int dataLength = (Utility.hex2decimal(readResult.substring(2, 4)));
                if ((msgTran.getAryTranData().length - 2) < dataLength) {
                    // The frame is shorter than its declared length, so it is kept until more
                    // chunks arrive.
                    recBuffer = bytes;
                } else {
                    // The chunk holds the whole frame; bytes after its declared length are not kept.
                    recBuffer = Arrays.copyOf(bytes, dataLength + 2);

                    returnBuffer = true;
                }

            }
        } else {
            // A continuation chunk is appended to the buffer, and the length is checked again on
            // the joined bytes.
            int lenA = recBuffer.length;
            int lenB = recBuffer.length + bytes.length;
            byte[] temByte = new byte[lenB];
            System.arraycopy(recBuffer, 0, temByte, 0, lenA);
            System.arraycopy(bytes, 0, temByte, lenA, bytes.length);
            recBuffer = new byte[0];
            recBuffer = temByte;
            MessageTran msgTran1 = readReturnData(recBuffer);
            String bigByte = Utility.byteArrayToString(recBuffer, 0, recBuffer.length);
            int bigLen = Utility.hex2decimal(bigByte.substring(2,
                    4));
            // A joined frame longer than its declared length stays buffered but is not reported as
            // complete.
            if ((msgTran1.getAryTranData().length - 2) >= bigLen) {
                if ((msgTran1.getAryTranData().length - 2) == bigLen  ) {

                    returnBuffer = true;
                }
            }
        }

        if(returnBuffer) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * <br/>
     * 
     * @param msgTran
     *            The reader response
     * 
     * @return TagReadBean
     * 		   The tag that was read, or null on failure
     */
    public TagReadBean processRealTimeInventory(MessageTran msgTran, int eventId, boolean manualreg, Context context) {

        byte cmd = msgTran.getCmd();
        byte[] dt = msgTran.getAryData();
        String strCommand = CMD.format(cmd);

        TagReadBean tagRead = new TagReadBean();
        String strEPC;
        int rssi;
        if (dt.length == 1) {

            strCommand = strCommand + "Failure, the failure reason: " + ERROR.format(dt[0]);
            return null;
        } else {
            //A0 07 01 01 00 27 18 61 03 D4 22
            //0  1  2  3  4  5  6  7  8  9  10
            if(dt.length == 7)
                return null;

            int dataLen = dt.length;
            // The EPC runs from offset 3 for dataLen - 4 bytes, which leaves the last byte as
            // RSSI. For example, a 20-byte payload gives 16 EPC bytes.
            strEPC = Utility.byteArrayToString(dt, 3, dataLen - 4);
            tagRead.setEpc(strEPC);
            //RSSI
            rssi = (dt[dataLen - 1] & 0xFF);
            tagRead.setRssi(rssi);

            TagValuesBean tag;

            // Manual registration skips validation and treats any EPC as the participant id.
            if(!manualreg) {
                tag = Utility.validateTag(strEPC, 4, eventId, Utility.getIntPreference(context, "one_time_tag", 0));
            } else {
                tag = new TagValuesBean();
                tag.setParticipantId(strEPC);
                tag.setIsFenbeTraTag(true);
            }
            if(tag.isFenbeTraTag) {
                tagRead.setIsFenbeTra(tag.getIsFenbeTraTag());
                tagRead.setEpcBytes(dt);
                tagRead.setMissedRead(2);
                tagRead.setYearWritten(String.valueOf(tag.getYear()));
                String temp = tag.getParticipantId();
                // An empty participant id is shown as "New Tag".
                temp = temp.equals("") ? "New Tag" : temp;
                tagRead.setRiderNumber(temp);
                if (!manualreg) {
                    tagRead.setYearWritten(String.valueOf(tag.year));
                }
            } else {
                tagRead.setIsFenbeTra(false);
                tagRead.setEpcBytes(dt);
                tagRead.setRiderNumber("Invalid Tag");
                tagRead.setYearWritten("");
                // A year of -3 from validateTag marks a tag from an expired event.
                if(tag.getYear() == -3) {
                    tagRead.setYearWritten("Expired Event Tag");
                }
            }
            return tagRead;
        }
    }
}
