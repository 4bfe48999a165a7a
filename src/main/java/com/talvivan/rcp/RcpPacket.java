package com.talvivan.rcp;

/**
 * The one shared command packet: an iRcp encoder fills it, then the transport sends packet_len
 * bytes of packet.
 */
public class RcpPacket {
	private static final RcpPacket mInstance = new RcpPacket();

	public byte[] packet = new byte[0];
	public int packet_len = 0;

	private RcpPacket() {
	}

	public static RcpPacket getInstance() {
		return mInstance;
	}
}
