package com.pribezo.enterpriseRFID.util;

/**
 * Text helpers for showing raw reader data.
 */
public class Converters {
	/** Keeps printable ASCII and line breaks; shows any other character as <XX> (hex). */
	public static String toAsciiString(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if ((c >= 32 && c < 127) || c == '\r' || c == '\n') out.append(c);
			else out.append(String.format("<%02X>", (int) c));
		}
		return out.toString();
	}
}
