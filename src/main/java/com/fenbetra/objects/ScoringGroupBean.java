/*
 * Holds a scoring group (event, name, created and updated times, scored flag, type) filled from
 * JSON through the opt accessors. A missing key gives 0 or "" instead of an exception. The Cursor,
 * ContentValues and JSON conversions carry only id: setCursor reads it from "_id",
 * getContentValues writes it under "riderId", and toJSON writes it under "number".
 */
package com.fenbetra.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoringGroupBean {

    public int id;// '_id',
    public int eventId;
    public String scoringGroupName;


    public String createdTime;
    public String updatedTime;
    public int isScored=0;
    public String groupType;

    public ScoringGroupBean() {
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

    public String getScoringGroupName() {
        return scoringGroupName;
    }

    public void setScoringGroupName(String scoringGroupName) {
        this.scoringGroupName = scoringGroupName;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public int getIsScored() {
        return isScored;
    }

    public void setIsScored(int isScored) {
        this.isScored = isScored;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * optInt gives 0 and optString gives "" for an absent key, so a sparse object still fills
     * every field.
     */
    public void setObj(JSONObject nc_obj) {
        try {

            id=nc_obj.optInt("id");
            eventId=nc_obj.optInt("eventId");
            scoringGroupName=nc_obj.optString("scoringGroupName");
            createdTime=nc_obj.optString("createdTime");
            updatedTime=nc_obj.optString("updatedTime");
            isScored=nc_obj.optInt("isScored");
            groupType=nc_obj.optString("groupType");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only id is read, and every other field keeps its current value.
     */
    public void setCursor(Cursor c) {

        try {
            id = c.getInt(c.getColumnIndex("_id"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();


        try {

            cv.put("riderId",id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cv;
    }

    /**
     * The result holds a single key, with id as its value.
     */
    public JSONObject toJSON(){
        JSONObject ret = new JSONObject();

        try {
            ret.put("number",id);

            return ret;
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return null;
    }

}
