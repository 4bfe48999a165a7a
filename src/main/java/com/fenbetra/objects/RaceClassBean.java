package com.fenbetra.objects;

import android.content.ContentValues;

/**
 * RaceClassBean class for structure used to set
 * race classes data
 *
 */
public class RaceClassBean {
    private String className;
    private int raceClassesId;
    private int racesId;
    
    /**
     * a getter method for getting className.
     * @return className.
     */
    public String getClassName() {
        return className;
    }
    
    /**
     * a setter method for setting className.
     * @param className_ is the class name.
     */
    
    public void setClassName(String className_) {
        this.className = className_;
    }
    
    /**
     * a getter method for getting raceClassesId.
     * @return raceClassesId.
     */
    public int getRaceClassesId() {
        return raceClassesId;
    }
    
    public void setRaceClassesId(int raceClassesId_) {
        this.raceClassesId = raceClassesId_;
    }
    
    /**
     * a getter method for getting racesId.
     * @return racesId.
     */
    public int getRacesId() {
        return racesId;
    }
    
    public void setRacesId(int racesId_) {
        this.racesId = racesId_;
    }
    
    /**
     * a getter method for ContentValues in database
     * @return ContentValues.
     */
    public ContentValues getContentValues() {

        // Builds the database row for this class; the column is "raceId" here although the field
        // is racesId, so keys must match the table schema, not the field names.
        ContentValues values = new ContentValues();

        // A failure is only printed, so the caller may get a partially filled or empty
        // ContentValues rather than an exception.
        try {
            values.put("className", className);
            values.put("raceId", racesId);
            values.put("raceClassesId", raceClassesId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }
}
