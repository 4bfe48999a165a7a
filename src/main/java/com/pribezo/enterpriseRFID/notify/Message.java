/*
 * Holds the decoded fields of one notification as plain mutable state: the setters fill it one
 * value at a time, while only the reader IP address, the tag count and single tags can be read
 * back. Tags are reached by index, with getTagCount bounding the loop.
 */
package com.pribezo.enterpriseRFID.notify;

import com.pribezo.enterpriseRFID.externalio.ExternalIO;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.util.Date;

/**
 * One notification pushed by a reader, as decoded by a MessageListenerEngine: who sent it,
 * why, when, and the tags and IO events it carries.
 */
public class Message {
	private String readerIPAddress;
	private String readerName;
	private String readerType;
	private String readerMACAddress;
	private int readerCommandPort;
	private String readerHostname;
	private String reason;
	private String rawData;
	private int startTriggerLines;
	private int stopTriggerLines;
	private Date date;
	/**
	 * Stored as the very array passed to setTagList; null until set.
	 */
	private Tag[] tagList;
	private ExternalIO[] ioList;

	public String getReaderIPAddress() { return readerIPAddress; }
	public void setReaderIPAddress(String readerIPAddress) { this.readerIPAddress = readerIPAddress; }
	public void setReaderName(String readerName) { this.readerName = readerName; }
	public void setReaderType(String readerType) { this.readerType = readerType; }
	public void setReaderMACAddress(String readerMACAddress) { this.readerMACAddress = readerMACAddress; }
	public void setReaderCommandPort(int readerCommandPort) { this.readerCommandPort = readerCommandPort; }
	public void setReaderHostname(String readerHostname) { this.readerHostname = readerHostname; }
	public void setReason(String reason) { this.reason = reason; }
	public void setRawData(String rawData) { this.rawData = rawData; }
	public void setStartTriggerLines(int startTriggerLines) { this.startTriggerLines = startTriggerLines; }
	public void setStopTriggerLines(int stopTriggerLines) { this.stopTriggerLines = stopTriggerLines; }
	public void setDate(Date date) { this.date = date; }
	public void setTagList(Tag[] tagList) { this.tagList = tagList; }
	public void setIOList(ExternalIO[] ioList) { this.ioList = ioList; }

	public int getTagCount() {
		// A null list, as before setTagList, counts as zero tags, the same as an empty one.
		return tagList == null ? 0 : tagList.length;
	}

	public Tag getTag(int index) {
		// No checks: an index outside 0 to getTagCount()-1 throws ArrayIndexOutOfBoundsException,
		// and any index throws NullPointerException while no list is set.
		return tagList[index];
	}
}
