/*
 * Holds a single position string and lets Android pass it between components through a Parcel.
 * writeToParcel packs the string into a one-element string array, and CREATOR rebuilds the object
 * from that array.
 */
package com.fenbetra.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenPositionsBean implements Parcelable {
	

	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}

	String position;

	public OpenPositionsBean(String position) {
		this.position=position;
	}
	
	/**
	 * Reads back exactly the one-element array that writeToParcel writes, so the two methods must
	 * keep the same layout.
	 */
	public OpenPositionsBean(Parcel in){
		String []data = new String[1]; 
		in.readStringArray(data); 
		position = data[0];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[]{position});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = 
	        new Parcelable.Creator() { 
	            public OpenPositionsBean createFromParcel(Parcel in) { 
	                return new OpenPositionsBean(in);   
	            }    
	            public OpenPositionsBean[] newArray(int size) {   
	                return new OpenPositionsBean[size];   
	            } 
	       }; 
	

}
