/*
 * Holds one registration record and moves it between three forms. setCursor fills the fields from
 * a database cursor row, getContentValues turns them into a row for writing, and toJSON builds a
 * JSON object. The forms carry different fields: only the cursor supplies _id, only the JSON
 * carries syncTime, and sync and removeItem appear in none of them.
 */
package com.fenbetra.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationSyncBean {
    /**
     * All fields are public, so code can bypass the setters and write the values directly.
     */
    public String tagId;
    public String number;
    public int posted = 0;
    public int scanned = 0;
    public int prepost = 0;
    public int sync;
    public int raceId;
    public int _id;
    public boolean removeItem = false;
    public String syncTime;
    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getRaceId() {
        return raceId;
    }

    public void setRaceId(int raceId) {
        this.raceId = raceId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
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

    /**
     *  a getter method for ContentValues in database
     * @return  ContentValues.
     */
    public ContentValues getContentValues(){
        // _id is not written, so these row values alone do not say which existing record they
        // belong to.
        ContentValues row_values = new ContentValues();
        try {
            row_values.put("tagId", tagId);
            row_values.put("number", number);
            row_values.put("posted", posted);
            row_values.put("scanned", scanned);
            row_values.put("prepost", prepost);
            row_values.put("raceId", raceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row_values;
    }

    /**
     *  fills this registrationSync bean from the current cursor row.
     */
    public void setCursor(Cursor cursor){
        try {
            // The cursor must already be positioned on a row. A missing column gives index -1, and
            // the resulting exception is caught. The field being read and all fields after it then
            // keep their earlier values.
            _id = cursor.getInt(cursor.getColumnIndex("_id"));
            setTagId(cursor.getString(cursor.getColumnIndex("tagId")));
            setNumber(cursor.getString(cursor.getColumnIndex("number")));
            setPosted(cursor.getInt(cursor.getColumnIndex("posted")));
            setScanned(cursor.getInt(cursor.getColumnIndex("scanned")));
            setPrepost(cursor.getInt(cursor.getColumnIndex("prepost")));
            setRaceId(cursor.getInt(cursor.getColumnIndex("raceId")));

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * method for converting registrationSync bean to JSONObject format.
     * @return json object.
     */
    public JSONObject toJSON() {
        // Builds the object from the current field values. On Android, putting a null value
        // removes the key, so a null tagId, number or syncTime is simply absent from the result.
        JSONObject json = new JSONObject();

        try {
            json.put("tagId", tagId);
            json.put("number", number);
            json.put("posted", posted);
            json.put("scanned", scanned);
            json.put("prepost", prepost);
            json.put("raceId", raceId);
            json.put("syncTime", syncTime);
            // Returns the filled object on success. If any put throws JSONException, the method
            // falls through and returns null, so callers need to handle a null result.
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
