/*
 * Encodes PR9200 commands into frames without sending them: a public method puts its frame into
 * the caller's RcpPacket through send and returns true. The only false result comes from
 * setTypeCSelectParam, which leaves the packet untouched when the mask is too short. Payloads are
 * either an int list cut to bytes by the varargs cmd, or a ByteArrayOutputStream filled by helpers
 * such as tagHead, memAccess and with. Either way the payload reaches the builder with its command
 * code. Apart from the builder nothing is kept between calls, so commands can be encoded in any
 * order.
 */
package com.talvivan.rcp;

import java.io.ByteArrayOutputStream;

/**
 * PR9200 command encoder. Frames are built by RCPCommandBuilder (BB 00 code lenHi lenLo payload 7E
 * crcHi crcLo); every reply, tag reports included, carries the code of its command, which is the
 * code RcpResponse dispatches on. Multi-byte numbers are big-endian. A tag access starts with the
 * access password (4 bytes), the EPC length in bytes (2) and the EPC, then bank (1), start word
 * (2) and word count (2).
 */
public class Rcp9200 implements iRcp {
	/**
	 * Protected so that Rcp9000 can build its auto-read and channel frames with the same builder.
	 */
	protected final RCPCommandBuilder builder = new RCPCommandBuilder();

	/**
	 * The packet refers to this array itself, not a copy, and packet_len always equals its length;
	 * the unconditional true is what every encoder returns on success.
	 */
	protected boolean send(RcpPacket p, byte[] frame) {
		p.packet = frame;
		p.packet_len = frame.length;
		return true;
	}

	/**
	 * Each int is cast to byte, keeping only its low 8 bits, so callers split wider values
	 * themselves: idle 0x1234 given as idle >> 8, idle becomes 12 34.
	 */
	private boolean cmd(RcpPacket p, int code, int... payload) {
		byte[] b = new byte[payload.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) payload[i];
		return send(p, builder.RCPCommand((byte) code, b, b.length));
	}

	private boolean cmd(RcpPacket p, int code, ByteArrayOutputStream payload) {
		byte[] b = payload.toByteArray();
		return send(p, builder.RCPCommand((byte) code, b, b.length));
	}

