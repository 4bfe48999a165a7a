/*
 * Holds one race section's settings as plain private fields with getters and setters.
 * getContentValues copies every field except id into a ContentValues row. Each key in that row is
 * spelled exactly like its field.
 */
package com.fenbetra.objects;

import android.content.ContentValues;

/**
 * model class for race section data.
 *
 */
public class RaceSectionsBean {

	private int length;
	private int fromAdjustment;
	private int toAdjustment;
	/**
	 * Key times are kept as strings, and nothing here parses or checks their format.
	 */
	private String fromKeyTime;
	private String measure;
	private String classRunLimits;
	private String sectionName;
	private String toKeyTime;
	/**
	 * id is the only field that getContentValues does not write, so setting it changes nothing in
	 * the row that method builds.
	 */
	private int id;
	private int raceId;
	private int sectionId;
	private int includeFlag;
	private int fromCheck;
	private int toCheck;
	private int isTransit;
	private int runLimit;

	public int getSectionId() {
		return sectionId;
	}
	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}
	public String getSectionName() {
		return sectionName;
	}
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}
	public int getRunLimit() {
		return runLimit;
	}
	public void setRunLimit(int runLimit) {
		this.runLimit = runLimit;
	}
	public String getClassRunLimits() {
		return classRunLimits;
	}
	public void setClassRunLimits(String classRunLimits) {
		this.classRunLimits = classRunLimits;
	}
	public int getId() {
		return id;
	}
	public void setId(int id_) {
		this.id = id_;
	}
	public int getRaceId() {
		return raceId;
	}
	public void setRaceId(int raceId_) {
		this.raceId = raceId_;
	}
	public int getFromCheck() {
		return fromCheck;
	}
	public void setFromCheck(int fromCheck) {
		this.fromCheck = fromCheck;
	}
	public int getToCheck() {
		return toCheck;
	}
	public void setToCheck(int toCheck) {
		this.toCheck = toCheck;
	}
	public int getIsTransit() {
		return isTransit;
	}
	public void setIsTransit(int isTransit) {
		this.isTransit = isTransit;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public String getMeasure() {
		return measure;
	}
	public void setMeasure(String measure) {
		this.measure = measure;
	}
	public int getIncludeFlag() {
		return includeFlag;
	}
	public void setIncludeFlag(int includeFlag) {
		this.includeFlag = includeFlag;
	}
	public String getFromKeyTime() {
		return fromKeyTime;
	}
	public void setFromKeyTime(String fromKeyTime) {
		this.fromKeyTime = fromKeyTime;
	}
	public String getToKeyTime() {
		return toKeyTime;
	}
	public void setToKeyTime(String toKeyTime) {
		this.toKeyTime = toKeyTime;
	}
	public int getFromAdjustment() {
		return fromAdjustment;
	}
	public void setFromAdjustment(int fromAdjustment) {
		this.fromAdjustment = fromAdjustment;
	}
	public int getToAdjustment() {
		return toAdjustment;
	}
	public void setToAdjustment(int toAdjustment) {
		this.toAdjustment = toAdjustment;
	}
	/**
	 * Builds the row from whatever the fields hold at call time. An int field that was never set
	 * goes in as 0, and a String field that was never set goes in as a null value.
	 */
	public ContentValues getContentValues(){
		
		ContentValues row_sections_content_values = new ContentValues();
		
		// The catch only prints the stack trace, so on a failure the caller still gets a
		// ContentValues holding whichever keys were put before it.
		try {
			
			// Keys are the field names exactly, so they must match the section table's column
			// names for an insert or update to store the values.
			row_sections_content_values.put("sectionId", sectionId);
			row_sections_content_values.put("raceId", raceId);
			row_sections_content_values.put("fromCheck", fromCheck);
			row_sections_content_values.put("toCheck", toCheck);
			row_sections_content_values.put("isTransit", isTransit);
			row_sections_content_values.put("length", length);
			row_sections_content_values.put("measure", measure);
			row_sections_content_values.put("includeFlag", includeFlag);
			row_sections_content_values.put("fromKeyTime", fromKeyTime);
			row_sections_content_values.put("toKeyTime", toKeyTime);
			row_sections_content_values.put("fromAdjustment", fromAdjustment);
			row_sections_content_values.put("toAdjustment", toAdjustment);
			row_sections_content_values.put("sectionName", sectionName);
			row_sections_content_values.put("runLimit", runLimit);
			row_sections_content_values.put("classRunLimits", classRunLimits);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return row_sections_content_values;
	}
}
