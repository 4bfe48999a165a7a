/*
 * Lists check-out entries as checkout_list_item rows showing the rider number and time. The list
 * is read in place and there is no update method, so whoever changes the list must call
 * notifyDataSetChanged themselves.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.CheckOutBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class CheckOutAdapter extends BaseAdapter {
	private ArrayList<CheckOutBean> riders;
	private Context context;
	
	public CheckOutAdapter(Context context, ArrayList<CheckOutBean> riders){
		this.riders = riders;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return riders.size();
	}

	@Override
	public Object getItem(int position) {
		return riders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.checkout_list_item, null);
        }
		
		TextView tv = (TextView) convertView.findViewById(R.id.riderNum);
		
		String tagId = riders.get(position).getRiderNumber();
		
		// Uses the same shortening as the check-in list: a 24-character number keeps only its last
		// 12 characters, so both screens show matching ids.
		if(tagId.length() == 24){
			tagId = tagId.substring(tagId.length() - 12);
		}
		
		tv.setText(tagId);
		
		tv = (TextView) convertView.findViewById(R.id.riderTime);
		tv.setText(riders.get(position).getRiderTime()); 
		
		return convertView;
	}
}
