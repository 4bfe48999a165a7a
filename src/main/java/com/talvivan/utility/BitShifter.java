package com.talvivan.utility;

/**
 * Bit operations on byte arrays held as ints (one byte per element, most significant bit first).
 */
public class BitShifter {
	/**
	 * Shifts the first lenBits bits of data left by shift bits; bits shifted in from beyond lenBits
	 * are 0, as are all bits past lenBits. The result has data's length.
	 */
	public static int[] bit_array_shift_l(int[] data, int lenBits, int shift) {
		int[] out = new int[data.length];
		int bits = Math.min(lenBits, data.length * 8);
		for (int i = 0; i + shift < bits; i++) {
			int src = i + shift;
			if (((data[src / 8] >> (7 - src % 8)) & 1) != 0) out[i / 8] |= 0x80 >> (i % 8);
		}
		return out;
	}
}
