/*
 * Shows each EventsBean's event name in an activity_event_list_row row, reading the list given at
 * construction on every call.
 */
package com.fenbetra.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.EventsBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter {
	private ArrayList<EventsBean> listBean;
	private Context mContext; 
	
	public EventListAdapter(Context context, ArrayList<EventsBean> list){
		listBean = list;
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return listBean.size();
	}

	@Override
	public Object getItem(int position) {
		return listBean.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids shift if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
	        // The context must be an Activity; otherwise this cast throws ClassCastException on
	        // the first inflate.
	        LayoutInflater inflater =((Activity)mContext).getLayoutInflater();
	        convertView =inflater.inflate(R.layout.activity_event_list_row, null);    
		}
		
		TextView textView = (TextView)convertView.findViewById(R.id.lblListItem);
		textView.setText(listBean.get(position).getEventName());
		
		return convertView;
	}

}
