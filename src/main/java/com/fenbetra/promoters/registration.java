/*
 * Shows the event's registrants in a searchable list and keeps it synced with the server. onResume
 * registers the activity's receiver, requests an expedited registrants sync, starts a 30-second
 * repeat through repeatSync and reloads loader 1, whose cursor onLoadFinished turns into
 * RegistrantsBean rows and the Total/Done/Left counters. Sync progress reaches the UI through
 * syncStatus(int, String), which posts to a Handler so the banner and row colours change on that
 * handler's thread. Tapping a row or the New button hands off to the activity's registrant screen,
 * in "verifyTags" mode when a tag id came in the arguments. onPause stops the repeat and
 * unregisters the receiver, so each resume needs a matching pause.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbetra.adapters.RegistrantAdapter;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.extensions.clearableEditTextNormal;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;

public class registration extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private TextView txtSyncStatus,txtTotReg,txtTotShown,txtTotToCome;
	private clearableEditTextNormal txtSearch;
	private ListView registrantListView;
	/**
	 * Last code passed to syncStatus(int, String); the syncStatus runnable acts on 0, 1 and 3 and
	 * does nothing for any other value.
	 */
	private int syncStat;
	private ArrayList<RegistrantsBean> rbList;
	private RegistrantAdapter registrantAdapter;
	private Context context;
	/**
	 * Row counters rebuilt on each load: writeCnt counts every row, shownCnt the rows with
	 * tagWritten 1, toComeCnt the rest, so shown plus toCome always equals write.
	 */
	private int writeCnt,shownCnt,toComeCnt;
	/**
	 * Handler() binds to the looper of the thread that constructs it; updateListView is made at
	 * field initialisation, the other three in onCreateView, so those three are null until the
	 * view exists.
	 */
	private Handler updateListView=new Handler(),repeatsync,updateListHandler,searchHandler;
	/**
	 * Latest search text, read by searchList when it runs rather than when it is posted.
	 */
	private CharSequence chsqSearch;
	private ConstraintLayout rlSyncStatus;
	private ProgressBar syncingProgBar;
	
	/**
	 * Read from the "selectedDevice" preference (default 2) in onCreateView; values 1 and 5 always
	 * show the New button.
	 */
	private int scoringDevice=-1;
	private ConstraintLayout rlCnt;
	/**
	 * The fragment argument representing the section number for a
	 * fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Static, so the tag id set by the most recently attached instance is shared by every
	 * instance; a non-empty value switches row and New taps to "verifyTags" mode.
	 */
	private static String mTagId="";
	/**
	 * Requests an expedited manual sync of the registrants authority unless the activity reports
	 * one running, then reposts itself 30000 ms later, so it keeps firing every 30 s until onPause
	 * removes it.
	 */
	private Runnable repeatSync = new Runnable(){
		public void run(){
			if(!((Options)getActivity()).registrationSyncRunning){
				Bundle b = new Bundle();
			    b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			    b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			    b.putInt("eventId",((Options)getActivity()).selectedEvent.getEventId());
			    b.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
			    b.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
			    ContentResolver.requestSync(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", b);
			}
			repeatsync.postDelayed(repeatSync, 30000L);
		}
	};
	
	/**
	 * Recolours every position the list view currently counts, then redraws; posted when a sync
	 * starts.
	 */
	private Runnable updateList = new Runnable(){
		public void run(){
			for(int i=0; i<registrantListView.getCount(); i++){
				registrantAdapter.setColor(i);
			}
			registrantAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Runs the adapter's filter on the latest search text; clearing the box passes an empty
	 * string, which shows all rows again.
	 */
	private Runnable searchList = new Runnable(){
		public void run(){
			registrantAdapter.getFilter().filter(chsqSearch);
		}
	};

	private Runnable closeSyncStatus = new Runnable(){
		public void run(){
			rlSyncStatus.setVisibility(View.GONE);
		}
	};
	/**
	 * Applies syncStat: 0 shows the banner with the progress bar and refreshes row colours, 1
	 * reports completion and hides the banner 3000 ms later, 3 shows syncMsg and hides it 3000 ms
	 * later.
	 */
	private Runnable syncStatus = new Runnable() {
		public void run(){
			switch(syncStat){
				case 0:
					rlSyncStatus.setVisibility(View.VISIBLE);
					txtSyncStatus.setText("Sync in progress...");
					syncingProgBar.setVisibility(View.VISIBLE);
					updateListHandler.post(updateList);
				break;
				case 1:
					txtSyncStatus.setText("Sync complete!");
					updateListView.postDelayed(closeSyncStatus, 3000);
				break;
				case 3:
					rlSyncStatus.setVisibility(View.VISIBLE);
					txtSyncStatus.setText(syncMsg);
					updateListView.postDelayed(closeSyncStatus, 3000);
				break;
			}
		}
	};
	
	private String syncMsg="";
	/**
	 * Code and message are stored before posting, so if two calls arrive before the runnable runs,
	 * both runs see the latter values.
	 */
	public void syncStatus(int stat, String msg){
		syncStat = stat;
		syncMsg = msg;
		updateListView.post(syncStatus);
	}
	
	/**
	 * Bundles the section number, which onAttach hands to the activity, and the tag id, which
	 * onAttach copies into mTagId.
	 */
	public static registration newInstance(String sectionNumber, String tagId) {
		registration fragment = new registration();
		Bundle args = new Bundle();
		args.putString("tagId", tagId);
		args.putString(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public registration() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Counters start at zero so a fresh view shows no stale totals before the first load.
		writeCnt=0;
		shownCnt=0;
		toComeCnt=0;
		View rootView = inflater.inflate(R.layout.registration_fragment, container,
				false);
		
		context = getActivity();
		
		((Options)getActivity()).startReading=false;
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		
		txtSearch = rootView.findViewById(R.id.txtSearch);
    	txtSearch.setClearableEditTextListener(new clearableEditTextNormal.clearableEditTextListener() {
    		@Override
    		public void onTextChanged(CharSequence chsq, int st, int b, int c) {
				chsqSearch=chsq;
    			searchHandler.post(searchList);
    		}
    		
    		@Override
    		public void onClearText() {
				chsqSearch="";
    			searchHandler.post(searchList);
    		}
    		
    		@Override
    		public void beforeTextChanged(CharSequence chsq, int st, int a, int c) { }
    		
    		@Override
    		public void afterTextChanged(Editable edt) { }
    	});
		
    	scoringDevice = Utility.getIntPreference(getActivity(), "selectedDevice", 2);
		
		Button btnNew = rootView.findViewById(R.id.btnNew);
		// Visible when the Options flag isShowBtnNew is false or on device 1 or 5; otherwise
		// INVISIBLE, which hides it but keeps its layout space.
		if(!Options.isShowBtnNew || scoringDevice==1 || scoringDevice==5)
			btnNew.setVisibility(View.VISIBLE);
		else
			btnNew.setVisibility(View.INVISIBLE);
    	
		btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// A held tag id opens the new-registrant screen in "verifyTags" mode with that
					// tag; otherwise "registration" mode opens with no registrant.
					if(mTagId!=null && !mTagId.isEmpty() && !mTagId.equalsIgnoreCase("")){
						((Options)getActivity()).switchToRegistrantScreen(null, "verifyTags", mTagId);
					}else{
						((Options)getActivity()).switchToRegistrantScreen(null, "registration", "");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		Button btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A true "sync_registrants" preference blocks the request and shows the disabled
				// message instead.
				boolean syncTurnedOff = Utility.getBooleanPreference(getActivity(), "sync_registrants", false);
				if(!syncTurnedOff){
					Bundle b = new Bundle();
				    b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				    b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				    b.putInt("eventId",((Options)getActivity()).selectedEvent.getEventId());
				    b.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
				    b.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
				    ContentResolver.requestSync(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", b);
				}else{
					((Options)getActivity()).displayMessage("Registrant sync is disabled.");
				}
			}
		});
		
		Button btnReload = rootView.findViewById(R.id.btnReload);
		btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// wipe local registrant data and fetch it again
				getActivity().getContentResolver().delete(RegistrantsProvider.Registrants.CONTENT_URI, "", null);
				getActivity().getContentResolver().delete(RegistrantsProvider.Users.CONTENT_URI, "", null);
				getActivity().getContentResolver().delete(RegistrantsProvider.Syncs.CONTENT_URI, "", null);
				// Clears the in-memory rows as well, so the list empties right away instead of
				// waiting for the next load.
				rbList.clear();
				registrantAdapter.notifyDataSetChanged();
				Bundle b = new Bundle();
			    b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			    b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			    b.putInt("eventId",((Options)getActivity()).selectedEvent.getEventId());
			    b.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
			    b.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
			    ContentResolver.requestSync(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", b);
			}
		});
		
		rbList = new ArrayList<RegistrantsBean>();
		registrantAdapter = new RegistrantAdapter(getActivity().getBaseContext(), rbList);
		registrantListView = rootView.findViewById(R.id.list_registrants);
		registrantListView.setAdapter(registrantAdapter);
		registrantListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try{
					RegistrantsBean regBean = (RegistrantsBean)registrantAdapter.getRegistrantAtPosition(arg2);
					// A registrant with inPayment 1 is refused with a message; any other opens the
					// registrant screen, in "verifyTags" mode when a tag id is held.
					if(regBean.getInPayment()==1) ((Options)getActivity()).displayMessage("You cannot process a registrant in payment.");
					else{
						if(mTagId!=null && !mTagId.isEmpty()){
							((Options)getActivity()).switchToRegistrantScreen(regBean, "verifyTags", mTagId);
						}else{
							((Options)getActivity()).switchToRegistrantScreen(regBean, "registration", "");
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
    	
		txtSyncStatus = rootView.findViewById(R.id.txtSyncStatus);
		
		syncingProgBar = rootView.findViewById(R.id.syncProgressbar);
		
		rlSyncStatus = rootView.findViewById(R.id.rlSyncStatus);
		rlSyncStatus.setVisibility(View.GONE);
		
		txtTotReg = rootView.findViewById(R.id.txtTotReg);
		txtTotShown = rootView.findViewById(R.id.txtTotShown);
		txtTotToCome = rootView.findViewById(R.id.txtTotToShow);
		txtTotReg.setText("");
		txtTotShown.setText("");
		txtTotToCome.setText("");
    	
    	// Created here, on the thread running onCreateView, so runnables posted to these handlers
    	// touch views on that thread.
    	repeatsync = new Handler();
    	updateListHandler = new Handler();
    	searchHandler = new Handler();
    	
		return rootView;
	}
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Options)activity).onSectionAttached(
				getArguments().getString(ARG_SECTION_NUMBER));
		mTagId = getArguments().getString("tagId");
	}
    
    @Override
	public void onResume() { 
		super.onResume();
		IntentFilter i = new IntentFilter("com.fenbetra.registrantsync");
		// Registered on every resume and unregistered in onPause, so the activity's receiver only
		// gets "com.fenbetra.registrantsync" broadcasts while this screen is active.
		getActivity().registerReceiver(((Options)getActivity()).myReceiver, i);
		boolean syncTurnedOff = Utility.getBooleanPreference(getActivity(), "sync_registrants", false);
		if(!syncTurnedOff){
			// Turns on automatic sync for the account and authority, fires one immediate sync,
			// then schedules repeatSync for 30 s later.
			ContentResolver.setSyncAutomatically(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", true);
			Bundle b = new Bundle();
		    b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		    b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		    b.putInt("eventId",((Options)getActivity()).selectedEvent.getEventId());
		    b.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
		    b.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
		    ContentResolver.requestSync(((Options)getActivity()).mAccount, "com.fenbetra.provider.registrants", b);
			repeatsync.postDelayed(repeatSync, 30000L);
		}
		// A null adapter means no view yet, so no load starts. An existing loader 1 is destroyed
		// and recreated so the cursor is queried afresh; forceLoad starts loading at once.
		if(registrantAdapter!=null){
			if(getLoaderManager().getLoader(1)!=null){
				getLoaderManager().destroyLoader(1);
				getLoaderManager().initLoader(1, null, this).forceLoad();
			}else{
				getLoaderManager().restartLoader(1, null, this).forceLoad();
			}
		}
		
		// Hides the keyboard and empties the search box and filter, so each return shows the full
		// list.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(getView()!=null)
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		if(txtSearch!=null) txtSearch.setText("");
		if(registrantAdapter!=null) registrantAdapter.getFilter().filter("");
		
		if(((Options)getActivity()).checkIfRotationOn())
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// startReading is cleared only when this fragment is the one currently in the container.
		if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options)getActivity()).startReading=false;
		// removeCallbacks stops the 30 s repeat; unregisterReceiver throws if the receiver is not
		// registered, and the catch just prints that.
		try{
			repeatsync.removeCallbacks(repeatSync);
			getActivity().unregisterReceiver(((Options)getActivity()).myReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		// Rows added offline (negative regId) are excluded from the list.
		String myFilter=String.valueOf("regId>=0");
		
		// Queries the provider's "entities" path for rows that pass the filter, sorted by number
		// cast to a numeric value first, with its raw text as tie-breaker.
		cursorLoader = new CursorLoader(getActivity(),
				Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI,"entities"), null, myFilter, null, "CAST(number AS UNSIGNED), number");
		
		return cursorLoader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Counters reset before every load, so totals always describe the cursor just delivered.
		writeCnt=0;
		shownCnt=0;
		toComeCnt=0;
		
		try{
			// For example, five rows with tagWritten 1,0,1,1,0 give "5 Total", "3 Done" and "2
			// Left".
			if (cursor != null && cursor.getCount()!=0) {
				rbList.clear();
				cursor.moveToFirst();
				// iterate to get each value.
				do{
					RegistrantsBean rBean = new RegistrantsBean();
					if(cursor.getInt(cursor.getColumnIndex("tagWritten"))==1) shownCnt++;
					else toComeCnt++;
					writeCnt++;
					
					// The progress bar advances to the running row count as each row is read.
					syncingProgBar.setProgress(writeCnt);
					
					// Each bean copies its fields from the cursor's current row before it is
					// added.
					rBean.setCursor(cursor);
					rbList.add(rBean);
				}while(cursor.moveToNext());
			}
			
			registrantAdapter.notifyDataSetChanged();
			txtTotReg.setText(writeCnt+" Total");
			txtTotShown.setText(shownCnt+" Done");
			txtTotToCome.setText(toComeCnt+" Left");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
}
