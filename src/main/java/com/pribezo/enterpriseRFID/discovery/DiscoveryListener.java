package com.pribezo.enterpriseRFID.discovery;

/**
 * Told when a reader's heartbeat is first heard, heard again, or not heard for too long.
 * Called on the discovery service's thread.
 */
public interface DiscoveryListener {
	void readerAdded(DiscoveryItem item);
	void readerRemoved(DiscoveryItem item);
	void readerRenewed(DiscoveryItem item);
}
