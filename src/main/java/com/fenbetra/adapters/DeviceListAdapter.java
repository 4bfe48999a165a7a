/*
 * Shows DevicesBean choices as device_list_row rows, each with a title from getTech and an
 * explanation line below it. The list given at construction is read directly on every call.
 */
package com.fenbetra.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.DevicesBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	private ArrayList<DevicesBean> listBean;
	private Context mContext; 
	
	public DeviceListAdapter(Context context, ArrayList<DevicesBean> list){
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
	        // The context is cast to Activity to reach its inflater, so the adapter must be built
	        // with an Activity. Any other Context throws ClassCastException when the first row is
	        // inflated.
	        LayoutInflater inflater =((Activity)mContext).getLayoutInflater();
	        convertView =inflater.inflate(R.layout.device_list_row, null);    
		}
		
		//Text Name
		TextView textView = (TextView)convertView.findViewById(R.id.lblListItem);
		textView.setText(listBean.get(position).getTech());
		//Text Description
		TextView explanationView = (TextView)convertView.findViewById(R.id.lblExplanation);
		explanationView.setText(listBean.get(position).getExplanation());
		
		
		return convertView;
	}

}
