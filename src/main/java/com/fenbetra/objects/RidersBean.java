/*
 * Holds one rider checkpoint record in String and boxed Integer fields, so each value is null
 * until it is set. getRiderIdLast4 derives a short form of the rider id for display.
 */
package com.fenbetra.objects;

/**
 * RidersBean class for structure used to set
 * FenbeTra API checkpoints data
 *
 */
public class RidersBean {
	
	String riderId;
	Integer checkNumber;
	String checkTime;
	Integer raceId;
	String checkType;
	Integer posted;
	Integer prePosted;
	Integer scanned;
	
	public String getRiderId() {
		return riderId;
	}
	public void setRiderId(String status) {
	    riderId = status;
	}
	/**
	 * Takes the last four characters, so "1234567" gives "4567". A null id throws, and so does an
	 * id shorter than four characters, because the start index turns negative.
	 */
	public String getRiderIdLast4() {
	    return riderId.substring(riderId.length() - 4);
	}
	public Integer getCheckNumber() {
		return checkNumber;
	}
	public void setCheckNumber(Integer status) {
	    checkNumber = status;
	}
	public String getCheckTime() {
		return checkTime;
	}
	public void setCheckTime(String status) {
	    checkTime = status;
	}
	public Integer getRaceId() {
		return raceId;
	}
	public void setRaceId(Integer status) {
	    raceId = status;
	}
	public String getCheckType() {
		return checkType;
	}
	public void setCheckType(String status) {
	    checkType = status;
	}
	public Integer getPosted() {
		return posted;
	}
	public void setPosted(Integer status) {
	    posted = status;
	}
	public Integer getScanned() {
		return scanned;
	}
	public void setScanned(Integer status) {
	    scanned = status;
	}
	public Integer getPrePosted() {
		return prePosted;
	}
	public void setPrePosted(Integer status) {
	    prePosted = status;
	}
	
	
	
}
