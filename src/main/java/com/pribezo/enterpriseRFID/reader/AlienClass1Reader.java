/*
 * Drives one login session on a reader's command port and turns each typed setter, getter or tag
 * action into one text command. Every command goes through command, which writes the line with
 * send and blocks in readReply for the 0-terminated answer. open must succeed first; any timeout
 * or I/O failure closes the socket, so later commands fail with a connection exception until open
 * is called again.
 */
package com.pribezo.enterpriseRFID.reader;

import com.pribezo.enterpriseRFID.tags.Tag;
import com.pribezo.enterpriseRFID.tags.TagUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client for a fixed RFID reader's TCP command port.
 * <p>Everything the reader sends ends with a 0 byte. On connect it sends a greeting ending in
 * "Username>"; the client answers with the user name, the reader asks "Password>", the client
 * answers with the password, and the reader answers either a line starting with "Error"
 * (refused) or a welcome. After that each command is one line ("Set Name = value",
 * "Get Name", or an action such as "ProgramEPC = ...") and the reader answers with its reply
 * text; a reply starting with "Error" is thrown as an AlienReaderException.
 */
public class AlienClass1Reader {
	/**
	 * Milliseconds; bounds the connect and, as read timeout, each single read rather than a whole
	 * reply.
	 */
	private static final int TIMEOUT = 10000;
	private String host;
	private int port = 23;
	private String username = "";
	private String password = "";
	/**
	 * Null whenever not connected: command tests it to refuse work before open or after a failure.
	 */
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public void setConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Connects and logs in; a connection still open from before is closed first. */
	public void open() throws AlienReaderConnectionException, AlienReaderTimeoutException, AlienReaderNotValidException {
		// Closing first keeps a second open from leaving the earlier socket connected.
		close();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			// Without a read timeout a silent host would block readReply forever; a timeout
			// surfaces as the InterruptedIOException caught below.
			socket.setSoTimeout(TIMEOUT);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			// A greeting ending otherwise is rejected; a host that hangs up fails inside
			// readReply, whose AlienReaderConnectionException is no IOException and passes through
			// the catches below.
			if (!readReply().endsWith("Username>")) {
				close();
				throw new AlienReaderNotValidException("No reader login at " + host + ":" + port);
			}
			send(username);
			if (!readReply().endsWith("Password>")) {
				close();
				throw new AlienReaderNotValidException("No reader login at " + host + ":" + port);
			}
			send(password);
			String welcome = readReply();
			// The reader refuses wrong credentials with an Error line; its text becomes the
			// exception message.
			if (welcome.startsWith("Error")) {
				close();
				throw new AlienReaderNotValidException(welcome);
			}
		} catch (InterruptedIOException e) {
			close();
			throw new AlienReaderTimeoutException("Reader at " + host + ":" + port + " did not answer");
		} catch (IOException | IllegalArgumentException e) {
			close();
			throw new AlienReaderConnectionException("Could not connect to " + host + ":" + port + ": " + e.getMessage());
		}
	}

	/**
	 * Does nothing when not connected, so repeated calls are harmless; command never reaches in or
	 * out once socket is null.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	public void clearTagList() throws AlienReaderException { command("Clear TagList"); }
	public void setTagStreamAddress(String address, int port) throws AlienReaderException { set("TagStreamAddress", address + ":" + port); }
	public void setRFAttenuation(int value) throws AlienReaderException { set("RFAttenuation", value); }
	public void setTagStreamFormat(String format) throws AlienReaderException { set("TagStreamFormat", format); }
	public void setTagStreamCustomFormat(String format) throws AlienReaderException { set("TagStreamCustomFormat", format); }
	public void setAcquireG2Cycles(int value) throws AlienReaderException { set("AcqG2Cycles", value); }
	public void setAcquireG2Count(int value) throws AlienReaderException { set("AcqG2Count", value); }
	public void setPersistTime(int value) throws AlienReaderException { set("PersistTime", value); }
	public void setAcquireG2Q(int value) throws AlienReaderException { set("AcqG2Q", value); }
	public void setAcquireG2Selects(int value) throws AlienReaderException { set("AcqG2Select", value); }
	public void setAutoStopTimer(int value) throws AlienReaderException { set("AutoStopTimer", value); }
	public void setAcquireG2Session(int value) throws AlienReaderException { set("AcqG2Session", value); }
	public void setAntennaSequence(String sequence) throws AlienReaderException { set("AntennaSequence", sequence); }
	public void setAcqG2Mask(String mask) throws AlienReaderException { set("AcqG2Mask", mask); }
	public void setAcqG2MaskAction(String action) throws AlienReaderException { set("AcqG2MaskAction", action); }
	public void setAcquireMode(String mode) throws AlienReaderException { set("AcquireMode", mode); }
	/**
	 * Any nonzero mode sends ON, zero sends OFF, e.g. 2 gives Set TagStreamMode = ON.
	 */
	public void setTagStreamMode(int mode) throws AlienReaderException { set("TagStreamMode", mode != 0 ? "ON" : "OFF"); }
	public void autoModeReset() throws AlienReaderException { command("AutoModeReset"); }
	public void setAutoAction(String action) throws AlienReaderException { set("AutoAction", action); }
	public void setAutoStartTrigger(int rising, int falling) throws AlienReaderException { set("AutoStartTrigger", rising + " " + falling); }
	public void setAutoTrueOutput(int value) throws AlienReaderException { set("AutoTrueOutput", value); }
	public void setAutoTruePause(int value) throws AlienReaderException { set("AutoTruePause", value); }
	public void setAutoFalseOutput(int value) throws AlienReaderException { set("AutoFalseOutput", value); }
	public void setAutoFalsePause(int value) throws AlienReaderException { set("AutoFalsePause", value); }
	public void setAutoMode(int mode) throws AlienReaderException { set("AutoMode", mode != 0 ? "ON" : "OFF"); }
	public void setProgAntenna(int antenna) throws AlienReaderException { set("ProgAntenna", antenna); }
	public void setAcqG2AccessPwd(String password) throws AlienReaderException { set("AcqG2AccessPwd", password); }
	public void setProgG2LockType(String type) throws AlienReaderException { set("ProgG2LockType", type); }
	public void unlockEPC(String accessPwd) throws AlienReaderException { command("UnlockEPC = " + accessPwd); }
	public void programEPC(String epc) throws AlienReaderException { command("ProgramEPC = " + epc); }
	public void lockEPC(String accessPwd) throws AlienReaderException { command("LockEPC = " + accessPwd); }
	public void programAccessPwd(String password) throws AlienReaderException { command("ProgramAccessPwd = " + password); }
	public void programKillPwd(String password) throws AlienReaderException { command("ProgramKillPwd = " + password); }
	public void lockAccessPwd(String accessPwd) throws AlienReaderException { command("LockAccessPwd = " + accessPwd); }
	public void lockKillPwd(String accessPwd) throws AlienReaderException { command("LockKillPwd = " + accessPwd); }

	/** Mask on memory bank {@code bank}: {@code bitLength} bits from {@code startBit}, given as hex bytes. */
	public void setAcqG2Mask(int bank, int startBit, int bitLength, String hexBytes) throws AlienReaderException {
		set("AcqG2Mask", bank + "," + startBit + "," + bitLength + "," + hexBytes);
	}

	public int getMaxAntenna() throws AlienReaderException {
		// e.g. a reply MaxAntenna = 3 gives 3; any non-numeric value, including an empty one,
		// becomes an AlienReaderException carrying the text.
		String value = get("MaxAntenna");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new AlienReaderException("Bad MaxAntenna reply: " + value);
		}
	}

	/** Reads {@code count} words from word {@code word} of memory bank {@code bank} of the tag in the field. */
	public byte[] g2Read(int bank, int word, int count) throws AlienReaderException {
		String reply = command("G2Read = " + bank + " " + word + " " + count);
		// Hex after the first '=' with whitespace removed; with no '=' the whole reply is parsed.
		// E.g. G2Read = 30 00 E2 00 yields 3000E200.
		String hex = reply.substring(reply.indexOf('=') + 1).replaceAll("\\s+", "");
		try {
			// Two hex digits per byte; with an odd digit count the last one is dropped by the
			// integer division.
			byte[] data = new byte[hex.length() / 2];
			// The byte cast keeps the low 8 bits, so E2 (226) is stored as -30.
			for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			return data;
		} catch (NumberFormatException e) {
			throw new AlienReaderException("Bad G2Read reply: " + reply);
		}
	}

	/** The tags the reader sees now; empty when there are none. */
	public Tag[] getTagList() throws AlienReaderException {
		// The reply goes to the plain text decoder, so lines not starting with Tag:, such as (No
		// Tags), give no tag.
		return TagUtil.decodeTagList(command("Get TagList"));
	}

	private void set(String name, Object value) throws AlienReaderException {
		command("Set " + name + " = " + value);
	}

	private String get(String name) throws AlienReaderException {
		String reply = command("Get " + name);
		return reply.substring(reply.indexOf('=') + 1).trim();
	}

	/**
	 * Synchronized so one thread's line and reply pair cannot interleave with another's and pick
	 * up its answer.
	 */
	private synchronized String command(String line) throws AlienReaderException {
		if (socket == null) throw new AlienReaderConnectionException("Not connected to the reader");
		try {
			send(line);
			String reply = readReply();
			// An Error reply keeps the connection open, since the exchange finished in step; only
			// timeouts and I/O failures close it.
			if (reply.startsWith("Error")) throw new AlienReaderException(reply);
			return reply;
		} catch (InterruptedIOException e) {
			// Closing matters: a late reply left on an open socket would be read as the answer to
			// the next command.
			close();
			throw new AlienReaderTimeoutException("No reply to " + line);
		} catch (IOException e) {
			close();
			throw new AlienReaderConnectionException(e.getMessage());
		}
	}

	private void send(String line) throws IOException {
		// Commands end with CRLF; ISO-8859-1 gives one byte per char, and chars above 255 are sent
		// as '?'.
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Reads up to the 0 byte that ends everything the reader sends. */
	private String readReply() throws IOException, AlienReaderConnectionException {
		// Bytes are read one at a time until a 0 or end of stream; the 0 itself is consumed and
		// not kept.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) > 0) buffer.write(b);
		// read returns -1 at end of stream: the reader hung up, so the socket is closed before
		// throwing.
		if (b < 0) {
			close();
			throw new AlienReaderConnectionException("The reader closed the connection");
		}
		return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1).trim();
	}
}
