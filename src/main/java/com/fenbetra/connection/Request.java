package com.fenbetra.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call: the method name appended to the base URL and its parameters, in the order added.
 */
public class Request {
	private final String method;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public Request(String method) {
		this.method = method;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public String getMethod() {
		return method;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
