package com.talvivan.rcp;

/**
 * A Type C (Gen2) tag access: the tag is picked by its EPC, and data_length counts 16-bit words.
 */
public class RcpTypeCTag {
	public long password;
	public byte[] epc;
	public int memory_bank;
	public int start_address;
	public int data_length;
	public byte[] data;
	public int recom;
	public int lock_mask;
	public byte ts;
	public byte rm;

	public RcpTypeCTag(int epcLen, int dataLen) {
		epc = new byte[epcLen];
		data_length = dataLen;
		data = new byte[dataLen * 2];
	}
}
