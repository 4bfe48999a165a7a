package com.talvivan.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import com.talvivan.rcp.RcpLib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** What audioTransmitter plays on the data (left) channel, audioReceiver decodes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPathTest.LeftChannelTrack.class)
public class AudioPathTest {
	static audioReceiver rx;

	/** AudioTrack whose 16-bit writes go, left channel only, to rx. */
	@Implements(AudioTrack.class)
	public static class LeftChannelTrack extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			short[] left = new short[size / 2];
			for (int i = 0; i < left.length; i++) left[i] = data[off + 2 * i];
			rx.decode(left, 0, left.length);
			return size;
		}
	}

	@Test
	public void transmittedFramesDecodeToTheSameBytes() throws Exception {
		// 40 ms of stereo output, as a phone reports it (Robolectric's default is too small to
		// hold the preamble)
		ShadowAudioTrack.setMinBufferSize(7056);
		List<byte[]> frames = new CopyOnWriteArrayList<>();
		rx = new audioReceiver();
		rx.registerBytesAvailableListener(frames::add);
		audioTransmitter tx = new audioTransmitter();
		tx.start();
		byte[] write = RcpLib.convertStringToByteArray("BB00460023" + "89898989000C" + "E20034120000000000001234" + "01000200063132"
				+ "33161FF0123456789ABC7E0000");
		byte[] stop = RcpLib.convertStringToByteArray("BB002800007EFFFF");
		tx.modulator(write);
		tx.modulator(stop);
		for (int i = 0; i < 100 && frames.size() < 2; i++) Thread.sleep(20);
		tx.stop();

		assertEquals(2, frames.size());
		assertArrayEquals(write, frames.get(0));
		assertArrayEquals(stop, frames.get(1));
	}
}
