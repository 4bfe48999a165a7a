/*
 * Carries a title, an icon value and a title position, and makes them parcelable. writeToParcel
 * writes the title as a one-element string array, then a two-int array. The Parcel constructor,
 * reached through CREATOR, reads them back in the same order.
 */
package com.fenbetra.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class OptionsModel implements Parcelable {
	
	private int icon;
	private int titlePosition;
	private String title;
	
	public OptionsModel (String title, int icon, int pos) {
		this.title=title;
		this.icon=icon;
		this.titlePosition=pos;
	}
	
	public OptionsModel(Parcel in){
		String []data = new String[1]; 
		in.readStringArray(data); 
		title=data[0];
		// The int array order is titlePosition then icon, matching writeIntArray in writeToParcel;
		// swapping the order on either side alone would exchange the two values after a round
		// trip.
		int[] ints = new int[2];
		in.readIntArray(ints);
		titlePosition=ints[0];
		icon=ints[1];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[]{title});
		dest.writeIntArray(new int[]{titlePosition,icon});
	}
	
	public static final Parcelable.Creator CREATOR = 
	        new Parcelable.Creator() { 
	            public OptionsModel createFromParcel(Parcel in) { 
	                return new OptionsModel(in);   
	            }    
	            public OptionsModel[] newArray(int size) {   
	                return new OptionsModel[size];   
	            } 
	       };

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	public void setTitlePosition(int pos) {
		titlePosition=pos;
	}
	
	public int getTitlePosition() {
		return titlePosition;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
