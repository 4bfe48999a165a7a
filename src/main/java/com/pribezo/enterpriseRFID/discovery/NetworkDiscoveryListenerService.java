package com.pribezo.enterpriseRFID.discovery;

import com.pribezo.enterpriseRFID.util.XMLReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listens on UDP port {@value #HEARTBEAT_PORT} for the heartbeats readers broadcast: one XML
 * datagram {@code <Alien-RFID-Reader-Heartbeat>} with ReaderName, ReaderType, IPAddress,
 * CommandPort, MACAddress, ReaderVersion and HeartbeatTime (seconds) elements. A reader is
 * added on its first heartbeat, renewed on the next ones (keyed by MAC address, else IP), and
 * removed when two heartbeat times pass without one.
 */
public class NetworkDiscoveryListenerService {
	public static final int HEARTBEAT_PORT = 3988;
	private DatagramSocket socket;
	private DiscoveryListener listener;
	private volatile boolean running = false;
	private boolean isDebug;
	private Thread thread;
	private final Map<String, DiscoveryItem> readers = new LinkedHashMap<>();

	public void setDiscoveryListener(DiscoveryListener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	/** Binds the heartbeat port and listens on a background thread until stopService. */
	public void startService(boolean isDebug) throws IOException {
		this.isDebug = isDebug;
		socket = new DatagramSocket(HEARTBEAT_PORT);
		socket.setSoTimeout(1000);
		running = true;
		final DatagramSocket udp = socket;
		thread = new Thread("NetworkDiscoveryListenerService") {
			public void run() {
				byte[] buffer = new byte[4096];
				while (running) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						udp.receive(packet);
						heartbeat(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1), packet.getAddress().getHostAddress());
					} catch (SocketTimeoutException e) {
						// no heartbeat this second: check for readers gone quiet
					} catch (IOException e) {
						break;
					}
					expire();
				}
				running = false;
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes the port; it is free again when this returns. */
	public void stopService() {
		running = false;
		if (socket != null) socket.close();
		try {
			// the port is only released once the listening thread has left receive()
			if (thread != null) thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void heartbeat(String text, String sender) {
		if (isDebug) System.out.println("Discovery: heartbeat from " + sender + ":\n" + text);
		Hashtable map;
		try {
			map = new XMLReader(text).readXML();
		} catch (ParseException e) {
			return;
		}
		if (!map.containsKey("ALIEN-RFID-READER-HEARTBEAT")) return;
		String address = value(map, "IPADDRESS", sender);
		DiscoveryItem item;
		try {
			item = new DiscoveryItem(address, value(map, "READERNAME", ""), value(map, "MACADDRESS", ""),
					value(map, "READERVERSION", ""), Integer.parseInt(value(map, "COMMANDPORT", "23")),
					Integer.parseInt(value(map, "HEARTBEATTIME", "30")));
		} catch (NumberFormatException e) {
			return;
		}
		item.lastSeen = System.currentTimeMillis();
		String key = item.getReaderMACAddress().isEmpty() ? address : item.getReaderMACAddress();
		boolean known = readers.put(key, item) != null;
		if (listener == null) return;
		if (known) listener.readerRenewed(item);
		else listener.readerAdded(item);
	}

	private void expire() {
		long now = System.currentTimeMillis();
		for (Iterator<DiscoveryItem> it = readers.values().iterator(); it.hasNext(); ) {
			DiscoveryItem item = it.next();
			if (now - item.lastSeen > 2000L * item.heartbeatTime) {
				it.remove();
				if (listener != null) listener.readerRemoved(item);
			}
		}
	}

	private static String value(Hashtable map, String key, String fallback) {
		String value = (String) map.get(key);
		return value == null || value.trim().isEmpty() ? fallback : value.trim();
	}
}
