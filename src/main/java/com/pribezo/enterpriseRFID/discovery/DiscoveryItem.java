package com.pribezo.enterpriseRFID.discovery;

/**
 * A reader found on the network, as its last heartbeat described it.
 */
public class DiscoveryItem {
	private final String readerAddress;
	private final String readerName;
	private final String readerMACAddress;
	private final String readerVersion;
	private final int commandPort;
	/** Seconds between the reader's heartbeats. */
	final int heartbeatTime;
	/** When the last heartbeat arrived (System.currentTimeMillis). */
	long lastSeen;

	DiscoveryItem(String readerAddress, String readerName, String readerMACAddress, String readerVersion, int commandPort, int heartbeatTime) {
		this.readerAddress = readerAddress;
		this.readerName = readerName;
		this.readerMACAddress = readerMACAddress;
		this.readerVersion = readerVersion;
		this.commandPort = commandPort;
		this.heartbeatTime = heartbeatTime;
	}

	public String getReaderAddress() { return readerAddress; }
	public String getReaderName() { return readerName; }
	public String getReaderMACAddress() { return readerMACAddress; }
	public String getReaderVersion() { return readerVersion; }
	public int getCommandPort() { return commandPort; }
}
