/*
 * Holds a link between a race and a race class, plus the link's own id, and turns them into a
 * ContentValues row for database writes.
 */
package com.fenbetra.objects;

import android.content.ContentValues;

public class RaceClassLinkBean {
	private int raceId;
	private int raceClassesId;
	private int RaceClassLinkId;
	
	
	public int getRaceClassLinkId() {
		return RaceClassLinkId;
	}
	
	
	public void setRaceClassLinkId(int raceClassLinkId) {
		RaceClassLinkId = raceClassLinkId;
	}
	
	
	public int getRaceClassesId() {
		return raceClassesId;
	}
	public void setRaceClassesId(int raceClassesId_) {
		this.raceClassesId = raceClassesId_;
	}
	public int getRaceId() {
		return raceId;
	}
	public void setRaceId(int raceId_) {
		this.raceId = raceId_;
	}

	public ContentValues getContentValues(){
		
		ContentValues row_values = new ContentValues();
		
		try {
			// The link id goes under the "_id" key and the race id under "racesId", so these keys
			// must match the column names of the table being written.
			row_values.put("_id", RaceClassLinkId);
			row_values.put("racesId", raceId);
			row_values.put("raceClassesId", raceClassesId);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return row_values;
	}
}
