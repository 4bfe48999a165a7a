/*
 * Lists check-in entries in checkin_list_item rows. Each row shows either a class label or a tag
 * with its scan count, plus a shortened rider number and, in one race mode, a remove icon. Tapping
 * remove deletes the entry from the list passed in, redraws, and then hands the removed bean to
 * the owning screen through ListenerActivity. Because the caller's own list is the one changed,
 * the caller sees the removal too.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetra.objects.CheckInBean;
import com.fenbetra.promoters.R;
import com.fenbetra.promoters.checkInStart;

import java.util.ArrayList;

public class CheckInAdapter extends BaseAdapter {
	private ArrayList<CheckInBean> riders;
	private Context context;
	private int race_mode;
    /**
     * Assigned from a checkInStart, which therefore has to implement ListenerActivity.
     */
    private ListenerActivity listener;

    public interface ListenerActivity {
        void RemoveCheckInItem(CheckInBean cb);
    }
	
	/**
	 * raceMode is fixed here, so every row of one adapter takes the same remove-icon branch in
	 * getView.
	 */
	public CheckInAdapter(checkInStart listener, Context context, ArrayList<CheckInBean> riders, int raceMode){
        this.riders = riders;
        this.context = context;
        race_mode = raceMode;
        this.listener = listener;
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
            convertView = inflater.inflate(R.layout.checkin_list_item, null);
        }

        String startType = riders.get(position).getStartType();
		
		TextView tv = (TextView) convertView.findViewById(R.id.riderNum);
		
		TextView tagText = (TextView) convertView.findViewById(R.id.txtScanNumber);
        TextView txtTagTitle = (TextView) convertView.findViewById(R.id.txtTagTitle);
        TextView txtScansTitle = (TextView) convertView.findViewById(R.id.txtScansTitle);
        ImageView img = (ImageView) convertView.findViewById(R.id.imgIcon);

        // A start type of "class" hides the scan count and uses the registration icon. Any other
        // type shows the scan number with the tag icon. Both branches reset visibility because
        // rows are recycled.
        if(startType.equals("class")){
            txtTagTitle.setText("Class");
            txtScansTitle.setVisibility(View.INVISIBLE);
            tagText.setVisibility(View.INVISIBLE);
            img.setImageResource(R.drawable.ic_registrationicon);
        } else {
            tagText.setText(String.valueOf(riders.get(position).getScanNumber()));
            txtTagTitle.setText("Tag #");
            txtScansTitle.setVisibility(View.VISIBLE);
            tagText.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.ic_action_tag_white);
        }
		
		String tagId = riders.get(position).getRiderNumber();
		
		// A 24-character rider number is cut to its last 12 characters; numbers of any other
		// length are shown whole.
		if(tagId.length() == 24){
			tagId = tagId.substring(tagId.length() - 12);
		}
		
		tv.setText(tagId);

        ImageView imgRemove = (ImageView) convertView.findViewById(R.id.imgRemove);

        // Only race mode 6 wires the remove icon. Other modes hide it with GONE so it takes no
        // space in the row.
        if(race_mode == 6) {
            imgRemove.setOnClickListener(new imageViewClickListener(position, riders.get(position)));
        } else {
            imgRemove.setVisibility(View.GONE);
        }
		
		return convertView;
	}

    /**
     * Each drawn row gets a fresh listener holding the position and bean captured at draw time.
     */
    private class imageViewClickListener implements View.OnClickListener {
        int position;
        CheckInBean cb;

        public imageViewClickListener(int position, CheckInBean cb) {
            this.position = position;
            this.cb = cb;
        }

        @Override
        public void onClick(View view) {
            // The list changes and redraws before the callback, so the owner sees the entry
            // already gone from the adapter.
            riders.remove(position);

            notifyDataSetChanged();

            listener.RemoveCheckInItem(cb);
        }
    }
}
