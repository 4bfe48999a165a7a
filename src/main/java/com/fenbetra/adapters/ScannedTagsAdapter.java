/*
 * Backs a list of scan rows from one of two sources, a list of ScoresBean entries or a list of
 * ScoreCalculatorBean entries, chosen by which constructor runs. That constructor sets
 * syncListLeadBoard, and getCount, getItem and getView all branch on it, so only the list given to
 * the constructor is read and the other stays null. Each row's remove icon gets an
 * imageViewClickListener that needs two clicks: the first marks the bean and tints the icon red,
 * and the second removes the bean from the backing list, refreshes the adapter and passes the bean
 * to the listener that matches the mode.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetra.dialogs.scannedTagsDialog;
import com.fenbetra.objects.ScoreCalculatorBean;
import com.fenbetra.objects.ScoresBean;
import com.fenbetra.promoters.R;
import com.fenbetra.promoters.scannedTags;

import java.util.ArrayList;

/**
 * Adapter for displaying the information related to the riders scans.
 * 
 */
public class ScannedTagsAdapter extends BaseAdapter {

	/**
	 * Callback for the ScoresBean mode; it receives a bean after it has already been taken out of
	 * the adapter's list.
	 */
	public interface ListenerActivity {
		public void RemoveSyncItem(ScoresBean cb);
	}
	
	/**
	 * Callback for the ScoreCalculatorBean mode; it is called the same way as ListenerActivity,
	 * after removal from ridersLeaderBoard.
	 */
	public interface ListenerActivityScb {
		public void RemoveSyncItemScb(ScoreCalculatorBean cb);
	}
	
	ArrayList<ScoreCalculatorBean> ridersLeaderBoard;
	/**
	 * True only when built with the ScoreCalculatorBean constructor; every list access picks
	 * ridersLeaderBoard or riders by this flag.
	 */
	boolean syncListLeadBoard = false;
	Context context;
	ArrayList<ScoresBean> riders;
	private ListenerActivity listener;
	private ListenerActivityScb listenerScb;
	private boolean removeItem = false;
	

	/**
	 * Assigning scannedTags to the ListenerActivity field requires scannedTags to implement that
	 * interface; ridersLeaderBoard and listenerScb stay null in this mode.
	 */
	public ScannedTagsAdapter(scannedTags listener, Context context, ArrayList<ScoresBean> riders) {
		this.riders=riders;
		this.context=context;
		this.listener=listener;
		this.syncListLeadBoard = false;
	}
	public ScannedTagsAdapter(scannedTagsDialog listenerScb, Context context, ArrayList<ScoreCalculatorBean> ridersLeaderBoard){
		this.ridersLeaderBoard = ridersLeaderBoard;
		this.context = context;		
		this.listenerScb=listenerScb;
		this.syncListLeadBoard = true;		
	}
	
	@Override
	public int getCount() {
		// Counts only the list for the current mode, e.g. a leaderboard list of 3 entries gives 3
		// whatever riders holds.
		return syncListLeadBoard ? ridersLeaderBoard.size() : riders.size();
	}

	@Override
	public Object getItem(int position) {
		return syncListLeadBoard ? ridersLeaderBoard.get(position) : riders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift down by one for every row after a removed
		// item.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Row views are recycled, so each branch below must set every tint and visibility itself,
		// or a row would keep the state of the item it showed before.
		if (view == null) {
			view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.scanned_list_item, null);
		}
		
