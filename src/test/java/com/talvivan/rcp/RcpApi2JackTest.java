/*
 * Walks one tag through read, password write, lock, failed read, EPC rewrite and reread. RcpApi2
 * talks to an AudioJackReader plugged in through the AudioJackTrack shadow. Each step waits for
 * the expected report in the shared Recorder, where success strings carry the command code in hex.
 */
package com.talvivan.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbetra.stubs.AudioJackReader;
import com.fenbetra.stubs.AudioJackTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader conversation of the write screen, through RcpApi2, AudioIo and the headset jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioJackTrack.class)
public class RcpApi2JackTest {
	/**
	 * EPC the reader starts with.
	 */
	private static final String OLD = "E20034120000000000001234";
	/**
	 * Same 12-byte length as OLD, so it fits where OLD was.
	 */
	private static final String NEW = "313233161FF0123456789ABC";

	private static void await(RcpFrameTest.Recorder r, String call) throws InterruptedException {
		// Reports arrive asynchronously, so this polls up to 200 × 25 ms = 5 seconds.
		for (int i = 0; i < 200 && !r.calls.contains(call); i++) Thread.sleep(25);
		assertTrue(call + " not in " + r.calls, r.calls.contains(call));
	}

	@Test
	public void readsSecuresWritesAndRereadsATag() throws Exception {
		AudioJackReader reader = new AudioJackReader(OLD);
		AudioJackTrack.plug(reader);
		RcpFrameTest.Recorder r = new RcpFrameTest.Recorder();
		RcpApi2 api = RcpApi2.getInstance();
		api.setOnRcpEventListener(r);
		assertTrue(api.open());
		try {
			api.startReadTagsWithRssi(0, 0, 0);
			// The reported data is the 3000 PC word followed by the EPC.
			await(r, "tag 3000" + OLD + " rssi -33");
			api.stopReadTags();
			// 28 is the code of the stop frame BB 00 28.
			await(r, "success 28");
			api.readFromTagMemory(0L, RcpLib.convertStringToByteArray(OLD), 0, 0, 0);
			await(r, "memory 0000000000000000");
			// Four words of 89 written to bank 0 at address 0 set the reserved-bank passwords that
			// the lock below uses.
			api.writeToTagMemory(0L, RcpLib.convertStringToByteArray(OLD), 0, 0, RcpLib.convertStringToByteArray("8989898989898989"));
			await(r, "success 46");
			api.lockTagMemory(0x89898989L, RcpLib.convertStringToByteArray(OLD), 0x300C0);
			await(r, "success 82");
			api.readFromTagMemory(0L, RcpLib.convertStringToByteArray(OLD), 0, 0, 0);
			// After the lock, reading that bank with password 0 is expected to fail with 03.
			await(r, "failure 03");
			api.writeToTagMemory(0x89898989L, RcpLib.convertStringToByteArray(OLD), 1, 2, RcpLib.convertStringToByteArray(NEW));
			// await would find the first success 46 already recorded, so this waits for a second
			// one.
			for (int i = 0; i < 200 && r.calls.stream().filter("success 46"::equals).count() < 2; i++) Thread.sleep(25);
			api.startReadTags(0, 0, 1);
			await(r, "tag 3000" + NEW);
			// The reader itself must now hold the new EPC.
			assertEquals(NEW, reader.epc(0));
		} finally {
			api.close();
		}
	}
}
