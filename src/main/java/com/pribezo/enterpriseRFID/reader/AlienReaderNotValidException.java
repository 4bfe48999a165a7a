package com.pribezo.enterpriseRFID.reader;

/**
 * The host is not a reader that accepts these credentials (no login prompt, or the login was refused).
 */
public class AlienReaderNotValidException extends AlienReaderException {
	public AlienReaderNotValidException(String message) {
		super(message);
	}
}
