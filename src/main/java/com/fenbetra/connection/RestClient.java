/*
 * Turns a Request into one HttpURLConnection exchange. encode builds the form-encoded parameter
 * string; get appends it as the query and post writes it as the body. send applies the timeouts
 * and reads the whole 2xx body as UTF-8. Each call opens and disconnects its own connection, and
 * the instance keeps only the base URL.
 */
package com.fenbetra.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends Requests to baseUrl + method: GET with the parameters as the query, POST with them as a
 * form body. Returns null when the server can't be reached or doesn't answer 2xx; callers treat
 * that as a network problem. Call it off the main thread.
 */
public class RestClient {
	/**
	 * Applied separately to connecting and to each read, so one call can take longer than 20
	 * seconds in total.
	 */
	private static final int TIMEOUT_MS = 20000;
	private final String baseUrl;

	public RestClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public Response get(Request request) {
		String query = encode(request);
		// An empty query adds no "?", so a parameterless GET hits baseUrl + method exactly.
		return send("GET", baseUrl + request.getMethod() + (query.isEmpty() ? "" : "?" + query), null);
	}

	public Response post(Request request) {
		return send("POST", baseUrl + request.getMethod(), encode(request));
	}

	private Response send(String verb, String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(verb);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// The body of a non-2xx answer is never read, so a caller cannot tell an error status
			// from a lost connection.
			if (code < 200 || code > 299)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1)
				buf.write(chunk, 0, n);
			in.close();
			return new Response(code, buf.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String encode(Request request) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> p : request.getParams().entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				// Null values are sent as empty, and URLEncoder turns spaces into "+": key "a b"
				// with value null encodes as "a+b=".
				String value = p.getValue() == null ? "" : p.getValue();
				sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
