/*
 * Binds a list of SelectCheckBean entries to rows showing each check's number and section, plus a
 * selection marker and a sent-off label that are visible only for selected entries. getAtPosition
 * returns the same element as getItem, but typed as SelectCheckBean.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetra.objects.SelectCheckBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

/**
 * Adapter for displaying the selectable checks
 *
 */
public class SelectCheckAdapter extends BaseAdapter {
	private ArrayList<SelectCheckBean> check;
	private Context context;
	public SelectCheckAdapter(Context context, ArrayList<SelectCheckBean> check) {
		this.check = check;
		this.context = context;

	}
	@Override
	public int getCount() {
		return check.size();
	}
	@Override
	public Object getItem(int position) {
		return check.get(position);
	}

	public SelectCheckBean getAtPosition(int position) {
		return check.get(position);

	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are recycled, so both branches below set the marker and label visibility, and a
		// reused row never keeps the previous item's state.
		if (view == null) {
			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.select_check_list_item, null);
		}
		ImageView check_selected =(ImageView) view.findViewById(R.id.imgSelected);
		TextView sent_off =(TextView) view.findViewById(R.id.txtSentOff);
		// GONE rather than INVISIBLE removes the marker and label from the layout, so unselected
		// rows take no space for them.
		if (check.get(position).getSelected()) {
			check_selected.setVisibility(view.VISIBLE);
			sent_off.setVisibility(view.VISIBLE);
		}
		else {
			check_selected.setVisibility(ImageView.GONE);
			sent_off.setVisibility(view.GONE);
		}
		final TextView check_txt = (TextView) view.findViewById(R.id.txtNumber);
		String check_number =check.get(position).getCheckNumber();
		check_txt.setText(check_number);
		
		final TextView section_txt = (TextView) view.findViewById(R.id.txtSection);
		String full_laps =check.get(position).getSection();
		section_txt.setText(full_laps);	
		
		return view;
	}
	
	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are only stable while the list is unchanged.
		return position;
	}

}
