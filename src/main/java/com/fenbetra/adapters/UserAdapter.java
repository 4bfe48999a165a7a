/*
 * Binds a list of UserBean entries to registrant rows, each showing the full name, race class, a
 * membership line, the membership race number and the user id. getItemAtPosition returns the same
 * element as getItem, but typed as UserBean.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.UserBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

/**
 * Adapter for displaying the user beans.
 * 
 */
public class UserAdapter extends BaseAdapter {
	/**
	 * The caller's list is held by reference, so changes the caller makes show up once the adapter
	 * is refreshed.
	 */
	ArrayList<UserBean> originalData = null;
	Context context;

	public UserAdapter(Context context, ArrayList<UserBean> originalData) {
		this.originalData=originalData;
		this.context=context;
	}


	@Override
	public int getCount() {
		return originalData.size();
	}

	@Override
	public Object getItem(int position) {
		return originalData.get(position);
	}

	public UserBean getItemAtPosition(int position) {
		return originalData.get(position);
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
							R.layout.registrant_list_item, null);
		}
		

		// Get the user full name
		TextView fullname = (TextView) view.findViewById(R.id.txtName);
		// String concatenation turns a missing first or last name into the text "null".
		String f= originalData.get(position).getFirstName() + " " + originalData.get(position).getLastName();
		fullname.setText(f);
	
		// Get the race class
		final TextView raceclass = (TextView) view.findViewById(R.id.txtClass);		
		raceclass.setText(originalData.get(position).getRaceClass());
		
		// Get the membership info
		final TextView membership = (TextView) view.findViewById(R.id.txtMembership);		
        String organization_name = originalData.get(position).getOrganizationName();

        // Without an organization name the membership line gets only that null or empty value,
        // leaving out the number and expiry.
        if (organization_name == null || organization_name.isEmpty()){
        	membership.setText(organization_name);
		} else {
			// For example, organization "Club", race number 12 and expiry E give "Club #: 12 Exp:
			// E".
			membership.setText(organization_name+" #: "+ originalData.get(position).getMembershipRaceNb() + " Exp: "+ originalData.get(position).getMembershipExpiry());
		}
			
		// Get the number
		final TextView number = (TextView) view.findViewById(R.id.txtNumber);
		// The race number is also shown in its own field, even when no organization is set.
		String num = String.valueOf(originalData.get(position).getMembershipRaceNb());
		number.setText(num);
		
		// Get the user id
		final TextView livelapsid = (TextView) view.findViewById(R.id.txtFenbeTraId);
		// String.valueOf renders the id as text whatever its declared type.
		String id = String.valueOf(originalData.get(position).getUserId());
		livelapsid.setText(id);
		return view;
	}
	
}
