/*
 * Holds one registrant row, used as a spinner item in addScoreDialog. setCursor fills the fields
 * from the cursor's current row, and toString supplies the spinner text, e.g. number "12" and
 * class "Expert" give "12 Expert".
 */
package com.fenbetra.dialogs;

import android.database.Cursor;

class Racers {

    private int id;
    private String className;
    private String raceNumber;
    private int classId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getRaceNumber() {
        return raceNumber;
    }

    public void setRaceNumber(String raceNumber) {
        this.raceNumber = raceNumber;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    /**
     * Reads whatever row the caller has moved the cursor to. If a column is missing, the exception
     * is printed and swallowed, leaving that field and all later ones at 0 or null.
     */
    public void setCursor(Cursor cursor) {
        try {
            setId(cursor.getInt(cursor.getColumnIndex("_id")));
            setClassName(cursor.getString(cursor.getColumnIndex("className")));
            setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
            setRaceNumber(cursor.getString(cursor.getColumnIndex("number")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // An unset race number or class name appears as the text "null" through Java string
        // concatenation.
        return getRaceNumber() + " " + getClassName();
    }
}
