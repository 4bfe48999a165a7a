package com.talvivan.rcp;

/**
 * Frequency hopping / listen-before-talk parameters.
 */
public class RcpFhLbtParam {
	public int readtime;
	public int idletime;
	public int sensetime;
	public int lbtlevel;
	public int fhmode;
	public int lbtmode;
	public int cwmode;
}
