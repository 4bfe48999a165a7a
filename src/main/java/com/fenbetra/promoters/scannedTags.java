/*
 * Lists race records still marked scanned=0, in one of two modes, and lets the user trigger their
 * sync. In score mode loader 1 reads ScoringProvider into sbList for a ScannedTagsAdapter; in
 * registration mode loader 2 reads RegistrationSyncProvider into regList for a
 * RegistrationTagsAdapter; isScoreSync picks which adapter the list view shows. The mode buttons
 * swap the adapter, start the matching loader and ask the activity to sync. The adapters call back
 * through RemoveSyncItem and RemoveRegistrationSyncItem to delete a row by _id, while
 * updateScannedTags and changeSyncText let other code refresh the list or relabel the sync button
 * through the handler.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.adapters.RegistrationTagsAdapter;
import com.fenbetra.adapters.ScannedTagsAdapter;
import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.objects.ScoresBean;

import java.util.ArrayList;

public class scannedTags extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ScannedTagsAdapter.ListenerActivity, RegistrationTagsAdapter.ListenerActivity, View.OnClickListener {
	private TextView syncStat;
	private Button manualSync,registrationSync,scoreSync;
	private ListView scannedListView;
	private ArrayList<ScoresBean> sbList;
	private ArrayList<RegistrationSyncBean> regList;
	private ScannedTagsAdapter scannedTagsAdapter;
	private RegistrationTagsAdapter adapter;
	private Integer syncCount = 0;
	/**
	 * Created at field initialisation, so posted runnables run on the looper of the thread that
	 * constructed the fragment.
	 */
	private Handler handler=new Handler();
	private String btnText="";
	/**
	 * Starts in score mode and keeps the last chosen mode while this instance lives, so
	 * onCreateView rebuilds that mode's adapter.
	 */
	private boolean isScoreSync=true;
	/**
	 * The fragment argument representing the section number for a
	 * fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static scannedTags newInstance(String sectionNumber) {
		scannedTags fragment = new scannedTags();
		Bundle args = new Bundle();
		args.putString(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public scannedTags() {
	}
	
	private Runnable refreshSyncList = new Runnable(){
		public void run(){
			showList();
		}
	};
	
	/**
	 * Posting hands the reload to the handler's thread instead of calling the loader manager from
	 * the caller's thread.
	 */
	public void updateScannedTags(){
		handler.post(refreshSyncList);
	}
	
	private Runnable syncStatus = new Runnable(){
		public void run(){
			manualSync.setText(btnText);
		}
	};
	
	/**
	 * The label is stored first so syncStatus reads it when run; if several calls arrive before it
	 * runs, only the latest label shows.
	 */
	public void changeSyncText(String btn){
		btnText=btn;
		handler.post(syncStatus);	
	}
	
	@Override
	public void onResume() {             
		super.onResume();
		// Registered per resume and unregistered in onPause, so score-sync broadcasts reach the
		// activity's receiver only while this screen is active.
		IntentFilter i = new IntentFilter("com.fenbetra.scoresync");
		getActivity().registerReceiver(((Options)getActivity()).myReceiver, i);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// unregisterReceiver throws if the receiver is not registered; the catch prints the error
		// and carries on.
		try{
			getActivity().unregisterReceiver(((Options)getActivity()).myReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.scanned_tags, container, false);
		
		((Options)getActivity()).startReading=false;
		
		syncStat = (TextView)rootView.findViewById(R.id.sync_count);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		syncStat.setTypeface(font);
		
		manualSync = (Button)rootView.findViewById(R.id.manualSync);
		registrationSync = (Button)rootView.findViewById(R.id.registrationSync);
		scoreSync = (Button)rootView.findViewById(R.id.scoreSync);
		manualSync.setTypeface(font);
		registrationSync.setTypeface(font);
		scoreSync.setTypeface(font);
		
		scoreSync.setOnClickListener(this);
		registrationSync.setOnClickListener(this);
		manualSync.setOnClickListener(this);
		
		sbList = new ArrayList<ScoresBean>();
		regList = new ArrayList<RegistrationSyncBean>();
		
		// Only the current mode's adapter is built here; the other stays null until its button is
		// pressed.
		if(isScoreSync)
			scannedTagsAdapter = new ScannedTagsAdapter(this, getActivity().getBaseContext(), sbList);
		else
			adapter = new RegistrationTagsAdapter(this, getActivity().getBaseContext(), regList);
		
		scannedListView = (ListView)rootView.findViewById(R.id.list_scanned);
		// The adapter of the current mode is the one shown.
		scannedListView.setAdapter(isScoreSync ? scannedTagsAdapter : adapter);
		
		showList();
		
		return rootView;
	}
	
	/**
	 * initLoader reuses an existing loader with the same id and redelivers its current data, so
	 * repeated calls refresh the list without creating a new query.
	 */
	private void showList(){
		if(isScoreSync)
			getLoaderManager().initLoader(1, null, this);
		else
			getLoaderManager().initLoader(2, null, this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Options)activity).onSectionAttached(
				getArguments().getString(ARG_SECTION_NUMBER));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		// Both queries are limited to the selected race's id and scanned=0; only the scores query
		// is sorted, by checkNumber ascending.
		if(id==1)
			cursorLoader = new CursorLoader(getActivity(),
					ScoringProvider.CONTENT_URI, null, "raceId=? AND scanned=0", new String[]{String.valueOf(Options.selectedRace.getRaceId())}, "checkNumber ASC");
		else
			cursorLoader = new CursorLoader(getActivity(),
					RegistrationSyncProvider.CONTENT_URI, null, "raceId=? AND scanned=0", new String[]{String.valueOf(Options.selectedRace.getRaceId())}, null);
		return cursorLoader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(cursor!=null){
			// Each loader refills its own list (1 scores, 2 registration tags), whichever mode
			// is shown; an empty cursor leaves it empty, and the shown adapter is told once.
			if(loader.getId()==1) sbList.clear(); else regList.clear();
			if(cursor.getCount()!=0){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if(loader.getId()==1){
						ScoresBean sBean = new ScoresBean();
						sBean.setCursor(cursor);
						sbList.add(sBean);
					}else{
						RegistrationSyncBean regBean = new RegistrationSyncBean();
						regBean.setCursor(cursor);
						regList.add(regBean);
					}
					cursor.moveToNext();
				}
			}
			((BaseAdapter) scannedListView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	public void RemoveSyncItem(ScoresBean sBean){
		// Deletes the matching scores row by _id; the in-memory sbList is not changed here.
		ContentResolver cr = this.getActivity().getContentResolver();
		if(cr!=null){
			cr.delete(ScoringProvider.CONTENT_URI, "_id=?", new String[]{String.valueOf(sBean._id)});
		}
	}
	
	@Override
	public void RemoveRegistrationSyncItem(RegistrationSyncBean rBean){
		ContentResolver cr = this.getActivity().getContentResolver();
		if(cr!=null){
			// cnt is the number of rows the provider reports deleted, logged with the tag id.
			int cnt=cr.delete(RegistrationSyncProvider.CONTENT_URI, "_id=?", new String[]{String.valueOf(rBean.get_id())});
			Log.d("", "remove item... "+rBean.getTagId()+"\n"+cnt);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.manualSync:
				// Manual sync drops the adapter of the inactive mode, keeps the shown one, and
				// asks the activity to sync.
				if(isScoreSync) adapter=null;
				else scannedTagsAdapter=null;
				((Options)getActivity()).callSync();
			break;
			case R.id.registrationSync:
				// Registration mode shows a new RegistrationTagsAdapter over the existing regList
				// at once, then starts loader 2 and requests a sync.
				isScoreSync=false;
				scannedTagsAdapter = null;
				adapter = new RegistrationTagsAdapter(this, getActivity().getBaseContext(), regList);
				scannedListView.setAdapter(adapter);
				showList();
				((Options)getActivity()).callSync();
			break;
			case R.id.scoreSync:
				// Score mode mirrors this with a ScannedTagsAdapter over sbList and loader 1.
				isScoreSync=true;
				adapter = null;
				scannedTagsAdapter = new ScannedTagsAdapter(this, getActivity().getBaseContext(), sbList);
				scannedListView.setAdapter(scannedTagsAdapter);
				showList();
				((Options)getActivity()).callSync();
			break;
		}
	}

}
