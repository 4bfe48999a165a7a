package com.talvivan.rcp;

/**
 * Bluetooth transport events: discovery, connection and pairing state.
 */
public interface iBluetoothEvent {
	void onDiscovering();
	void onDiscoveredAndConnecting();
	void onDiscoveredAndNotFound();
	void onDisconnected();
	void onNotFaired();
	void onFairing();
}
