/*
 * Write-only holder that packs a brand's id, name and event id into ContentValues for the brands
 * table.
 */
package com.fenbetra.objects;

import android.content.ContentValues;

/**
 * A vehicle brand offered at an event (brands table).
 */
public class EventBrandsBean {
    private int brandId;
    private String name;
    private int eventId;

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    /**
     * Unset ints go in as 0 and an unset name as null; the keys are the column names.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("brandId", brandId);
        cv.put("name", name);
        cv.put("eventId", eventId);
        return cv;
    }
}
