package com.fenbetra.stubs;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Puts an AudioJackReader on the headset jack of the Robolectric host: what the app writes to an
 * AudioTrack (16-bit) goes to the reader, and AudioRecord reads what the reader answers. Use with
 * {@code @Config(shadows = AudioJackTrack.class)} and call plug() first.
 */
@Implements(AudioTrack.class)
public class AudioJackTrack extends ShadowAudioTrack {
	private static AudioJackReader reader;

	@SuppressWarnings("deprecation")
	public static void plug(final AudioJackReader r) {
		reader = r;
		// 40 ms of stereo output, as a phone reports it; Robolectric's default is shorter than the
		// transmitter's preamble, which then never leaves its queue
		ShadowAudioTrack.setMinBufferSize(7056);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				return r.record(buf, off, size);
			}
		});
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
	}

	@Resetter
	public static void unplug() {
		reader = null;
	}

	@Implementation
	protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
		if (reader != null) reader.play(data, off, size);
		return size;
	}
}
