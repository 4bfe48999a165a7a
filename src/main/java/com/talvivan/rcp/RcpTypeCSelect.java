package com.talvivan.rcp;

/**
 * Type C Select parameters; length is the mask length in bits.
 */
public class RcpTypeCSelect {
	public int target;
	public int action;
	public int memoryBank;
	public int truncate;
	public int length;
	public long pointer;
	public byte[] mask;

	public RcpTypeCSelect(int maskLen) {
		length = maskLen;
		mask = new byte[(maskLen + 7) / 8];
	}
}
