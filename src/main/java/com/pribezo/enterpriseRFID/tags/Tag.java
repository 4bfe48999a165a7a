package com.pribezo.enterpriseRFID.tags;

/**
 * One tag as a reader reports it: its ID (hex, as the reader writes it, possibly with
 * spaces) and, where the report carries one, its signal strength.
 */
public class Tag {
	private final String tagID;
	private final double rssi;

	public Tag(String tagID, double rssi) {
		this.tagID = tagID;
		this.rssi = rssi;
	}

	public String getTagID() {
		return tagID;
	}

	public double getRSSI() {
		return rssi;
	}
}
