package com.pribezo.enterpriseRFID.notify;

/**
 * Receives each decoded notification; called on the thread of the engine that read it.
 */
public interface MessageListener {
	void messageReceived(Message message);
}
