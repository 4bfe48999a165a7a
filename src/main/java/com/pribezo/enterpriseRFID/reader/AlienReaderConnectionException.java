package com.pribezo.enterpriseRFID.reader;

/**
 * The reader could not be connected to, or the connection was lost.
 */
public class AlienReaderConnectionException extends AlienReaderException {
	public AlienReaderConnectionException(String message) {
		super(message);
	}
}
