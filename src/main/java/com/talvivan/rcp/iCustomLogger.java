package com.talvivan.rcp;

/**
 * Packet log listener: told of every frame sent to and received from the reader.
 */
public interface iCustomLogger {
	void onRcpTxReceived(byte[] packet);
	void onRcpRxReceived(byte[] packet);
}