		TextView riderNum = (TextView) view.findViewById(R.id.riderNum);
	// Any exception while binding is printed and the partly filled view is still returned.
	try {

		if(syncListLeadBoard) {		
			String number = ridersLeaderBoard.get(position).number;
			// A null number binds nothing in this mode, so the row keeps whatever a recycled view
			// last showed.
			if(number!=null){
			// 24-character tag ids are shown by their last four characters
			if (number.length() == 24) {
				// For example, a 24-character id ending in "A1B2" is shown as "A1B2"; ids of any
				// other length are shown whole.
				number=number.substring(number.length() - 4);
				riderNum.setText(number);
			}
			else {				
				riderNum.setText(number);
			}			
			TextView riderTime = (TextView) view.findViewById(R.id.riderTime);
			riderTime.setText(ridersLeaderBoard.get(position).checkTime);
			TextView checkType = (TextView) view.findViewById(R.id.checkType);
			// String concatenation turns a null first or last name into the text "null".
			String finalText = ridersLeaderBoard.get(position).firstName+" "+ridersLeaderBoard.get(position).lastName;
			checkType.setText(finalText);
			ImageView syncStatus = (ImageView) view.findViewById(R.id.syncStatus);
			ImageView imgRemove = (ImageView) view.findViewById(R.id.imgRemove);
			// In this mode the remove icon is always visible, unlike the ScoresBean branch, which
			// hides it for posted scans.
			imgRemove.setVisibility(view.VISIBLE);
			// The listener keeps the position and bean as they were when this row was bound.
			imgRemove.setOnClickListener(new imageViewClickListener(position, ridersLeaderBoard.get(position)));
			// A bean already marked by a first click keeps its red tint when the row is redrawn.
			if (ridersLeaderBoard.get(position).removeItem) {
				imgRemove.setColorFilter(new LightingColorFilter(Color.RED, Color.RED));
			} else {
				imgRemove.clearColorFilter();
			}
			// The sync icon is shown only for entries with scanned == 0: posted == 1 gives the
			// good icon, any other value the bad one, and scanned entries get a transparent image.
			if (ridersLeaderBoard.get(position).scanned == 0) {
				if (ridersLeaderBoard.get(position).posted == 1) {
					syncStatus.setImageResource(R.drawable.ic_action_arrow_sync_good);
				} else {
					syncStatus.setImageResource(R.drawable.ic_action_arrow_sync_bad);
				}
			} else {
				syncStatus.setImageResource(android.R.color.transparent);
			}
		}
		} else {

		// A null riderId makes length() throw; the outer catch prints it and the row stays partly
		// bound.
		String number = riders.get(position).riderId;
		if (number.length() == 24) {
			number=number.substring(number.length() - 4);
			riderNum.setText(number);
		} else {
			riderNum.setText(number);
		}

		TextView riderTime = (TextView) view.findViewById(R.id.riderTime);
		riderTime.setText(riders.get(position).checkTime);

		TextView checkType = (TextView) view.findViewById(R.id.checkType);
		Integer checknumber = riders.get(position).checkNumber;

		// A checkNumber of -1 labels the row "Start"; otherwise number and type are joined, e.g. 3
		// with type T gives "3 T". A null checkNumber fails on unboxing here and is caught below.
		if (checknumber == -1) {
			checkType.setText("Start");
		}

		else
			checkType.setText(checknumber + " " + riders.get(position).checkType);

		ImageView syncStatus = (ImageView) view
				.findViewById(R.id.syncStatus);
		ImageView imgRemove = (ImageView) view.findViewById(R.id.imgRemove);
		imgRemove.setOnClickListener(new imageViewClickListener(position, riders.get(position)));
		if (riders.get(position).removeItem) {
			imgRemove.setColorFilter(new LightingColorFilter(Color.RED, Color.RED));
		} else {
			imgRemove.clearColorFilter();
		}
		// Here the remove icon is hidden only for unscanned entries already posted (scanned 0,
		// posted 1); every other case shows it.
		if (riders.get(position).scanned == 0) {
			if (riders.get(position).posted == 1) {
				syncStatus.setImageResource(R.drawable.ic_action_arrow_sync_good);
				imgRemove.setVisibility(view.INVISIBLE);
			} else {
				syncStatus.setImageResource(R.drawable.ic_action_arrow_sync_bad);
				imgRemove.setVisibility(view.VISIBLE);
			}
		} else {
			syncStatus.setImageResource(android.R.color.transparent);
			imgRemove.setVisibility(view.VISIBLE);
		}
	}
} catch (Exception e) {
	e.printStackTrace();
	}
		return view;
	}
	/**
	 * Built with either a ScoresBean or a ScoreCalculatorBean, so exactly one of cb and scb is
	 * non-null and selects the branch in onClick.
	 */
	private class imageViewClickListener implements View.OnClickListener {
		int position;
		ScoresBean cb;
		ScoreCalculatorBean scb;
		public imageViewClickListener(int position, ScoresBean cb) {
			this.position = position;
			this.cb = cb;
		}
		public imageViewClickListener(int position, ScoreCalculatorBean scb) {
			this.position = position;
			this.scb = scb;
		}
		@Override
		public void onClick(View view) {
			try {	
				if(cb!=null){
					// First click marks the item, second click removes it
					if (cb.removeItem == false) {
						cb.removeItem = true;
						// onClick receives the clicked icon itself, and View.findViewById returns
						// the view when its own id matches, so this tints the icon that was
						// tapped.
						ImageView imageView1 = (ImageView) view.findViewById(R.id.imgRemove);
						imageView1.setColorFilter(new LightingColorFilter(Color.RED, Color.RED));
					} else {
						// The mark is cleared before removal so the bean is unmarked if it is
						// shown again later.
						cb.removeItem = false;
						// Removes by the position captured at bind time, then notifyDataSetChanged
						// rebinds the rows so their listeners get current positions before the
						// callback runs.
						riders.remove(position);
						notifyDataSetChanged();
						listener.RemoveSyncItem(cb);
					}
				} else if(scb!=null){
					if (scb.removeItem == false) {
						scb.removeItem = true;
						ImageView imageView1 = (ImageView) view.findViewById(R.id.imgRemove);
						imageView1.setColorFilter(new LightingColorFilter(Color.RED, Color.RED));
					} else {
						scb.removeItem = false;
						ridersLeaderBoard.remove(position);
						notifyDataSetChanged();
						listenerScb.RemoveSyncItemScb(scb);
					}
				}	
			} catch (Exception e) {
				// A failure is printed and the click has no further effect.
				e.printStackTrace();
			}

		}
	}
}
