package com.fenbetra.connection;

/**
 * A server answer: HTTP status and body.
 */
public class Response {
	private final int statusCode;
	private final String response;

	public Response(int statusCode, String response) {
		this.statusCode = statusCode;
		this.response = response == null ? "" : response;
	}

	/** The body, never null. */
	public String getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "HTTP " + statusCode + ": " + response;
	}
}
