package com.talvivan.rcp;

/**
 * Type C Query parameters.
 */
public class RcpTypeCQuery {
	public int queryDR;
	public int queryM;
	public int trext;
	public int sel;
	public int session;
	public int target;
	public int slot_num;
}
