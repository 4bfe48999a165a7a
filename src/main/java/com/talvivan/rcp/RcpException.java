package com.talvivan.rcp;

/**
 * Failure of a reader transport, with a signed status code (for example -12 not open, -14 already
 * open, -79 Bluetooth disabled, -80 no Bluetooth).
 */
public class RcpException extends Exception {
	public final byte code;

	public RcpException(String msg, byte code) {
		super(msg);
		this.code = code;
	}
}
