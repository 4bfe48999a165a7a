/*
 * Shows each RacesBean's race name, reusing the event row layout activity_event_list_row and the
 * same lblListItem text view.
 */
package com.fenbetra.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.RacesBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class RaceListAdapter extends BaseAdapter {
	private ArrayList<RacesBean> listBean;
	private Context mContext; 
	
	public RaceListAdapter(Context context, ArrayList<RacesBean> list){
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
		// The position doubles as the item id.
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
		textView.setText(listBean.get(position).getRaceName());
		
		return convertView;
	}

}
