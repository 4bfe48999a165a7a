/*
 * Shows Bluetooth entries from a BTBean list as bt_item rows, each with its proper name and signal
 * value. updateData swaps the list and redraws.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.BTBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class BTListAdapter extends BaseAdapter {
	
	ArrayList<BTBean> bt;
	Context context;
	
	public BTListAdapter(Context context, ArrayList<BTBean> bt){
		this.bt = bt;
		this.context = context;
	}
	
	public void updateData(ArrayList<BTBean> bt){
		this.bt = bt;
		
		notifyDataSetChanged();
	}
	
	public int getCount(){
		return bt.size();
	}
	
	public BTBean getItem(int position) {
		return bt.get(position);
	}
	
	public long getItemId(int position){
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bt_item, null);
        }
		
		TextView readerNameText = (TextView) convertView.findViewById(R.id.readerName);
		TextView rssiText = (TextView) convertView.findViewById(R.id.rssi);
		
		readerNameText.setText(bt.get(position).properName);
		
		// An rssi of 0 hides the signal text, while any other value, such as -60, is shown as
		// "-60". Both branches set visibility because a recycled row may still carry the other
		// state.
		if(bt.get(position).rssi != 0){
			rssiText.setVisibility(View.VISIBLE);
			rssiText.setText(String.valueOf(bt.get(position).rssi));
		} else {
			rssiText.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
