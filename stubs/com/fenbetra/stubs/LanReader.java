/*
 * Stand-in for the fixed network RFID reader the app drives over the LAN (a device, not code).
 * It listens on 127.0.0.1 on the command port it is given (0 = any free port) and speaks the
 * protocol com.pribezo.enterpriseRFID.reader.AlienClass1Reader speaks: every output ends with a
 * 0 byte; login "Username>" / "Password>"; one command per line ("Set Name = value",
 * "Get Name", actions such as "ProgramEPC = ..."), replies ending in 0, failures as "Error ...".
 * It holds the tags it is given (addTag) as if they were in its field, with EPC, passwords and
 * locks, and filters them by the acquire mask. Once TagStreamMode and AutoMode are ON and a
 * TagStreamAddress is set, it connects there (loopback addresses only) and pushes a tag stream
 * message, in the Text or Custom format set, every 200 ms while it sees tags. sendHeartbeat sends
 * the UDP heartbeat NetworkDiscoveryListenerService listens for.
 */
package com.fenbetra.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Simulates the reader's command server and tag field in memory, with settings stored under
 * lower-cased names so command names match regardless of case, and a Set only accepted for a name
 * already among the defaults. The constructor starts two daemon threads: one accepts connections
 * and gives each its own thread, which logs in and then passes each line to execute until "quit"
 * or end of input; the other polls streamAddress every 200 ms and opens, reuses or drops the push
 * socket. Settings, tags and the mask share the object's monitor, while the client set has its own
 * lock. Every tag command acts on target(), the first tag that passes the mask. Each Get TagList
 * or stream message raises the count of every tag it lists. close() clears the open flag and
 * closes the server, client and stream sockets, which ends the threads' loops.
 */
public class LanReader implements Closeable {
	private static final String NO_TAGS = "Error: No Tags Found.";
	private static final String LOCKED = "Error: Tag memory is locked.";
	private static final String BAD_PASSWORD = "Error: Wrong access password.";

	private static class SimTag {
		String epc, access = "00000000", kill = "00000000", epcLock = "", accessLock = "", killLock = "";
		double rssi;
		int count;
		long discovered = System.currentTimeMillis();
	}

	private final String username, password;
	private final ServerSocket server;
	private final Map<String, String> settings = new HashMap<>();
	private final List<SimTag> tags = new ArrayList<>();
	private final Set<Socket> clients = new HashSet<>();
	private int[] mask; // bank, start bit, bit length; null = no mask
	private byte[] maskBytes;
	private volatile boolean open = true;
	private Socket stream;
	private String streamTarget;

	public LanReader(int commandPort, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		server = new ServerSocket(commandPort, 50, InetAddress.getLoopbackAddress());
		String[] defaults = {"ReaderName", "LanReader", "MACAddress", "02:00:00:00:00:01", "ReaderVersion", "1.0",
				"MaxAntenna", "3", "HeartbeatTime", "30", "TagStreamAddress", "", "TagStreamFormat", "Text",
				"TagStreamCustomFormat", "Tag:${TAGID}", "TagStreamMode", "OFF", "AutoMode", "OFF", "AcqG2Mask", "0",
				"AcqG2MaskAction", "Include", "AcqG2AccessPwd", "00 00 00 00", "ProgG2LockType", "Lock",
				"RFAttenuation", "0", "AcqG2Cycles", "1", "AcqG2Count", "1", "AcqG2Q", "3", "AcqG2Select", "1",
				"AcqG2Session", "1", "PersistTime", "-1", "AntennaSequence", "0", "AcquireMode", "Inventory",
				"AutoAction", "Acquire", "AutoStartTrigger", "0 0", "AutoStopTimer", "0", "AutoTrueOutput", "0",
				"AutoTruePause", "0", "AutoFalseOutput", "0", "AutoFalsePause", "0", "ProgAntenna", "0"};
		for (int i = 0; i < defaults.length; i += 2) settings.put(defaults[i].toLowerCase(Locale.ROOT), defaults[i + 1]);
		daemon(this::accept);
		daemon(this::streamLoop);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void addTag(String epc) {
		addTag(epc, -50);
	}

	public synchronized void addTag(String epc, double rssi) {
		SimTag tag = new SimTag();
		tag.epc = hex(epc);
		tag.rssi = rssi;
		tags.add(tag);
	}

	/** The EPCs of the tags in the field (hex, no spaces). */
	public synchronized List<String> tagIds() {
		List<String> ids = new ArrayList<>();
		for (SimTag t : tags) ids.add(t.epc);
		return ids;
	}

	/** A setting's current value, e.g. setting("TagStreamAddress"). */
	public synchronized String setting(String name) {
		return settings.get(name.toLowerCase(Locale.ROOT));
	}

	/** Sends one heartbeat datagram to 127.0.0.1:udpPort. */
	public void sendHeartbeat(int udpPort) throws IOException {
		String xml;
		synchronized (this) {
			xml = "<Alien-RFID-Reader-Heartbeat>\r\n"
					+ element("ReaderName") + element("MACAddress") + element("ReaderVersion") + element("HeartbeatTime")
					+ "  <IPAddress>127.0.0.1</IPAddress>\r\n  <CommandPort>" + getPort() + "</CommandPort>\r\n"
					+ "</Alien-RFID-Reader-Heartbeat>\r\n";
		}
		byte[] data = xml.getBytes(StandardCharsets.ISO_8859_1);
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
		}
	}

