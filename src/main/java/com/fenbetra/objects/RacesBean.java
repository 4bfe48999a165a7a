/*
 * Holds one race's data in private fields, each read and written only through its own getter and
 * setter. The class has no ContentValues, cursor or JSON conversion of its own, so any code that
 * saves or loads a race copies the fields one by one.
 */
package com.fenbetra.objects;

/**
 * model class for race data.
 *
 */
public class RacesBean {
	
	private String status;
	private String raceName;
	private String trackImage;
	/**
	 * trackLength is kept as text rather than a number, so callers get back exactly the string
	 * that was set, with no unit or parsing applied.
	 */
	private String trackLength;
	private int mode;
	private int firstRetrieval;
	/**
	 * id and raceId are separate values with separate setters, and nothing in this class ties one
	 * to the other.
	 */
	private int id;
	private int eventId;
	private int statusOverride;
	private int raceId;
	private int checkCount;
	private int timekeeper;
	private int sprint;
	
	public int getSprint() {
		return sprint;
	}

	public void setSprint(int sprint) {
		this.sprint = sprint;
	}

	public int getTimekeeper() {
		return timekeeper;
	}

	public void setTimekeeper(int timekeeper) {
		this.timekeeper = timekeeper;
	}

	public int getRaceId() {
		return raceId;
	}

	public void setRaceId(int raceId) {
		this.raceId = raceId;
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getFirstRetrieval() {
		return firstRetrieval;
	}

	public void setFirstRetrieval(int firstRetrieval) {
		this.firstRetrieval = firstRetrieval;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public String getRaceName() {
		return raceName;
	}

	public void setRaceName(String raceName_) {
		this.raceName = raceName_;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status_) {
		this.status = status_;
	}

	public int getStatusOverride() {
		return statusOverride;
	}

	public void setStatusOverride(int statusOverride_) {
		this.statusOverride = statusOverride_;
	}

	public String getTrackImage() {
		return trackImage;
	}

	public void setTrackImage(String trackImage_) {
		this.trackImage = trackImage_;
	}

	public String getTrackLength() {
		return trackLength;
	}

	public void setTrackLength(String trackLength_) {
		this.trackLength = trackLength_;
	}

	public int getCheckCount() {
		return checkCount;
	}

	public void setCheckCount(int checkCount_) {
		this.checkCount = checkCount_;
	}
	
}
