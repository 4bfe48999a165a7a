/*
 * Holds one scored rider check row in public fields that also have getters and setters. setCursor
 * fills it from the current cursor row, reading sixteen columns by name. checkTimeMil and
 * removeItem are never read from the cursor, so they keep their defaults (0 and false) unless
 * something sets them.
 */
package com.fenbetra.objects;

import android.database.Cursor;

/**
 * ScoreCalculatorBean class for structure used to hold
 * a scored rider check row
 */
public class ScoreCalculatorBean {
    /**
     * The fields are public, so values can change without going through the setters, and no setter
     * adds checks of its own.
     */
    public String riderId;
    public int classId;
    /**
     * checkTimeMil is independent of checkTime. setCursor fills only the string, so the
     * millisecond value stays 0 until setCheckTimeMil is called.
     */
    public long checkTimeMil;
    public String checkTime;
    public String number;
    public String className;
    public String firstName;
    public String lastName;
    public int scoringGroupId;
    public int isScored;
    public int posted = 0;
    public int scanned = 0;
    public String scoringGroupName;
    /**
     * removeItem starts false and changes only through setRemoveItem or a direct field write; no
     * method in this class reads it.
     */
    public boolean removeItem = false;
    /**
     * The parent and child scoring group ids are Strings read with getString, unlike
     * scoringGroupId, which is an int read with getInt.
     */
    public String scoringGroupsIdParent;
    public String scoringGroupsIdChild;
    public int _id;
    public int checkNumber;

    public long getCheckTimeMil() {
        return checkTimeMil;
    }

    public void setCheckTimeMil(long checkTimeMil) {
        this.checkTimeMil = checkTimeMil;
    }

    public void setRiderId(String riderId){
        this.riderId = riderId;
    }

    public void setClassId(int classId){
        this.classId = classId;
    }

    public void setCheckTime(String checkTime){
        this.checkTime = checkTime;
    }

    public void setClassName(String className){
        this.className = className;
    }

    public void setFirstName(String firstName){
        this.firstName = firstName;
    }

    public void setLastName(String lastName){
        this.lastName = lastName;
    }

    public void setScoringGroupId(int scoringGroupId){
        this.scoringGroupId = scoringGroupId;
    }

    public void setScoringGroupName(String scoringGroupName){
        this.scoringGroupName = scoringGroupName;
    }

    public void setIsScored(int isScored){
        this.isScored = isScored;
    }

    public String getRiderId(){
        return this.riderId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getClassId(){
        return this.classId;
    }

    public String getCheckTime(){
        return this.checkTime;
    }

    public String getClassName(){
        return this.className;
    }

    public String getFirstName(){
        return this.firstName;
    }

    public String getLastName(){
        return this.lastName;
    }

    public int getScoringGroupId(){
        return this.scoringGroupId;
    }

    public String getScoringGroupName(){
        return this.scoringGroupName;
    }

    public int getIsScored(){
        return this.isScored;
    }

    public String getScoringGroupsIdParent() {
        return scoringGroupsIdParent;
    }

    public void setScoringGroupsIdParent(String scoringGroupsIdParent) {
        this.scoringGroupsIdParent = scoringGroupsIdParent;
    }

    public String getScoringGroupsIdChild() {
        return scoringGroupsIdChild;
    }

    public void setScoringGroupsIdChild(String scoringGroupsIdChild) {
        this.scoringGroupsIdChild = scoringGroupsIdChild;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getPosted() {
        return posted;
    }

    public void setPosted(int posted) {
        this.posted = posted;
    }

    public int getScanned() {
        return scanned;
    }

    public void setScanned(int scanned) {
        this.scanned = scanned;
    }

    public boolean isRemoveItem() {
        return removeItem;
    }

    public void setRemoveItem(boolean removeItem) {
        this.removeItem = removeItem;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    /**
     *  fills this bean from the current cursor row.
     */
    public void setCursor(Cursor cursor) {
        // The cursor must already be positioned on a row, and lookups go by column name. The query
        // feeding it must therefore produce columns named exactly as below, aliased where needed.
        // A missing column gives index -1, and the resulting exception is caught: fields read
        // before it are updated, and it and the fields after it keep their old values.
        try {
            _id = cursor.getInt(cursor.getColumnIndex("_id"));
            riderId = cursor.getString(cursor.getColumnIndex("riderId"));
            classId = cursor.getInt(cursor.getColumnIndex("classId"));
            checkTime = cursor.getString(cursor.getColumnIndex("checkTime"));
            number = cursor.getString(cursor.getColumnIndex("number"));
            className = cursor.getString(cursor.getColumnIndex("className"));
            firstName = cursor.getString(cursor.getColumnIndex("firstName"));
            lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            scoringGroupId = cursor.getInt(cursor.getColumnIndex("scoringGroupId"));
            scoringGroupName = cursor.getString(cursor.getColumnIndex("scoringGroupName"));
            isScored = cursor.getInt(cursor.getColumnIndex("isScored"));
            posted = cursor.getInt(cursor.getColumnIndex("posted"));
            scanned = cursor.getInt(cursor.getColumnIndex("scanned"));
            scoringGroupsIdParent = cursor.getString(cursor.getColumnIndex("scoringGroupsIdParent"));
            scoringGroupsIdChild = cursor.getString(cursor.getColumnIndex("scoringGroupsIdChild"));
            // checkNumber is read last, so a failure on any earlier column leaves it unchanged.
            checkNumber = cursor.getInt(cursor.getColumnIndex("checkNumber"));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
