package com.talvivan.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.talvivan.common.OnBytesAvailableListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the reader's answers from the microphone input (44.1 kHz mono) and demodulates them.
 * The reader uses the modulation of audioTransmitter's data channel: each frame starts with a
 * preamble of full sine periods, then each byte is 4 pilot '1' symbols, a start '0', 8 data bits
 * (least significant first) and an end '1', followed by silence. Every symbol starts with a short
 * negative pulse; the next pulse follows 18 samples later after a '1' and 36 after a '0'. Bytes
 * are gathered into an RCP frame (BB, type, code, length(2), payload, 7E, CRC(2)) and each whole
 * frame goes to the listener, from the capture thread.
 */
public class audioReceiver {
	private static final int SAMPLE_FREQUENCY = 44100;
	/** Dips this short are symbol pulses (3 samples sent); longer ones are the preamble's sine. */
	private static final int PULSE_MAX_WIDTH = 12;
	/** Pulse spacing below this is a '1' (18 samples), else a '0' (36 samples). */
	private static final int ONE_ZERO_SPLIT = 27;
	/** Pulse spacing above this is the silence between bytes. */
	private static final int BYTE_GAP = 54;
	/** Symbols measured per byte: 4 pilot, start and 8 data; the end pulse closes the last one. */
	private static final int SYMBOLS = 13;
	private static final int FIR_DC_LEN = 32;

	private int thresholdPreamble = 10000;
	private boolean doFirFiltering = false;
	private OnBytesAvailableListener mListener;

	private AudioRecord mAudioRecord;
	private Thread captureThread;
	private volatile boolean m_bStop = true;
	private RandomAccessFile mWave;
	private int mWaveBytes;

	public void registerBytesAvailableListener(OnBytesAvailableListener listener) {
		mListener = listener;
	}

	/** Level (of 32767) a sample must fall below to count as part of a pulse or preamble dip. */
	public void setThresholdPreamble(int threshold) {
		thresholdPreamble = threshold;
	}

	/** Band-pass the input (DC and hum removal, then smoothing) before demodulating. */
	public void setDoFirFiltering(boolean enable) {
		doFirFiltering = enable;
	}

	public void start() {
		if (!m_bStop) return;
		int channel = AudioFormat.CHANNEL_IN_MONO;
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		// one second of input, so the decoder can fall behind while a listener sends a command
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_FREQUENCY, channel, encoding), SAMPLE_FREQUENCY * 2);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_FREQUENCY, channel, encoding, size);
		mAudioRecord.startRecording();
		m_bStop = false;
		captureThread = new Thread(new Runnable() {
			public void run() {
				short[] buf = new short[2048];
				while (!m_bStop) {
					int n = mAudioRecord.read(buf, 0, buf.length);
					if (n > 0) {
						writeCapture(buf, n);
						decode(buf, 0, n);
					}
				}
			}
		});
		captureThread.start();
	}

	public void stop() {
		if (m_bStop) return;
		m_bStop = true;
		try {
			captureThread.join();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
	}

	/** Also writes what is recorded to folder/file as a 16-bit mono WAV file. */
	public synchronized void startCapture(String folder, String file) {
		try {
			stopCapture();
			mWave = new RandomAccessFile(new File(folder, file), "rw");
			mWave.setLength(0);
			mWaveBytes = 0;
			mWave.write(waveHeader(0));
		} catch (IOException e) {
			e.printStackTrace();
			if (mWave != null) {
				try {
					mWave.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
			mWave = null;
		}
	}

	public synchronized void stopCapture() {
		if (mWave == null) return;
		try {
			mWave.seek(0);
			mWave.write(waveHeader(mWaveBytes));
			mWave.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mWave = null;
	}

	private synchronized void writeCapture(short[] buf, int n) {
		if (mWave == null) return;
		ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(buf, 0, n);
		try {
			mWave.write(b.array());
			mWaveBytes += n * 2;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] waveHeader(int dataBytes) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
		h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		h.putInt(SAMPLE_FREQUENCY).putInt(SAMPLE_FREQUENCY * 2).putShort((short) 2).putShort((short) 16);
		h.put("data".getBytes()).putInt(dataBytes);
		return h.array();
	}

	/********************* demodulator ************************/
	private long sampleNo = 0;
	private long dipStart = -1;
	private long lastPulse = -1;
	private boolean synced = false;
	private int sym = 0;
	private int value = 0;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final int[] dcRing = new int[FIR_DC_LEN];
	private int dcSum = 0;
	private int dc1 = 0, dc2 = 0;

	/**
	 * Feeds recorded samples to the demodulator; each frame completed by them goes to the listener.
	 */
	public void decode(short[] samples, int off, int len) {
		for (int i = off; i < off + len; i++) {
			int x = doFirFiltering ? fir(samples[i]) : samples[i];
			if (x < -thresholdPreamble) {
				if (dipStart < 0) dipStart = sampleNo;
			} else if (dipStart >= 0) {
				if (sampleNo - dipStart <= PULSE_MAX_WIDTH) onPulse(dipStart);
				else onPreamble();
				dipStart = -1;
			}
			sampleNo++;
		}
	}

	/** Input minus its 32-sample mean (high pass), then [1 2 1]/4 (low pass). */
	private int fir(short s) {
		int slot = (int) (sampleNo % FIR_DC_LEN);
		dcSum += s - dcRing[slot];
		dcRing[slot] = s;
		int hp = s - dcSum / FIR_DC_LEN;
		int y = (dc2 + 2 * dc1 + hp) / 4;
		dc2 = dc1;
		dc1 = hp;
		return y;
	}

	private void onPreamble() {
		frame.reset();
		synced = true;
		lastPulse = -1;
		sym = 0;
	}

	private void onPulse(long t) {
		if (!synced) return;
		long d = lastPulse < 0 ? Long.MAX_VALUE : t - lastPulse;
		lastPulse = t;
		if (d > BYTE_GAP) {
			// first pulse of a byte; a byte cut short loses the frame
			if (sym != 0 && sym != SYMBOLS) waitPreamble();
			sym = 0;
			value = 0;
			return;
		}
		int bit = d < ONE_ZERO_SPLIT ? 1 : 0;
		if (sym == SYMBOLS || (sym < 4 && bit != 1) || (sym == 4 && bit != 0)) {
			waitPreamble();
			return;
		}
		if (sym > 4) value |= bit << (sym - 5);
		if (++sym == SYMBOLS) addByte(value);
	}

	private void waitPreamble() {
		synced = false;
		frame.reset();
	}

	private void addByte(int b) {
		if (frame.size() == 0 && b != 0xBB) {
			waitPreamble();
			return;
		}
		frame.write(b);
		byte[] f = frame.toByteArray();
		if (f.length >= 5 && f.length == (((f[3] & 0xFF) << 8) | (f[4] & 0xFF)) + 8) {
			waitPreamble();
			if (mListener != null) mListener.onBytesAvailable(f);
		}
	}
}