	public void close() {
		open = false;
		try {
			server.close();
		} catch (IOException ignored) {
		}
		synchronized (clients) {
			for (Socket s : clients) closeQuietly(s);
		}
		closeStream();
	}

	/** Runs one command line and returns the reply text. */
	public synchronized String execute(String line) {
		String cmd = line.trim();
		String lower = cmd.toLowerCase(Locale.ROOT);
		if (lower.startsWith("get ")) {
			String name = cmd.substring(4).trim();
			if (name.equalsIgnoreCase("TagList")) return tagList();
			String value = setting(name);
			return value == null ? "Error 1: Command not understood." : name + " = " + value;
		}
		if (lower.startsWith("set ")) cmd = cmd.substring(4).trim();
		int eq = cmd.indexOf('=');
		String name = (eq < 0 ? cmd : cmd.substring(0, eq)).trim();
		String value = eq < 0 ? null : cmd.substring(eq + 1).trim();
		String key = name.toLowerCase(Locale.ROOT);
		SimTag tag = target();
		switch (key) {
			case "clear taglist":
				for (SimTag t : tags) t.count = 0;
				return "Tag list has been cleared.";
			case "automodereset":
				settings.put("automode", "OFF");
				return "AutoModeReset = Success!";
			case "g2read":
				return g2Read(tag, value);
			case "programepc":
				if (tag == null) return NO_TAGS;
				if (!tag.epcLock.isEmpty() && !acquirePassword().equals(tag.access)) return LOCKED;
				String epc = hex(value);
				if (epc.isEmpty() || epc.length() % 4 != 0) return "Error: Malformed EPC.";
				tag.epc = epc;
				return "ProgramEPC = Success!";
			case "programaccesspwd":
			case "programkillpwd":
				if (tag == null) return NO_TAGS;
				String lock = key.equals("programaccesspwd") ? tag.accessLock : tag.killLock;
				if (!lock.isEmpty() && !acquirePassword().equals(tag.access)) return LOCKED;
				if (hex(value).length() != 8) return "Error: Malformed password.";
				if (key.equals("programaccesspwd")) tag.access = hex(value);
				else tag.kill = hex(value);
				return name + " = Success!";
			case "unlockepc":
			case "lockepc":
			case "lockaccesspwd":
			case "lockkillpwd":
				if (tag == null) return NO_TAGS;
				if (!hex(value).equals(tag.access)) return BAD_PASSWORD;
				String lockType = key.equals("unlockepc") ? "" : settings.get("progg2locktype");
				String current = key.endsWith("epc") ? tag.epcLock : key.equals("lockaccesspwd") ? tag.accessLock : tag.killLock;
				if (current.equalsIgnoreCase("PermaLock")) return "Error: Tag memory is permalocked.";
				if (key.endsWith("epc")) tag.epcLock = lockType;
				else if (key.equals("lockaccesspwd")) tag.accessLock = lockType;
				else tag.killLock = lockType;
				return name + " = Success!";
		}
		if (value == null || !settings.containsKey(key)) return "Error 1: Command not understood.";
		if (key.equals("acqg2mask") && !parseMask(value)) return "Error: Malformed mask.";
		settings.put(key, value);
		return name + " = " + value;
	}

	private String g2Read(SimTag tag, String value) {
		if (tag == null) return NO_TAGS;
		String[] p = value == null ? new String[0] : value.split("[\\s,]+");
		int bank, word, count;
		try {
			bank = Integer.parseInt(p[0]);
			word = Integer.parseInt(p[1]);
			count = Integer.parseInt(p[2]);
		} catch (RuntimeException e) {
			return "Error: Malformed G2Read.";
		}
		if (bank == 0 && !(tag.accessLock + tag.killLock).isEmpty() && !acquirePassword().equals(tag.access)) return LOCKED;
		String memory = memory(tag, bank);
		if ((word + count) * 4 > memory.length()) return "Error: Memory overrun.";
		return "G2Read = " + spaced(memory.substring(word * 4, (word + count) * 4), 2);
	}

	/** Bank 0: kill + access passwords; bank 1: CRC (0000), PC, EPC; other banks are empty. */
	private static String memory(SimTag tag, int bank) {
		if (bank == 0) return tag.kill + tag.access;
		if (bank == 1) return String.format("0000%04X", (tag.epc.length() / 4) << 11) + tag.epc;
		return "";
	}

