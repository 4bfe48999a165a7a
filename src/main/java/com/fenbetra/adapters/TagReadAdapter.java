/*
 * Lists read tags. Each row shows either the literal "Invalid Tag" or the tag's EPC, the signal
 * strength when it is non-zero, and, through updateTagListItem, the value registered for that tag
 * in the currently selected race. The race id is read from Options.selectedRace on every row bind
 * and kept in raceId, and RegistrationSyncProvider is queried once per bound row.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class TagReadAdapter extends BaseAdapter {
	ArrayList<TagReadBean> tag;
	Context context;
	/**
	 * Holds the last race id read successfully; if reading fails, the query reuses this value,
	 * which is "" until the first success.
	 */
	String raceId = "";
	
	public TagReadAdapter(Context context, ArrayList<TagReadBean> tag) {
		this.tag = tag;
		this.context = context;

	}

	@Override
	public int getCount() {
		return tag.size();
	}

	public TagReadBean getTagAtPosition(int position) {
		return tag.get(position);
	}

	@Override
	public TagReadBean getItem(int position) {
		return tag.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.tag_read_list_item, null);
		}

		final TextView riderNum = (TextView) view.findViewById(R.id.riderNum);
		// Rows whose rider number is "Invalid Tag" show that text; all others show the EPC.
		if (tag.get(position).getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
			String host_name = tag.get(position).getRiderNumber();
			riderNum.setText(host_name);
		} else {
			String host_name = tag.get(position).getEpc();
			riderNum.setText(host_name);
		}

		TextView yearWritten = (TextView) view.findViewById(R.id.yearWritten);
		// A failed lookup is printed and yearWritten keeps its previous text and visibility.
		try {
			updateTagListItem(tag.get(position).getEpc(), yearWritten);			
		} catch (Exception e) {
			e.printStackTrace();
		}

		int rssi = tag.get(position).getRssi();
		final TextView signalStrength = (TextView) view
				.findViewById(R.id.rssi);
		// An rssi of 0 leaves the text unchanged, so a recycled row can still show the previous
		// tag's value.
		if (rssi != 0) {
			String rssiStrength =String.valueOf(rssi);
			signalStrength.setText(rssiStrength);
		}
		return view;
	}

	// Shows the registration value stored for this tag in the selected race, if any
	private void updateTagListItem(String tagNum, TextView role) {
		// If Options.selectedRace cannot be read, the exception is printed and raceId keeps its
		// previous value.
		try {
			raceId = String.valueOf(Options.selectedRace.getRaceId());

			Log.d("raceIdAdapter", ""+raceId);

		} catch(Exception e) {
			e.printStackTrace();
		}
		// The query already filters on tagId and raceId; the loop below checks columns 1 and 6
		// against them again, ignoring case, and takes column 2 from the first row that matches.
		Cursor c = context.getContentResolver().query(RegistrationSyncProvider.CONTENT_URI, null, "tagId=? AND raceId=?",
				  new String[] { String.valueOf(tagNum), String.valueOf(raceId) }, null);
		
			String timing_tag_string ="";

			if (c != null && c.getCount() > 0) {
				while (c.moveToNext())  {
					String timing_tag= c.getString(1);
					if (timing_tag.equalsIgnoreCase(tagNum)) {
						if(c.getString(6).equalsIgnoreCase(raceId)){
							Log.d("raceIdAdaInside", ""+c.getString(6));
							timing_tag_string = c.getString(2);
							break;
						}
						}
					
				}
			}
			if (c != null) {
				c.close();
			}
			// No match leaves the string empty and hides the field with INVISIBLE, so the row
			// keeps its layout space.
			if (!timing_tag_string.equalsIgnoreCase("")) {
				role.setVisibility(TextView.VISIBLE);
				role.setText(String.valueOf(timing_tag_string));
			} else {
				role.setVisibility(TextView.INVISIBLE);
			}
		}
	
}
