package com.talvivan.common;

/**
 * Receives bytes from a reader transport. Each call carries one whole RCP frame.
 */
public interface OnBytesAvailableListener {
	void onBytesAvailable(byte[] buffer);
}