	private boolean parseMask(String value) {
		if (value.equals("0")) {
			mask = null;
			return true;
		}
		String[] p = value.split(",", 4);
		try {
			mask = new int[] {Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim())};
			maskBytes = bytes(hex(p[3]));
			return maskBytes.length * 8 >= mask[2];
		} catch (RuntimeException e) {
			mask = null;
			return false;
		}
	}

	private boolean visible(SimTag tag) {
		if (mask == null) return true;
		byte[] memory = bytes(memory(tag, mask[0]));
		boolean match = mask[1] + mask[2] <= memory.length * 8;
		for (int i = 0; match && i < mask[2]; i++) match = bit(memory, mask[1] + i) == bit(maskBytes, i);
		return match != settings.get("acqg2maskaction").equalsIgnoreCase("Exclude");
	}

	private SimTag target() {
		for (SimTag t : tags) if (visible(t)) return t;
		return null;
	}

	private String acquirePassword() {
		return hex(settings.get("acqg2accesspwd"));
	}

	private String tagList() {
		String lines = tagLines(false);
		return lines.isEmpty() ? "(No Tags)" : lines;
	}

	/** One line per visible tag, in the Text format or the stream's custom format. */
	private String tagLines(boolean custom) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ROOT);
		StringBuilder out = new StringBuilder();
		for (SimTag t : tags) {
			if (!visible(t)) continue;
			t.count++;
			String id = spaced(t.epc, 4);
			if (custom) out.append(settings.get("tagstreamcustomformat").replace("${TAGID}", id).replace("${RSSI}", String.valueOf(t.rssi)));
			else out.append("Tag:").append(id).append(", Disc:").append(time.format(new Date(t.discovered)))
					.append(", Last:").append(time.format(new Date())).append(", Count:").append(t.count).append(", Ant:0");
			out.append("\r\n");
		}
		return out.toString().trim();
	}

	private synchronized String streamMessage() {
		String lines = tagLines(settings.get("tagstreamformat").equalsIgnoreCase("Custom"));
		if (lines.isEmpty()) return null;
		return "#Alien RFID Reader Tag Stream\r\n#ReaderName: " + settings.get("readername")
				+ "\r\n#IPAddress: 127.0.0.1\r\n#CommandPort: " + getPort() + "\r\n#MACAddress: " + settings.get("macaddress")
				+ "\r\n#Time: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT).format(new Date())
				+ "\r\n" + lines + "\r\n#End of Notification Message\r\n\0";
	}

	private synchronized String streamAddress() {
		boolean on = isOn(settings.get("tagstreammode")) && isOn(settings.get("automode"));
		String address = settings.get("tagstreamaddress");
		return on && !address.isEmpty() ? address : null;
	}

	private void streamLoop() {
		while (open) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			String address = streamAddress();
			if (address == null || !address.equals(streamTarget)) closeStream();
			String message = address == null ? null : streamMessage();
			if (message == null) continue;
			try {
				if (stream == null) {
					int colon = address.lastIndexOf(':');
					InetAddress host = InetAddress.getByName(address.substring(0, colon));
					if (!host.isLoopbackAddress()) continue; // the stand-in never leaves this machine
					stream = new Socket(host, Integer.parseInt(address.substring(colon + 1).trim()));
					streamTarget = address;
				}
				stream.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException | RuntimeException e) {
				closeStream();
			}
		}
	}

	private synchronized void closeStream() {
		if (stream != null) closeQuietly(stream);
		stream = null;
		streamTarget = null;
	}

	private void accept() {
		while (open) {
			try {
				final Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				daemon(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			if (!open) return; // a connection that raced close()
			write(out, "Network RFID reader (stand-in)\r\nUsername>");
			String user = readLine(in);
			write(out, "Password>");
			String pass = readLine(in);
			if (!username.equals(user) || !password.equals(pass)) {
				write(out, "Error: Invalid username and/or password.");
				return;
			}
			write(out, "Welcome.");
			String line;
			while ((line = readLine(in)) != null && !line.equalsIgnoreCase("quit")) write(out, execute(line));
		} catch (IOException ignored) {
		} finally {
			closeQuietly(s);
			synchronized (clients) {
				clients.remove(s);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') line.write(b);
		return b < 0 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n\0").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private String element(String name) {
		return "  <" + name + ">" + setting(name) + "</" + name + ">\r\n";
	}

	private static boolean isOn(String value) {
		return value.equalsIgnoreCase("ON") || value.equals("1");
	}

	private static String hex(String text) {
		return text == null ? "" : text.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
	}

	private static String spaced(String hex, int group) {
		return hex.replaceAll("(.{" + group + "})(?!$)", "$1 ");
	}

	private static byte[] bytes(String hex) {
		if (hex.isEmpty()) return new byte[0];
		byte[] raw = new BigInteger("1" + hex, 16).toByteArray();
		byte[] out = new byte[hex.length() / 2];
		System.arraycopy(raw, raw.length - out.length, out, 0, out.length);
		return out;
	}

	private static boolean bit(byte[] data, int index) {
		return (data[index / 8] & (0x80 >> (index % 8))) != 0;
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	private static void daemon(Runnable body) {
		Thread t = new Thread(body, "LanReader");
		t.setDaemon(true);
		t.start();
	}
}
