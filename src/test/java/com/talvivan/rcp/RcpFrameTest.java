/*
 * Checks RCP frames both ways. It covers the CRC-16, the command frames Rcp9200 builds (compared
 * without their CRC) and reply frames fed to RcpResponse and reported through Recorder, which
 * RcpApi2JackTest also uses. The expected strings show the layout: BB, type, code, a 2-byte
 * length, the payload, 7E, then the 2-byte CRC.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RCP frame rules the audio-jack write and verify screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RcpFrameTest {
	private static final byte[] EPC = RcpLib.convertStringToByteArray("E20034120000000000001234");

	private static int[] ints(byte[] b) {
		int[] r = new int[b.length];
		// Sign-extends, so bytes from 0x80 upward become negative ints before Chk_CRC sees them.
		for (int i = 0; i < b.length; i++) r[i] = b[i];
		return r;
	}

	/** Frame without its two CRC bytes, checking the CRC on the way. */
	private static byte[] body(RcpPacket p) {
		assertTrue(RcpLib.Chk_CRC(ints(Arrays.copyOf(p.packet, p.packet_len))));
		// packet_len counts the two CRC bytes, which are dropped here.
		return Arrays.copyOf(p.packet, p.packet_len - 2);
	}

	@Test
	public void crcIsCcittAndChecksWholeFrame() {
		// 0x29B1 is the standard check value of CRC-16/CCITT-FALSE over "123456789".
		assertEquals(0x29B1, CRCCalculator.Cal_CRC16("123456789".getBytes(), 9));
		byte[] frame = new RCPCommandBuilder().StopAutoRead();
		assertTrue(RcpLib.Chk_CRC(ints(frame)));
		// A single flipped bit in the command code must fail the check.
		frame[2] ^= 1;
		assertFalse(RcpLib.Chk_CRC(ints(frame)));
	}

	@Test
	public void commandsOfTheWriteAndVerifyScreensEncode() {
		Rcp9200 rcp = new Rcp9200();
		RcpPacket p = RcpPacket.getInstance();

		rcp.startReadTagsWithRssi(p, 0, 0, 10);
		// The 5-byte payload ends with the 10 passed in (0A), and the length field reads 0005.
		assertArrayEquals(RcpLib.convertStringToByteArray("BB00230005020000000A7E"), body(p));
		rcp.startReadTags(p, 0, 0, 0);
		assertArrayEquals(RcpLib.convertStringToByteArray("BB0022000502000000007E"), body(p));
		rcp.stopReadTags(p);
		assertArrayEquals(RcpLib.convertStringToByteArray("BB002800007E"), body(p));
		rcp.setOutputPowerLevel(p, (byte) 10);
		assertArrayEquals(RcpLib.convertStringToByteArray("BB00B200010A7E"), body(p));

		// as RcpApi2.readFromTagMemory(0, epc, 0, 0, 0): the whole reserved bank
		RcpTypeCTag read = new RcpTypeCTag(EPC.length, 0);
		read.epc = EPC;
		rcp.readFromTagMemory(p, read);
		// Length 0x17 = 4 password + 2 EPC length + 12 EPC + 1 bank + 2 address + 2 word count.
		assertArrayEquals(RcpLib.convertStringToByteArray("BB00290017" + "00000000000C" + "E20034120000000000001234" + "00" + "0000" + "0000" + "7E"), body(p));

		// as RcpApi2.writeToTagMemory(0x89898989, epc, 1, 2, newEpc)
		byte[] newEpc = RcpLib.convertStringToByteArray("313233161FF0123456789ABC");
		RcpTypeCTag write = new RcpTypeCTag(EPC.length, newEpc.length / 2);
		write.password = 0x89898989L;
		write.epc = EPC;
		write.memory_bank = 1;
		write.start_address = 2;
		write.data = newEpc;
		rcp.writeToTagMemory(p, write);
		// Length 0x23 = 23 + 12 data bytes; 0006 is the 12 data bytes counted as words.
		assertArrayEquals(RcpLib.convertStringToByteArray("BB00460023" + "89898989000C" + "E20034120000000000001234" + "01" + "0002" + "0006"
				+ "313233161FF0123456789ABC" + "7E"), body(p));

		// as RcpApi2.lockTagMemory(0x89898989, epc, 0x300C0)
		RcpTypeCTag lock = new RcpTypeCTag(EPC.length, 0);
		lock.password = 0x89898989L;
		lock.epc = EPC;
		lock.lock_mask = 0x300C0;
		rcp.lockTagMemory(p, lock);
		// Length 0x15 = 4 + 2 + 12 + 3, with the lock mask in three bytes.
		assertArrayEquals(RcpLib.convertStringToByteArray("BB00820015" + "89898989000C" + "E20034120000000000001234" + "0300C0" + "7E"), body(p));
	}

	/** Records what RcpResponse reports to an iRcpEvent2 listener. */
	static class Recorder implements iRcpEvent2 {
		/**
		 * Reports may arrive on another thread while tests read the list.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();
		private static String hex(int[] d) { return com.talvivan.utility.EpcConverter.toString(0, d); }
		/**
		 * There is no zero padding, so code 0x05 would read "success 5".
		 */
		public void onSuccessReceived(int[] data, int code) { calls.add("success " + Integer.toHexString(code & 0xFF)); }
		public void onTxPowerLevelReceived(int level) { calls.add("power " + level); }
		public void onBatteryStateReceived(int[] data) { calls.add("battery"); }
		public void onFailureReceived(int[] data) { calls.add("failure " + hex(data)); }
		public void onReaderInfoReceived(int[] data) { calls.add("info"); }
		public void onRegionReceived(int region) { calls.add("region"); }
		public void onResetReceived() { calls.add("reset"); }
		public void onSelectParamReceived(int[] data) { calls.add("select"); }
		public void onQueryParamReceived(int[] data) { calls.add("query"); }
		public void onChannelReceived(int channel, int offset) { calls.add("channel"); }
		public void onFhLbtReceived(int[] data) { calls.add("fhlbt"); }
		public void onTagReceived(int[] data) { calls.add("tag " + hex(data)); }
		public void onTagWithRssiReceived(int[] data, int rssi) { calls.add("tag " + hex(data) + " rssi " + rssi); }
		public void onTagMemoryReceived(int[] data) { calls.add("memory " + hex(data)); }
		public void onTagMemoryLongReceived(int[] data) { calls.add("long"); }
		public void onSessionReceived(int session) { calls.add("session"); }
		public void onGenericTransportReceived(int lengthInBits, int[] data) { calls.add("generic"); }
	}

	private static byte[] reply(int type, int code, String payloadHex) {
		byte[] payload = RcpLib.convertStringToByteArray(payloadHex);
		byte[] f = new RCPCommandBuilder().RCPCommand((byte) code, payload, payload.length);
		// Changing the type invalidates the builder's CRC, so it is recomputed over all but the
		// last two bytes, high byte first.
		f[1] = (byte) type;
		int crc = CRCCalculator.Cal_CRC16(f, f.length - 2);
		f[f.length - 2] = (byte) (crc >> 8);
		f[f.length - 1] = (byte) crc;
		return f;
	}

	@Test
	public void responsesReachTheListener() {
		RcpResponse response = new RcpResponse(RcpResponse.targetType.PR9200);
		Recorder r = new Recorder();
		response.setRcpEvent(r);
		com.talvivan.common.OnBytesAvailableListener in = response.getOnBytesAvailableListener();

		// Type 2 frames carry tag reports: 0x22 plain, 0x23 with an RSSI trailer.
		in.onBytesAvailable(reply(2, 0x22, "3000E20034120000000000001234"));
		in.onBytesAvailable(reply(2, 0x23, "3000E20034120000000000001234" + "64640A0A"));
		in.onBytesAvailable(reply(1, 0x29, "0000000089898989"));
		in.onBytesAvailable(reply(1, 0x28, ""));
		// Code 0xFF is reported as a failure carrying its payload.
		in.onBytesAvailable(reply(1, 0xFF, "03"));
		byte[] corrupt = reply(1, 0x46, "");
		// With an empty payload byte 5 is the 7E end mark. Zeroing it must make RcpResponse drop
		// the frame, so it adds nothing to calls.
		corrupt[5] = 0;
		in.onBytesAvailable(corrupt);

		assertEquals(Arrays.asList(
				"tag 3000E20034120000000000001234",
				"tag 3000E20034120000000000001234 rssi -29",
				"memory 0000000089898989",
				"success 28",
				"failure 03"), r.calls);
	}
}
