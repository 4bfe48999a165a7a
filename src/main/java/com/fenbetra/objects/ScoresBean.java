/*
 * Holds one check record (rider, race, check number and time, position, sync state) and converts
 * it between four forms: a parsed JSON object, an Android Cursor row, ContentValues for the local
 * database, and an upload JSONObject. setObj and setCursor fill the fields in place and swallow
 * any exception, so a failure partway leaves the earlier fields set and the later ones at their
 * previous values. getContentValues and toJSON both leave out _id. tagType is reachable only
 * through its accessors, since none of the four conversions reads or writes it.
 */
package com.fenbetra.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoresBean {

    public int _id;
    public String riderId;
    /**
     * Starts at -1 and keeps that value when the JSON has no "classId" key; setCursor always
     * overwrites it.
     */
    public int classId=-1;
    public int checkNumber;
    public String checkTime;
    public String checkDay;
    public int raceId;
    public String checkType;
    /**
     * posted, scanned and prepost start at 0, are filled by both readers and are stored by
     * getContentValues.
     */
    public int posted=0;
    public int scanned=0;
    public int prepost=0;
    /**
     * Stays 0 when the JSON lacks "checkMillis"; setCursor always reads it.
     */
    public int checkMillis=0;
    /**
     * Stays 3 when the JSON lacks "systemId"; setCursor always overwrites it.
     */
    public int systemId=3;

    public ScoresBean() {
    }

    public String syncTime;
    public String deviceId;
    public String number;
    /**
     * Boxed Doubles so that null can mean no position; only setObj and the setters can leave them
     * null.
     */
    public Double lat;
    public Double lng;
    public boolean removeItem=false;
    public int tagType=1;

    /**
     * Required keys use the getX calls, which throw JSONException when a key is missing, and the
     * catch ends the method there. For example, JSON with no "checkDay" leaves checkDay, raceId
     * and every field after it unchanged. classId, checkMillis and systemId are guarded by has()
     * so their defaults survive, and optString gives "" when "number" is absent.
     */
    public void setObj(JSONObject nc_obj) {
        try {

            _id=nc_obj.getInt("_id");
            riderId = nc_obj.getString("riderId");
            if(nc_obj.has("classId")){classId = nc_obj.getInt("classId");}
            checkNumber = nc_obj.getInt("checkNumber");
            checkTime = nc_obj.getString("checkTime");
            checkDay = nc_obj.getString("checkDay");
            raceId = nc_obj.getInt("raceId");
            checkType = nc_obj.getString("checkType");
            posted = nc_obj.getInt("posted");
            scanned = nc_obj.getInt("scanned");
            prepost = nc_obj.getInt("prepost");
            syncTime = nc_obj.getString("syncTime");
            deviceId = nc_obj.getString("deviceId");
            // A record without coordinates leaves lat and lng null; getDouble still throws on a
            // non-numeric value.
            lat = nc_obj.isNull("lat") ? null : nc_obj.getDouble("lat");
            lng = nc_obj.isNull("lng") ? null : nc_obj.getDouble("lng");
            if(nc_obj.has("checkMillis")) {checkMillis = nc_obj.getInt("checkMillis");}
            if(nc_obj.has("systemId")){systemId = nc_obj.getInt("systemId");}
            number = nc_obj.optString("number");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every persisted column by name. Unlike setObj, this always overwrites classId,
     * checkMillis and systemId.
     */
    public void setCursor(Cursor c) {

        try {
            _id = c.getInt(c.getColumnIndex("_id"));
            riderId = c.getString(c.getColumnIndex("riderId"));
            classId = c.getInt(c.getColumnIndex("classId"));
            checkNumber = c.getInt(c.getColumnIndex("checkNumber"));
            checkTime = c.getString(c.getColumnIndex("checkTime"));
            checkMillis = c.getInt(c.getColumnIndex("checkMillis"));
            checkDay = c.getString(c.getColumnIndex("checkDay"));
            raceId = c.getInt(c.getColumnIndex("raceId"));
            checkType = c.getString(c.getColumnIndex("checkType"));
            posted = c.getInt(c.getColumnIndex("posted"));
            scanned = c.getInt(c.getColumnIndex("scanned"));
            prepost = c.getInt(c.getColumnIndex("prepost"));
            syncTime = c.getString(c.getColumnIndex("syncTime"));
            deviceId = c.getString(c.getColumnIndex("deviceId"));
            // getDouble returns a primitive, so after this call lat and lng are never null, unlike
            // after setObj.
            lat = c.getDouble(c.getColumnIndex("lat"));
            lng = c.getDouble(c.getColumnIndex("lng"));
            systemId = c.getInt(c.getColumnIndex("systemId"));
            number = c.getString(c.getColumnIndex("number"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * _id is not put, so the row id never comes from the bean. Null strings or coordinates are
     * stored as null values.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();


        try {



            cv.put("riderId",riderId);
            cv.put("classId",classId);
            cv.put("checkNumber",checkNumber);
            cv.put("checkTime",checkTime);
            cv.put("checkMillis",checkMillis);
            cv.put("checkDay",checkDay);
            cv.put("raceId",raceId);
            cv.put("checkType",checkType);
            cv.put("posted",posted);
            cv.put("scanned",scanned);
            cv.put("prepost",prepost);
            cv.put("syncTime",syncTime);
            cv.put("deviceId",deviceId);
            cv.put("lat",lat);
            cv.put("lng",lng);
            cv.put("systemId",systemId);
            cv.put("number",number);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cv;
    }

    /**
     * Builds the upload payload. It sends checkNumber under "check".
     * posted, scanned and prepost are not sent.
     */
    public JSONObject toJSON(){
        // A null lat or lng makes put drop that key, so the payload has no "lat" or "lng". A NaN
        // or infinite coordinate raises JSONException, and the method then returns null instead of
        // a partial object.
        JSONObject ret = new JSONObject();

        try {
            ret.put("riderId",riderId);
            ret.put("classId",classId);
            ret.put("check",checkNumber);
            ret.put("checkTime",checkTime);
            ret.put("checkDay",checkDay);
            ret.put("raceId",raceId);
            ret.put("checkType",checkType);
            ret.put("syncTime",syncTime);
            ret.put("deviceId",deviceId);
            ret.put("lat",lat);
            ret.put("lng",lng);
            ret.put("checkMillis",checkMillis);
            ret.put("systemId",systemId);
            ret.put("number",number);


            return ret;
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return null;
    }
    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getCheckMillis() {
        return checkMillis;
    }

    public void setCheckMillis(int checkMillis) {
        this.checkMillis = checkMillis;
    }

    public int getSystemId() {
        return systemId;
    }

    public void setSystemId(int systemId) {
        this.systemId = systemId;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getRiderId() {
        return riderId;
    }

    public void setRiderId(String riderId) {
        this.riderId = riderId;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public String getCheckDay() {
        return checkDay;
    }

    public void setCheckDay(String checkDay) {
        this.checkDay = checkDay;
    }

    public int getRaceId() {
        return raceId;
    }

    public void setRaceId(int raceId) {
        this.raceId = raceId;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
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

    public int getPrepost() {
        return prepost;
    }

    public void setPrepost(int prepost) {
        this.prepost = prepost;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }

    public int getTagType() {
        return tagType;
    }

    public void setTagType(int tagType) {
        this.tagType = tagType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
