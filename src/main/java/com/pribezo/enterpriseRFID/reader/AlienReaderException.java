package com.pribezo.enterpriseRFID.reader;

/**
 * A reader command failed: the reader answered with an Error reply, or could not be reached.
 */
public class AlienReaderException extends Exception {
	public AlienReaderException(String message) {
		super(message);
	}
}
