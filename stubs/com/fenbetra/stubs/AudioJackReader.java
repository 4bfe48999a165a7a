/*
 * Stand-in for the audio-jack UHF reader (the headset-jack RFID reader driven through
 * com.talvivan.rcp.RcpApi2 over AudioIo). It hears what the app plays on the jack's data (left)
 * channel, decodes the RCP commands, works on its own simulated Gen2 tags and answers on the
 * microphone line in the same audio modulation. The host (a Robolectric AudioTrack/AudioRecord
 * shadow, see src/test .../stubs/AudioJackTrack) feeds play() and drains record(), both paced in
 * real time at 44.1 kHz.
 *
 * Commands answered (codes as com.talvivan.rcp.Rcp9200 encodes them): start reading 0x22 (plain
 * reports) / 0x23 (reports with 4 RSSI bytes), one report per tag per 100 ms round, for as many
 * rounds as the option field asks (0 = until stopped); stop 0x28 (ack); read memory 0x29 (data,
 * word count 0 = rest of the bank); write memory 0x46, lock 0x82, output power 0xB2 (acks). Tags
 * keep what is written: reserved bank (kill and access passwords) and EPC bank, with Gen2 lock
 * rules (a password-locked field needs the access password, a perma+password-locked one is
 * closed). Failures come as 0xFF with one error byte: 01 no such tag, 02 outside memory, 03 locked,
 * 04 command not supported.
 */
package com.fenbetra.stubs;

