package com.fenbetra.objects;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the local upload queue (syncData table): a row of tableName that was added,
 * changed or removed while it could not be sent. rowId is the local row id (sqliteRegId).
 */
public class DataSyncBean {
    private int id;
    private String tableName;
    private int eventId;
    private int added;
    private int removed;
    private int changed;
    private long rowId;
    private String created;

    public void setCursor(Cursor c) {
        id = c.getInt(c.getColumnIndex("id"));
        tableName = c.getString(c.getColumnIndex("tableName"));
        eventId = c.getInt(c.getColumnIndex("eventId"));
        added = c.getInt(c.getColumnIndex("added"));
        removed = c.getInt(c.getColumnIndex("removed"));
        changed = c.getInt(c.getColumnIndex("changed"));
        rowId = c.getLong(c.getColumnIndex("rowId"));
        created = c.getString(c.getColumnIndex("created"));
    }

    /**
     * Values for an insert; id and created are set by the database.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("tableName", tableName);
        cv.put("eventId", eventId);
        cv.put("added", added);
        cv.put("removed", removed);
        cv.put("changed", changed);
        cv.put("rowId", rowId);
        return cv;
    }

    /**
     * The queue entry as sent in sync-data; "method" is "add", "remove" or "change".
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", id);
            ret.put("method", added == 1 ? "add" : removed == 1 ? "remove" : "change");
            ret.put("tableName", tableName);
            ret.put("eventId", eventId);
            ret.put("rowId", rowId);
            ret.put("created", created);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setAdded(int added) {
        this.added = added;
    }

    public int getRemoved() {
        return removed;
    }

    public void setRemoved(int removed) {
        this.removed = removed;
    }

    public void setChanged(int changed) {
        this.changed = changed;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
