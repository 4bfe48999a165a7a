package com.talvivan.rcp;

/**
 * CRC-16 of RCP frames: CCITT polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR.
 */
public class CRCCalculator {
	/**
	 * CRC of the first len bytes of buf, in 0..0xFFFF.
	 */
	public static int Cal_CRC16(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