	/**
	 * Writes the low bytes of value, most significant first; higher bytes are dropped, e.g. value
	 * 0x01020304 with bytes 3 gives 02 03 04.
	 */
	private static void put(ByteArrayOutputStream o, long value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--) o.write((int) (value >>> (8 * i)));
	}

	/**
	 * The EPC length is counted in bytes, so a 12-byte EPC is preceded by 00 0C.
	 */
	private static ByteArrayOutputStream tagHead(RcpTypeCTag t) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		put(o, t.password, 4);
		put(o, t.epc.length, 2);
		o.write(t.epc, 0, t.epc.length);
		return o;
	}

	/**
	 * data_length counts 16-bit words, so with data the write takes data_length * 2 bytes from
	 * t.data: data_length 2 sends 4 bytes. A shorter t.data makes write throw
	 * IndexOutOfBoundsException.
	 */
	private static ByteArrayOutputStream memAccess(RcpTypeCTag t, int bank, boolean withData) {
		ByteArrayOutputStream o = tagHead(t);
		o.write(bank);
		put(o, t.start_address, 2);
		put(o, t.data_length, 2);
		if (withData) o.write(t.data, 0, t.data_length * 2);
		return o;
	}

	/**
	 * Appends one trailing byte (option, retry or recom) and returns the same stream so the call
	 * can wrap a helper.
	 */
	private static ByteArrayOutputStream with(ByteArrayOutputStream o, int last) {
		o.write(last);
		return o;
	}

	/**
	 * tagCount and period keep only their low byte; option goes as two bytes, high then low.
	 */
	private boolean startRead(RcpPacket p, int code, int tagCount, int period, int option) {
		return cmd(p, code, 0x02, tagCount, period, option >> 8, option);
	}

	public boolean setReaderPowerManagement(RcpPacket p, int idle) { return cmd(p, 0x58, idle >> 8, idle); }
	public boolean getReaderInfo(RcpPacket p, int infoType) { return send(p, builder.ReaderInformationCmd((byte) infoType)); }
	public boolean getRegion(RcpPacket p) { return send(p, builder.RegionCmd()); }
	public boolean setRegion(RcpPacket p, int region) { return send(p, builder.RegionCmd((byte) region)); }
	public boolean resetReader(RcpPacket p) { return cmd(p, 0x08); }
	public boolean getTypeCSelectParam(RcpPacket p) { return cmd(p, 0x0B); }

	/**
	 * length is in bits and rounded up to whole bytes, e.g. length 12 needs 2 mask bytes. A longer
	 * mask is cut to that size, and a null or shorter one yields false.
	 */
	public boolean setTypeCSelectParam(RcpPacket p, RcpTypeCSelect s) {
		int maskBytes = (s.length + 7) / 8;
		if (s.mask == null || s.mask.length < maskBytes) return false;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(s.target);
		o.write(s.action);
		o.write(s.memoryBank);
		put(o, s.pointer, 4);
		o.write(s.length);
		o.write(s.truncate);
		o.write(s.mask, 0, maskBytes);
		return cmd(p, 0x0C, o);
	}

	public boolean getTypeCQueryParam(RcpPacket p) { return cmd(p, 0x0D); }

	/**
	 * Each of the seven query fields is sent as a single byte in this order.
	 */
	public boolean setTypeCQueryParam(RcpPacket p, RcpTypeCQuery q) {
		return cmd(p, 0x0E, q.queryDR, q.queryM, q.trext, q.sel, q.session, q.target, q.slot_num);
	}

	public boolean getCurrChannel(RcpPacket p) { return cmd(p, 0x11); }
	public boolean setCurrChannel(RcpPacket p, RcpChannelInfo c) { return cmd(p, 0x12, c.channel_num, c.channel_offset); }
	public boolean getSession(RcpPacket p) { return cmd(p, 0x2E); }
	public boolean setSession(RcpPacket p, int session) { return cmd(p, 0x2F, session); }
	public boolean getFhLbtParam(RcpPacket p) { return cmd(p, 0x13); }

	public boolean setFhLbtParam(RcpPacket p, RcpFhLbtParam f) {
		// The four timing and level values are 16-bit and split high then low; the three mode
		// fields are one byte each.
		return cmd(p, 0x14, f.readtime >> 8, f.readtime, f.idletime >> 8, f.idletime, f.sensetime >> 8, f.sensetime,
				f.lbtlevel >> 8, f.lbtlevel, f.fhmode, f.lbtmode, f.cwmode);
	}

	public boolean getOutputPowerLevel(RcpPacket p) { return cmd(p, 0xB3); }
	public boolean setOutputPowerLevel(RcpPacket p, byte power) { return cmd(p, 0xB2, power); }
	public boolean setRfCw(RcpPacket p, int mode) { return cmd(p, 0x17, mode); }
	/**
	 * Always reads bank 3, whatever t.memory_bank holds.
	 */
	public boolean ReadTypeCUserData(RcpPacket p, RcpTypeCTag t) { return cmd(p, 0x29, memAccess(t, 3, false)); }
	public boolean readFromTagMemory(RcpPacket p, RcpTypeCTag t) { return cmd(p, 0x29, memAccess(t, t.memory_bank, false)); }
	public boolean readFromTagMemoryParam(RcpPacket p, RcpTypeCTag t, int option) { return cmd(p, 0x29, with(memAccess(t, t.memory_bank, false), option)); }
	public boolean readLongTag(RcpPacket p, RcpTypeCTag t) { return cmd(p, 0x2A, memAccess(t, t.memory_bank, false)); }
	public boolean getFreqHoppingTable(RcpPacket p) { return cmd(p, 0x30); }

	/** Payload 02, tag count, period, option (2): reports come back as 0x22 (PC+EPC). */
	public boolean startReadTags(RcpPacket p, int tagCount, int period, int option) { return startRead(p, 0x22, tagCount, period, option); }
	/** As startReadTags; reports come back as 0x23 (PC+EPC, then 4 RSSI bytes). */
	public boolean startReadTagsWithRssi(RcpPacket p, int tagCount, int period, int option) { return startRead(p, 0x23, tagCount, period, option); }

	/**
	 * The TID bit count, bank and address take one byte each, after the leading 02 and before the
	 * usual count, period and option.
	 */
	public boolean startReadTagsEx2(RcpPacket p, int tidBits, int tidBank, int tidAddress, int tagCount, int period, int option) {
		return cmd(p, 0x25, 0x02, tidBits, tidBank, tidAddress, tagCount, period, option >> 8, option);
	}

	/**
	 * Stopping uses the builder's own frame rather than a code from this class.
	 */
	public boolean stopReadTags(RcpPacket p) { return send(p, builder.StopAutoRead()); }
	public boolean writeToTagMemory(RcpPacket p, RcpTypeCTag t) { return cmd(p, 0x46, memAccess(t, t.memory_bank, true)); }
	public boolean writeToTagMemoryParam(RcpPacket p, RcpTypeCTag t, int option) { return cmd(p, 0x46, with(memAccess(t, t.memory_bank, true), option)); }
	public boolean blockwriteToTagMemory(RcpPacket p, RcpTypeCTag t) { return cmd(p, 0x47, memAccess(t, t.memory_bank, true)); }
	public boolean blockeraseTagMemory(RcpPacket p, RcpTypeCTag t) { return cmd(p, 0x48, memAccess(t, t.memory_bank, false)); }
	/**
	 * A kill frame is the tag head followed by the single recom byte; it has no bank or word
	 * fields.
	 */
	public boolean killTag(RcpPacket p, RcpTypeCTag t) { return cmd(p, 0x65, with(tagHead(t), t.recom)); }

	/** Lock: tag head, then the 20-bit mask/action field in 3 bytes. */
	public boolean lockTagMemory(RcpPacket p, RcpTypeCTag t) {
		ByteArrayOutputStream o = tagHead(t);
		put(o, t.lock_mask, 3);
		return cmd(p, 0x82, o);
	}

	/**
	 * The same frame as lockTagMemory, with the retry byte appended.
	 */
	public boolean lockTagMemoryParam(RcpPacket p, RcpTypeCTag t, int retry) {
		ByteArrayOutputStream o = tagHead(t);
		put(o, t.lock_mask, 3);
		return cmd(p, 0x82, with(o, retry));
	}

	public boolean getTemperature(RcpPacket p) { return cmd(p, 0xB7); }
	public boolean getRssi(RcpPacket p) { return cmd(p, 0xC5); }
	public boolean updateRegistry(RcpPacket p, int items) { return cmd(p, 0xD2, items); }
	public boolean eraseRegistry(RcpPacket p, int items) { return cmd(p, 0xD3, items); }
	public boolean getRegistry(RcpPacket p, int items) { return cmd(p, 0xD4, items); }
	public boolean getBeep(RcpPacket p) { return cmd(p, 0xAA); }
	public boolean setBeep(RcpPacket p, boolean enable) { return cmd(p, 0xAB, enable ? 1 : 0); }
	/**
	 * value is sent as two bytes, high then low, after the one-byte ADC number.
	 */
	public boolean calGpAdc(RcpPacket p, int adc, int value) { return cmd(p, 0x85, adc, value >> 8, value); }
	public boolean testReader(RcpPacket p, int data) { return cmd(p, 0x87, data); }

	/** Generic transport: tag head, ts, rm, data length (2), data. */
	public boolean genericTransport(RcpPacket p, RcpTypeCTag t) {
		// The length field comes from data_length, but the whole of t.data is written, so the two
		// are set separately by the caller.
		ByteArrayOutputStream o = tagHead(t);
		o.write(t.ts);
		o.write(t.rm);
		put(o, t.data_length, 2);
		o.write(t.data, 0, t.data.length);
		return cmd(p, 0x4D, o);
	}

	/** Sends the caller's bytes as they are. */
	public boolean nativeRcp(RcpPacket p, byte[] frame) { return send(p, frame); }
	public boolean authentication(RcpPacket p, boolean usePcCrc, byte[] message, byte[] mask) { return cmd(p, 0x84, auth(usePcCrc, message, mask)); }
	public boolean authenticationEx(RcpPacket p, boolean usePcCrc, byte[] message, byte[] mask) { return cmd(p, 0x86, auth(usePcCrc, message, mask)); }

	/**
	 * The message is preceded by its two-byte length, while the mask follows with no length of its
	 * own.
	 */
	private static ByteArrayOutputStream auth(boolean usePcCrc, byte[] message, byte[] mask) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(usePcCrc ? 1 : 0);
		put(o, message.length, 2);
		o.write(message, 0, message.length);
		o.write(mask, 0, mask.length);
		return o;
	}

	public boolean untraceable(RcpPacket p, byte[] a, byte[] b, byte c, byte d, byte e, byte f, byte g) { return cmd(p, 0x4E, untrace(a, b, c, d, e, f, g)); }
	public boolean untraceableEx(RcpPacket p, byte[] a, byte[] b, byte c, byte d, byte e, byte f, byte g) { return cmd(p, 0x4F, untrace(a, b, c, d, e, f, g)); }

	/** Each array is preceded by its length (1 byte); the five single bytes follow. */
	private static ByteArrayOutputStream untrace(byte[] a, byte[] b, byte c, byte d, byte e, byte f, byte g) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(a.length);
		o.write(a, 0, a.length);
		o.write(b.length);
		o.write(b, 0, b.length);
		o.write(c);
		o.write(d);
		o.write(e);
		o.write(f);
		o.write(g);
		return o;
	}

	/**
	 * The password is written at whatever length it is given, unlike tagHead, which always writes
	 * four bytes.
	 */
	public boolean readSignature(RcpPacket p, byte[] password, byte[] epc, byte data, byte rfu) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(password, 0, password.length);
		put(o, epc.length, 2);
		o.write(epc, 0, epc.length);
		o.write(data);
		o.write(rfu);
		return cmd(p, 0x4C, o);
	}

	/**
	 * These test frames come whole from the builder, with no payload assembled here.
	 */
	public boolean FERtest(RcpPacket p) { return send(p, builder.Fer()); }
	public boolean loopBackTest(RcpPacket p) { return send(p, builder.Loopback()); }
	public boolean waveTest(RcpPacket p, int mode) { return send(p, builder.AudioTone(mode)); }
}
