/*
 * Holds one class of an event and copies it between a database cursor row and ContentValues.
 * setCursor and getContentValues use the same ten column names, so a bean read from a row and
 * written back keeps every column, classId included. The setters let a caller build a class before
 * it is stored.
 */
package com.fenbetra.objects;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A class (wave) of an event, as in the classes table. startTime is set when the class is started.
 */
public class EventClassesBean {
    /**
     * Read from the row and written back as a plain column, so getContentValues carries it rather
     * than leaving the id to the database.
     */
    private int classId;
    private String name;
    private int eventId;
    /**
     * Kept as text, not a number; nothing here parses or checks it.
     */
    private String rowLimit;
    private double addedFee;
    private String startTime;
    private String plateBgColor;
    private String plateNumColor;
    private String helmetStkColor;
    private int helmetStkShape;

    /**
     * Reads a classes row, or a raceClassLink row joined with its class.
     */
    public void setCursor(Cursor c) {
        // Looks up each column by name with getColumnIndex, so the cursor must already be on a row
        // and all ten columns must be in its projection. A row joined from another table works as
        // long as these names come through.
        classId = c.getInt(c.getColumnIndex("classId"));
        name = c.getString(c.getColumnIndex("name"));
        eventId = c.getInt(c.getColumnIndex("eventId"));
        rowLimit = c.getString(c.getColumnIndex("rowLimit"));
        addedFee = c.getDouble(c.getColumnIndex("addedFee"));
        startTime = c.getString(c.getColumnIndex("startTime"));
        plateBgColor = c.getString(c.getColumnIndex("plateBgColor"));
        plateNumColor = c.getString(c.getColumnIndex("plateNumColor"));
        helmetStkColor = c.getString(c.getColumnIndex("helmetStkColor"));
        helmetStkShape = c.getInt(c.getColumnIndex("helmetStkShape"));
    }

    /**
     * Builds a new set on each call, so a caller may change the result without touching the bean.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // Mirrors setCursor column for column, so reading a row and writing it back gives the same
        // ten values.
        cv.put("classId", classId);
        cv.put("name", name);
        cv.put("eventId", eventId);
        cv.put("rowLimit", rowLimit);
        cv.put("addedFee", addedFee);
        cv.put("startTime", startTime);
        cv.put("plateBgColor", plateBgColor);
        cv.put("plateNumColor", plateNumColor);
        cv.put("helmetStkColor", helmetStkColor);
        cv.put("helmetStkShape", helmetStkShape);
        return cv;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setRowLimit(String rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void setAddedFee(double addedFee) {
        this.addedFee = addedFee;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setPlateBgColor(String plateBgColor) {
        this.plateBgColor = plateBgColor;
    }

    public void setPlateNumColor(String plateNumColor) {
        this.plateNumColor = plateNumColor;
    }

    public void setHelmetStkColor(String helmetStkColor) {
        this.helmetStkColor = helmetStkColor;
    }

    public void setHelmetStkShape(int helmetStkShape) {
        this.helmetStkShape = helmetStkShape;
    }
}
