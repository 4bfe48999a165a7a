/*
 * Exercises the handheld reader's frame handling: building command frames, reassembling replies
 * split across notifications with bufferData and getBufferData, and turning inventory, read and
 * write replies into results. The frame helper builds replies with MessageTran exactly as the
 * reader would send them.
 */
package com.fenbetra.devices.bthandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenbetra.objects.TagReadBean;
import com.fenbetra.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class uhfHandheldTest {

    /**
     * The same EPC serves as the selected tag and as the tag reported by inventory.
     */
    private static final String EPC = "3132330163EE0F3C5B8CE57A";

    /** The reply frame as the reader sends it: A0, len, id, cmd, data, check. */
    private static byte[] frame(int cmd, String dataHex) {
        return new MessageTran((byte) 1, (byte) cmd, Utility.hexStringToByteArray(dataHex)).getAryTranData();
    }

    @Test
    public void commandFramesCarryLengthAndChecksum() {
        uhfHandheld reader = new uhfHandheld();
        // len counts the bytes after itself; the check byte makes all bytes add up to 0 (mod 256)
        assertEquals("A0030172EA", reader.getFirmwareVersion());
        assertEquals("A004018901D1", reader.realTimeInventory());
        byte[] select = Utility.hexStringToByteArray(reader.selectEpc(EPC, false));
        // The length byte excludes the header byte and itself.
        assertEquals(select.length - 2, select[1]);
        int sum = 0;
        for (byte b : select)
            sum += b;
        assertEquals(0, sum & 0xFF);
    }

    @Test
    public void inventoryFrameSplitOverNotificationsGivesTagThenSummaryEndsRound() {
        uhfHandheld reader = new uhfHandheld();
        // The frame has 16 data bytes plus A0, length, id, command and check, 21 bytes in all.
        byte[] tag = frame(0x89, "013000" + EPC + "C5");
        // The first 20 bytes lack the check byte, so the frame is not complete; the remaining byte
        // completes it.
        assertFalse(reader.bufferData(Arrays.copyOf(tag, 20)));
        assertTrue(reader.bufferData(Arrays.copyOfRange(tag, 20, tag.length)));
        MessageTran msg = reader.getBufferData();
        assertEquals((byte) 0x89, msg.getCmd());
        TagReadBean read = reader.processRealTimeInventory(msg, 7, true, RuntimeEnvironment.getApplication());
        assertEquals(EPC, read.getEpc());
        assertEquals(0xC5, read.getRssi());
        assertEquals(EPC, read.getRiderNumber());

        // Replies under the same inventory command that carry no tag record give null instead of a
        // read.
        assertTrue(reader.bufferData(frame(0x89, "00000100000001")));
        assertNull(reader.processRealTimeInventory(reader.getBufferData(), 7, true, RuntimeEnvironment.getApplication()));
        assertTrue(reader.bufferData(frame(0x89, "36")));
        assertNull(reader.processRealTimeInventory(reader.getBufferData(), 7, true, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void readAndWriteRepliesSucceedOnlyWithTheirStatus() {
        uhfHandheld reader = new uhfHandheld();
        String record = "3000" + EPC + "ABCD";
        assertTrue(reader.processReadTag(new MessageTran(frame(0x81, "000114" + record + "89898989" + "040001"))));
        assertFalse(reader.processReadTag(new MessageTran(frame(0x81, "40"))));
        // The two write replies differ in a single status byte, and that byte alone decides
        // success; a reply under another command fails.
        assertTrue(reader.processWriteTag(new MessageTran(frame(0x82, "000110" + record + "100001"))));
        assertFalse(reader.processWriteTag(new MessageTran(frame(0x82, "000110" + record + "400001"))));
        assertFalse(reader.processWriteTag(new MessageTran(frame(0x83, "36"))));
    }
}
