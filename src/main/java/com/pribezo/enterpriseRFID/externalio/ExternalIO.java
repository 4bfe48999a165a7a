package com.pribezo.enterpriseRFID.externalio;

/**
 * One external IO event a reader reports: the kind of line (e.g. DI, DO) and its value.
 */
public class ExternalIO {
	private final String type;
	private final int data;

	public ExternalIO(String type, int data) {
		this.type = type;
		this.data = data;
	}
}