import com.talvivan.audio.audioReceiver;
import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.rcp.CRCCalculator;
import com.talvivan.rcp.RcpLib;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioJackReader {
	private static final int SAMPLE_RATE = 44100;
	private static final int ROUND_SAMPLES = SAMPLE_RATE / 10;
	private static final int NO_TAG = 1, OVERRUN = 2, LOCKED = 3, UNSUPPORTED = 4;

	/** One Gen2 tag: reserved bank (kill, access), EPC bank (CRC, PC, EPC) and the lock bits. */
	private static class Tag {
		final byte[] reserved = new byte[8];
		byte[] epcBank;
		int lockBits;
		int rssi;

		byte[] epc() { return Arrays.copyOfRange(epcBank, 4, epcBank.length); }
		long access() { return word32(reserved, 4); }
	}

	private final List<Tag> tags = new ArrayList<>();
	private final audioReceiver demodulator = new audioReceiver();
	private final ArrayDeque<short[]> out = new ArrayDeque<>();
	private int outPos = 0;
	private int reading = 0;
	private int roundsLeft = 0;
	private int sinceRound = 0;

	/** Tags in the field, each given by its EPC in hex. */
	public AudioJackReader(String... epcs) {
		for (String hex : epcs) {
			byte[] epc = RcpLib.convertStringToByteArray(hex);
			Tag t = new Tag();
			t.epcBank = new byte[4 + epc.length];
			int pc = (epc.length / 2) << 11;
			t.epcBank[2] = (byte) (pc >> 8);
			t.epcBank[3] = (byte) pc;
			System.arraycopy(epc, 0, t.epcBank, 4, epc.length);
			t.rssi = 200 - 30 * tags.size();
			tags.add(t);
		}
		demodulator.registerBytesAvailableListener(new OnBytesAvailableListener() {
			public void onBytesAvailable(byte[] frame) {
				command(frame);
			}
		});
	}

	/** The EPC tag i now holds, in hex. */
	public synchronized String epc(int i) {
		return RcpLib.byte2str(tags.get(i).epc());
	}

	/** Sets tag i's reserved bank (kill and access passwords, 16 hex digits), as another system left it. */
	public synchronized void setReserved(int i, String hex) {
		System.arraycopy(RcpLib.convertStringToByteArray(hex), 0, tags.get(i).reserved, 0, 8);
	}

	/** Tag i's reserved bank (kill and access passwords) in hex. */
	public synchronized String reserved(int i) {
		return RcpLib.byte2str(tags.get(i).reserved);
	}

	/** Tag i's lock bits: two a field (password-locked, permanent) for kill, access, EPC, TID, user. */
	public synchronized int lockBits(int i) {
		return tags.get(i).lockBits;
	}

	/** What the app plays: interleaved stereo, data on the left channel. */
	public void play(short[] stereo, int off, int len) {
		short[] left = new short[len / 2];
		for (int i = 0; i < left.length; i++) left[i] = stereo[off + 2 * i];
		synchronized (this) {
			demodulator.decode(left, 0, left.length);
		}
		pace(left.length);
	}

	/** What the app's microphone records (mono): the reader's answers, silence between them. */
	public int record(short[] buf, int off, int len) {
		synchronized (this) {
			for (int i = off; i < off + len; i++) {
				if (out.isEmpty() && reading != 0 && ++sinceRound >= ROUND_SAMPLES) inventoryRound();
				short[] head = out.peek();
				buf[i] = head == null ? 0 : head[outPos++];
				if (head != null && outPos == head.length) {
					out.poll();
					outPos = 0;
				}
			}
		}
		pace(len);
		return len;
	}

	private static void pace(int samples) {
		try {
			Thread.sleep(samples * 1000L / SAMPLE_RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void inventoryRound() {
		sinceRound = 0;
		for (Tag t : tags) {
			byte[] pcEpc = Arrays.copyOfRange(t.epcBank, 2, t.epcBank.length);
			if (reading == 0x23) {
				pcEpc = Arrays.copyOf(pcEpc, pcEpc.length + 4);
				pcEpc[pcEpc.length - 4] = (byte) t.rssi;
				pcEpc[pcEpc.length - 3] = (byte) t.rssi;
				pcEpc[pcEpc.length - 2] = 20;
				pcEpc[pcEpc.length - 1] = 20;
			}
			send(2, reading, pcEpc);
		}
		if (roundsLeft > 0 && --roundsLeft == 0) reading = 0;
	}

	private void command(byte[] f) {
		int code = f[2] & 0xFF;
		byte[] p = Arrays.copyOfRange(f, 5, f.length - 3);
		switch (code) {
			case 0x22:
			case 0x23:
				reading = code;
				roundsLeft = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
				sinceRound = ROUND_SAMPLES;
				break;
			case 0x28:
				reading = 0;
				send(1, code, new byte[0]);
				break;
			case 0xB2:
				send(1, code, new byte[0]);
				break;
			case 0x29:
			case 0x46:
			case 0x82:
				tagAccess(code, p);
				break;
			default:
				send(1, 0xFF, new byte[] {UNSUPPORTED});
		}
	}

	/** Payload: password(4), EPC length(2), EPC, then bank(1) start(2) words(2) [data] or lock(3). */
	private void tagAccess(int code, byte[] p) {
		int epcLen = ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
		byte[] epc = Arrays.copyOfRange(p, 6, 6 + epcLen);
		Tag tag = null;
		for (Tag t : tags) if (Arrays.equals(t.epc(), epc)) tag = t;
		if (tag == null) {
			send(1, 0xFF, new byte[] {NO_TAG});
			return;
		}
		boolean secured = tag.access() == 0 || word32(p, 0) == tag.access();
		int at = 6 + epcLen;
		if (code == 0x82) {
			if (!secured) {
				send(1, 0xFF, new byte[] {LOCKED});
				return;
			}
			int lock = ((p[at] & 0xFF) << 16) | ((p[at + 1] & 0xFF) << 8) | (p[at + 2] & 0xFF);
			int mask = (lock >> 10) & 0x3FF;
			tag.lockBits = (tag.lockBits & ~mask) | (lock & mask);
			send(1, code, new byte[0]);
			return;
		}
		int bank = p[at];
		int start = ((p[at + 1] & 0xFF) << 8) | (p[at + 2] & 0xFF);
		int words = ((p[at + 3] & 0xFF) << 8) | (p[at + 4] & 0xFF);
		byte[] mem = bank == 0 ? tag.reserved : bank == 1 ? tag.epcBank : null;
		if (mem == null || start * 2 > mem.length || (words == 0 && code == 0x46)) {
			send(1, 0xFF, new byte[] {OVERRUN});
			return;
		}
		if (words == 0) words = mem.length / 2 - start;
		if ((start + words) * 2 > mem.length) {
			send(1, 0xFF, new byte[] {OVERRUN});
			return;
		}
		for (int w = start; w < start + words; w++) {
			int field = bank == 0 ? w / 2 : 2;
			boolean pwd = (tag.lockBits >> (9 - 2 * field) & 1) != 0;
			boolean perma = (tag.lockBits >> (8 - 2 * field) & 1) != 0;
			boolean checked = bank == 0 || code == 0x46;
			if (checked && pwd && (perma || !secured)) {
				send(1, 0xFF, new byte[] {LOCKED});
				return;
			}
		}
		if (code == 0x29) {
			send(1, code, Arrays.copyOfRange(mem, start * 2, (start + words) * 2));
		} else {
			System.arraycopy(p, at + 5, mem, start * 2, words * 2);
			send(1, code, new byte[0]);
		}
	}

	private static long word32(byte[] b, int at) {
		return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16) | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
	}

	/** Frame BB type code len payload 7E crc, modulated as the app's transmitter does. */
	private void send(int type, int code, byte[] payload) {
		byte[] f = new byte[payload.length + 8];
		f[0] = (byte) 0xBB;
		f[1] = (byte) type;
		f[2] = (byte) code;
		f[3] = (byte) (payload.length >> 8);
		f[4] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 5, payload.length);
		f[f.length - 3] = 0x7E;
		int crc = CRCCalculator.Cal_CRC16(f, f.length - 2);
		f[f.length - 2] = (byte) (crc >> 8);
		f[f.length - 1] = (byte) crc;
		out.add(modulate(f));
	}

	/**
	 * Preamble of 11 sine periods (147 samples) and 3 silent symbols; each byte as 4 pilot '1',
	 * start '0', 8 data bits LSB first, end '1' and 5 silent symbols. A symbol is a short negative
	 * pulse, then a hold level, 18 samples for '1' and 36 for '0' or silence.
	 */
	private static short[] modulate(byte[] frame) {
		short[] s = new short[11 * 147 + 3 * 36 + frame.length * (4 * 18 + 36 + 8 * 36 + 18 + 5 * 36)];
		int n = 0;
		for (int i = 0; i < 11 * 147; i++) s[n++] = (short) (Math.sin(2 * Math.PI * (i % 147) / 147) * 32767);
		n += 3 * 36;
		short[] pulse = {0, (short) 0xAADB, (short) 0x8800, (short) 0xAADB, 0};
		for (byte b : frame) {
			int[] bits = new int[14];
			Arrays.fill(bits, 0, 4, 1);
			for (int i = 0; i < 8; i++) bits[5 + i] = (b >> i) & 1;
			bits[13] = 1;
			for (int bit : bits) {
				int len = bit == 1 ? 18 : 36;
				for (int i = 0; i < len; i++) s[n + i] = i < pulse.length ? pulse[i] : (short) 0x05FF;
				n += len;
			}
			n += 5 * 36;
		}
		return Arrays.copyOf(s, n);
	}
}
