/*
 * Binds a list of EventClassesBean waves to rows showing each wave's name and its start time, the
 * time appearing only when one is set. The sent-off label and the started icon are hidden in both
 * branches, so every row looks alike apart from name and time. getAtPosition returns the same
 * element as getItem, but typed.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetra.objects.EventClassesBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

/**
 * Adapter for displaying the different waves
 *
 */
public class WaveAdapter extends BaseAdapter {
	private ArrayList<EventClassesBean> wave;
	private Context context;
	public WaveAdapter(Context context, ArrayList<EventClassesBean> wave) {
		this.wave = wave;
		this.context = context;

	}
	@Override
	public int getCount() {
		return wave.size();
	}
	@Override
	public Object getItem(int position) {
		return wave.get(position);
	}

	public EventClassesBean getAtPosition(int position) {
		return wave.get(position);

	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.wave_list_item, null);
		}

		final TextView sent_off = (TextView) view.findViewById(R.id.txtSentOff);
		final TextView start_time = (TextView) view.findViewById(R.id.txtStartTime);
		
		final ImageView imgStarted =  (ImageView) view.findViewById(R.id.imgStarted);

		String stTime = wave.get(position).getStartTime();
		// A null start time, an empty one, or the literal text "null" counts as not started.
		if ((stTime!=null && !stTime.isEmpty())&& !stTime.equals("null")) {
			sent_off.setVisibility(TextView.GONE);
			imgStarted.setVisibility(ImageView.INVISIBLE);
			start_time.setVisibility(TextView.VISIBLE);
			start_time.setText(stTime);
		} else {
			sent_off.setVisibility(TextView.GONE);
			// INVISIBLE keeps the time's space in the layout, so names line up whether or not a
			// time is shown.
			start_time.setVisibility(TextView.INVISIBLE);
			imgStarted.setVisibility(ImageView.INVISIBLE);
		}

		final TextView waveName = (TextView) view.findViewById(R.id.txtNumber);			
		waveName.setText(wave.get(position).getName());
			
		return view;
	}
	
	@Override
	public long getItemId(int position) {
		// The position is used as the id.
		return position;
	}

}
