package com.pribezo.enterpriseRFID.reader;

/**
 * The reader did not answer in time.
 */
public class AlienReaderTimeoutException extends AlienReaderException {
	public AlienReaderTimeoutException(String message) {
		super(message);
	}
}
