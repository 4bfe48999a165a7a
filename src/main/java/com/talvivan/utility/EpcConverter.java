package com.talvivan.utility;

/**
 * Turns reader data (one byte per int, possibly sign-extended) into hex text.
 */
public class EpcConverter {
	/**
	 * Uppercase hex of data from index offset on, two digits per element, no separators: a tag
	 * report {0x30, 0x00, 0xE2, ...} gives "3000E2...".
	 */
	public static String toString(int offset, int[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < data.length; i++) sb.append(String.format("%02X", data[i] & 0xFF));
		return sb.toString();
	}
}
