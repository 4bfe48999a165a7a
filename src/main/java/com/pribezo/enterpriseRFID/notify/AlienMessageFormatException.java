package com.pribezo.enterpriseRFID.notify;

/**
 * A notification could not be decoded.
 */
public class AlienMessageFormatException extends Exception {
	public AlienMessageFormatException(String message) {
		super(message);
	}
}
