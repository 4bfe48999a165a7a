/*
 * Runs the check-out scoring screen as a Fragment that lives inside the Options activity and reads
 * most of its settings and actions from it. onCreateView picks one of three layouts from the
 * scoring device, the race mode and the leaderboard preference, then fills the scored and synced
 * counters through showList. Tag reads arrive as sticky EventBus events and each one is passed to
 * Options.scoreCheckOut; on device 3, typed numbers take the same route. In race mode 6, showScan
 * stores the tag and class in shared fields and starts a CursorLoader, and onLoadFinished ranks
 * that class to show the rider's place. UI updates are posted to a main-thread Handler.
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
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.LeaderboardBean;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.ScoreCalculatorBean;
import com.fenbetra.objects.ScoreCheckTimeBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.utility.ScoringCalculationUtils;
import com.fenbetra.utility.SoftKeyboard;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Check out screen
 *
 */
public class checkOut extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
	private Context context;
	private Button check;
	private TextView checkOutTime, scanned, txtScoredTop,synced, lastId,txtTotalTime,txtTotalTimeRaced,txtPlace,txtBehindBy;
	/**
	 * scoringDevice and rm are replaced from the activity in onCreateView. classId feeds the
	 * loader's selection, and onLoadFinished treats -1 as an unregistered rider.
	 */
	private int timekeeper=0, scoringDevice = 2, userId = -1,classId;
	private EventBus bus = EventBus.getDefault();
	/**
	 * setupReading is set to true at the end of onCreateView and cleared by onResume, so the
	 * device setup message is posted once per created view. readFlag is only set back to true by
	 * allowNextRead.
	 */
	private boolean setupReading=true,readFlag = true;
	/**
	 * mTagId holds the most recent tag given to showScan and is read when the queued runnables and
	 * the loader run, not when they are queued.
	 */
	private String mTagId = "",lastTagId="";
	private View rootView;
	private int leaderBoardType = 1;
	private TextView txtName,txtClass,txtNumber, txtAddNumber;
	private SoftKeyboard softKeyboard;
	private Button addNumber,btnClear;
	private RelativeLayout rtlScored,rtlSynced;
	/**
	 * rm is the race mode copied from the activity. Mode 6 turns on the registrant and leaderboard
	 * display.
	 */
	private int rm;

	// Quickly update listView
	private Handler handler = new Handler(), h1 = new Handler();	
	/**
	 * Refreshes the counters through the handler so that showList runs on the main looper.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			showList();
		}
	};	
	
	// Request a sync of registrant data
	private Runnable runnableLoad = new Runnable() {
		@Override
		public void run() {
			// Failures are caught here as well as inside syncDataLoad, so a posted sync never
			// throws out of the handler.
			try{syncDataLoad();}catch (Exception e){e.printStackTrace();}
		}
	};
	
	// Hide keyboard
	private Runnable hideKeyboard = new Runnable() {		
		@Override
		public void run() {
			// rtlScored and rtlSynced are only looked up on the manual-entry layout, and these
			// keyboard runnables are only posted from its callback.
			rtlScored.setVisibility(View.VISIBLE);
			rtlSynced.setVisibility(View.VISIBLE);
		}
	};
	
	// Show keyboard
	private Runnable showKeyboard = new Runnable() {		
		@Override
		public void run() {
			rtlScored.setVisibility(View.GONE);
			rtlSynced.setVisibility(View.GONE);
		}
	};
	
	// Show scan
	private Runnable displayScan = new Runnable() {
		
		@Override
		public void run() {
					// mTagId is read when this runs, so a later showScan that lands before it
					// overrides the queued tag.
					String scannedId = mTagId;
                    if(!scannedId.equals("") && !scannedId.equals(null)){
                        try{
                            // Uses loader 0. The userId of 0 goes into a bundle that
                            // onCreateLoader never reads.
                            startDBLoad(0,0);
                        }catch(Exception e){e.printStackTrace();}
                        lastTagId = scannedId;
                    }
		}
	};
	
	private Runnable allowNextRead = new Runnable() {
		
		@Override
		public void run() {
			readFlag = true;
		}
	};
	
	// Load by entered number
	private Runnable runnableReadNumber = new Runnable() {
		@Override
		public void run() {
				// Uses loader 1 with the number in its args. onCreateLoader builds the same class
				// query for both ids.
				startDBNumberLoad(mTagId,1);
		}
	};
	
	//Display message on options activity
	private Runnable showStatus = new Runnable() {
		@Override
		public void run() {

			// If the host is not Options, the ClassCastException is caught and printed.
			try{
				((Options)getActivity()).displayMessage(statusMsg);
			}catch(Exception e){e.printStackTrace();}

		}
	};	
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static checkOut newInstance(String sectionNumber) {
		checkOut fragment = new checkOut();
		Bundle args = new Bundle();
		// The section number is read back in onAttach and passed to Options.onSectionAttached.
		args.putString(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
 
	private static final String ARG_SECTION_NUMBER = "section_number";
        
    @Override
	public void onResume() {
		super.onResume();
		// Make sure scanner set to active
		((Options)getActivity()).startReading = true;
		
		//Register for score sync broadcasts
		IntentFilter myFilter = new IntentFilter("com.fenbetra.scoresync");
		// The receiver object belongs to the activity and is unregistered in onPause, which keeps
		// registration paired with each resume.
		getActivity().registerReceiver(((Options)getActivity()).myReceiver, myFilter);
		((Options) getActivity()).checkIfRotationOn();
		//Register with Event Bus
		if (!bus.isRegistered(this))
          {
			// The isRegistered check is needed because onResume runs many times. On registration,
			// EventBus delivers any sticky DeviceResponseEvent, so reads posted while the fragment
			// was paused are scored here.
			bus.register(this);
          }  
		
		// Runs on the first resume after a view is built. Only device 4 receives message 8.
		if(setupReading){
			if(scoringDevice==4){

				bus.post(new MessageToDeviceServiceEvent(8));
			}

	        setupReading = false;
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// softKeyboard is only created on the manual layout (device 3).
    	if(scoringDevice==3){
    		try{
        		softKeyboard.unRegisterSoftKeyboardCallback();
        	}catch (Exception e){e.printStackTrace();}
    	}	
    }
    
    @Override
    public void onPause() {
    	// Reading is turned off only while this fragment is still the one in R.id.container.
    	super.onPause();
				
    	//Stop Scanning
		if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options)getActivity()).startReading = false;
        
               
        try{
        	if(scoringDevice==3){
        		softKeyboard.closeSoftKeyboard();
        	}
        	// Unregistering a receiver that is not registered throws IllegalArgumentException,
        	// which the catch absorbs.
        	getActivity().unregisterReceiver(((Options)getActivity()).myReceiver);
        }catch(Exception e){
        	e.printStackTrace();
        }

        //Unregister from Event Bus
        bus.unregister(this);
    }
    
    private String statusMsg;
      
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the instance is retained, fields such as mTagId, classId and setupReading
		// survive rotation. onCreate runs once, while onCreateView runs again for each new view.
		setRetainInstance(true);
		getLoaderManager();
		// onCreateView posts runnableLoad too, so the first display queues two sync requests.
		handler.post(runnableLoad);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        scoringDevice = ((Options) getActivity()).scoringDevice;
        // The preference is stored as a string with a default of "1". A value that is not a number
        // makes parseInt throw.
        leaderBoardType = Integer.parseInt(Utility.getStringPreference(getActivity(),"leaderBoard_type","1"));
        rm = ((Options) getActivity()).raceModeInt;
        // Example: device 3 always gets the manual layout. Mode 6 with device 2 and type 1 gets
        // the leaderboard layout, and every other case gets the plain layout.
        if(scoringDevice == 3)
            rootView = inflater.inflate(R.layout.activity_check_out_manual,container, false);
		else if(rm == 6 && scoringDevice != 1 && leaderBoardType == 1)
            rootView = inflater.inflate(R.layout.activity_check_out_leaderboard,container, false);
        else
            rootView = inflater.inflate(R.layout.activity_check_out,container, false);
		
		context = getActivity();

		// Request a sync
		handler.post(runnableLoad);
		
		timekeeper = ((Options)getActivity()).selectedRace.getTimekeeper();
		check = (Button) rootView.findViewById(R.id.checkInSelect); 
		
		checkOutTime = (TextView) rootView.findViewById(R.id.checkInTime);    
	    
	    Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Thin.ttf");
	    // The button is absent from some layouts, so every use in this method is null-guarded.
	    if(check != null){
	    	check.setTypeface(typeFace);
            if(rm == 4 || rm == 8) {
                // With timekeeper 1 the label shows one less than the activity's number, so
                // checkOutNum 3 reads "Check #2".
                if(timekeeper==1){
                    int num = ((Options)getActivity()).checkOutNum;
                    int newNum = num-1;
                    check.setText("Check #"+newNum);
                }else
                    check.setText("Check #" + ((Options) getActivity()).checkOutNum);
            }else if(rm == 5)
                check.setText("Section #"+((Options)getActivity()).checkOutNum);
			else if(rm == 6) {
                    check.setText("");
                    // In mode 6 the button stays in the layout but is collapsed to zero height.
                    check.setHeight(0);
            }

	    }
	    
	    scanned = (TextView) rootView.findViewById(R.id.txtScored);   
	    txtScoredTop = (TextView) rootView.findViewById(R.id.txtScoredTop);
	    synced = (TextView) rootView.findViewById(R.id.txtSynced);   
	    lastId = (TextView) rootView.findViewById(R.id.txtLastId);
               
        // Registrant details
        txtName = (TextView)rootView.findViewById(R.id.txtName);
        txtClass = (TextView)rootView.findViewById(R.id.txtClass);
        txtNumber = (TextView)rootView.findViewById(R.id.txtNumber);
		txtTotalTime = (TextView)rootView.findViewById(R.id.txtTotalTime);
		txtTotalTimeRaced = (TextView)rootView.findViewById(R.id.txtTotRaceTime);
        txtPlace = (TextView)rootView.findViewById(R.id.txtPlace);
		txtBehindBy = (TextView)rootView.findViewById(R.id.txtBehindBy);

        ((Options)getActivity()).checkNum = ((Options)getActivity()).checkOutNum;
                
        // Fills the counters as soon as the views are found.
        showList();

		// Make sure scanning is on
		((Options)getActivity()).startReading = true;
		if(scoringDevice == 3){
	        // Set up keyboard
	        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
	        
	    	InputMethodManager inputmm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	 		
	        // SoftKeyboard watches mainLayout and reports show and hide through the callback
	        // below. Its callbacks post runnables instead of touching views directly.
	        softKeyboard = new SoftKeyboard(mainLayout,inputmm);
	        	
	        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
			       
			        @Override
			        public void onSoftKeyboardHide() {
			                handler.post(hideKeyboard);
			        }
			       
			        @Override
			        public void onSoftKeyboardShow() {
			                handler.post(showKeyboard);
			        }
			});
			// These lookups happen after the callback is set, so a callback fired before this
			// point would post runnables that find null panels.
			rtlScored = (RelativeLayout)rootView.findViewById(R.id.rtlScored);
			rtlSynced = (RelativeLayout)rootView.findViewById(R.id.rtlSynced);
			addNumber = (Button)rootView.findViewById(R.id.btnAddRiderNumber);
			btnClear = (Button)rootView.findViewById(R.id.btnCloseKeyboard);
			txtAddNumber = (TextView) rootView.findViewById(R.id.txtAddRiderNumber);
			
			// On click the number will be scored
			addNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String tagId = txtAddNumber.getText().toString();
					if(!tagId.isEmpty()){
                        // Manual entries are scored with device type 3 and an empty first-read
                        // value; a typed number is a type-3 tag, looked up by registrant number.
                        TagBean tb = new TagBean(tagId,((Options) getActivity()).checkNum,"");
                        tb.setTagType(3);
                        ((Options) getActivity()).scoreCheckOut(tb,3);
                        // Clears the field after scoring so that the same number is not submitted
                        // twice by accident.
                        txtAddNumber.setText("");
					}else{
						((Options) getActivity()).displayMessage("Please enter a number.");
						txtAddNumber.setText("");
					}
				}
			});
			
			// On click keyboard will close
			btnClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears any half-typed number before hiding the keyboard.
					txtAddNumber.setText("");
					softKeyboard.closeSoftKeyboard();
				}
			});

		}
        // Re-arms the one-time device setup for the next onResume.
        setupReading = true;
        return rootView;
    }
	
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        ((Options) activity).onSectionAttached(getArguments().getString(
	                ARG_SECTION_NUMBER));
	    }
		
		//Load all data async
		private void syncDataLoad() {
				try{
					Bundle settingsBundle = new Bundle();
					// MANUAL and EXPEDITED ask the sync framework to run now, ignoring the usual
					// sync settings and backoff.
					settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					// Missing preferences are sent as empty strings. A null selected event throws
					// and ends up in the status message.
					settingsBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
					settingsBundle.putString("deviceId",Utility.getStringPreference(context, "deviceId", ""));
					settingsBundle.putString("userToken",Utility.getStringPreference(context, "user_token", ""));
					// Any failure here, including a detached activity, is reported to the user as
					// "Sync didn't work" through showStatus.
					ContentResolver.requestSync(((Options) getActivity()).mAccount,"com.fenbetra.provider.registrants", settingsBundle);					
					
				}catch (Exception e){
					statusMsg = "Sync didn't work";
					handler.post(showStatus);
					e.printStackTrace();
				}
		}
		
		// Update list
		private void showList(){
			try{
				  final ContentResolver cr = getActivity().getContentResolver();
				  String race = ((Options) getActivity()).selectedRace.getRaceId()+"";
				  // Without wildcards, SQLite LIKE matches 'out' ignoring ASCII case, so this
				  // counts the race's check-out rows.
				  final Cursor c = cr.query(ScoringProvider.CONTENT_URI, new String[] { "count(*) AS count" }, "raceId=? AND checkType LIKE \'out\'", new String[] {String.valueOf(race)} , null);   			
				  Cursor sync = null;
                    try{
						if(c!=null){
	                    	c.moveToFirst();
	                    	scanned.setText(String.valueOf(c.getInt(0)));
                            // This condition matches the leaderboard layout's own condition.
                            // Device 3 never reaches it because it always uses the manual layout.
                            if(rm == 6 && scoringDevice != 1 && scoringDevice != 3 && leaderBoardType == 1) {
                                        txtScoredTop.setText(String.valueOf(c.getInt(0)));
                            }
						}
	                    // Example: 12 out rows, 9 of them with posted=1, show as scanned 12 and
	                    // synced 9.
	                    sync = cr.query(ScoringProvider.CONTENT_URI, new String[] { "count(*) AS count" }, "raceId=? AND checkType LIKE \'out\' AND posted=1", new String[] { String.valueOf(race) }, null);   			
			                   if(sync!=null){
			                	   sync.moveToFirst();
			                	   synced.setText(String.valueOf(sync.getInt(0)));
			                   }
			               lastId.setText(((Options)getActivity()).lastScannedId);
			              
			               	                   
			        }finally{
			        	// Both cursors are closed in finally, even if setText or a later query
			        	// throws.
			        	if(c!=null){c.close();}
			        	if(sync!=null){sync.close();}
			        }               	 
			}catch (Exception e){e.printStackTrace();}
		}
		
		// Receive a RFID scan from scoring device
		@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
   	     public void onDeviceResponseEvent(DeviceResponseEvent event) {
   	    	   	 
	   	     // Only messageType 1 carries tags and is handled here.
	   	     if(event.messageType == 1){
				 for (TagReadBean tagRead: event.tagList){

					 if(tagRead != null){

						 // Each read is tagged with the activity's current checkNum, which
						 // onCreateView sets from checkOutNum.
						 TagBean tb = new TagBean(tagRead.getEpc(),((Options) getActivity()).checkNum,tagRead.firstRead);
						 ((Options) getActivity()).scoreCheckOut(tb, scoringDevice);
					 }
	   	       }
				 // Posts one counter refresh for the whole batch instead of one per tag.
				 updateList();
				 // Removes the sticky event so that the next registration in onResume does not
				 // score the same reads again.
				 bus.removeStickyEvent(event);
	   	     }
		}
		
		// Start DB load 
		private void startDBLoad(int userId, int loaderId) {
			Bundle args = new Bundle();
			args.putInt("userId", userId); 
			// An existing loader is destroyed and started again with null args. A new one is
			// started with the args bundle. In both cases forceLoad triggers a fresh query.
			Loader<Cursor> loader = getLoaderManager().getLoader(loaderId);
			if (loader != null) {
				// Restart after
				getLoaderManager().destroyLoader(loaderId);
				loader = getLoaderManager().initLoader(loaderId, null, this);
				loader.forceLoad();	 
			} else {
				loader = getLoaderManager().restartLoader(loaderId, args, this);
				loader.forceLoad();
			}
		}
			
		private void startDBNumberLoad(String number,int loaderId) {
			
			Bundle args = new Bundle();
			args.putString("number", number); 
			// restartLoader drops any earlier loader 1 result and queries again.
			getLoaderManager().restartLoader(loaderId, args, this);
		}
		
		// Query the scores of the race and class
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			
			// Prepare for query (not loader specific)
			final String[] race = { "-1", Integer.toString(((Options)getActivity()).selectedRace.getRaceId()),String.valueOf(classId)};
			
			// Create loader prior to loading.
			return new CursorLoader(getActivity(), ScoringProvider.ScoringEntities.CONTENT_URI,ScoringProvider.ScoringEntities.PROJECTION_ALL, "scores.checkNumber!=? and scores.raceId==? and scores.classId==?", race, "scores.number ASC, checkDay ASC, checkTime ASC");
		}

		// Show the scanned rider's current standing
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursorData) {
			// Captured once, so matching uses the tag that was current when the load finished.
			String tagId = mTagId;
			        
	        // Show user on load the current state of race
			try{
                // Any exception, including an empty score list further down, is caught and leaves
                // the display unchanged.
                if(cursorData!=null){
				    if(cursorData.getCount()>0){
					   	if(cursorData.moveToFirst()){
                            List<ScoreCalculatorBean> mDataSetTypes = new ArrayList<ScoreCalculatorBean>();
                            // The join gives a row per scoring group of the rider: each score counts once.
                            Set<Integer> scoreIds = new HashSet<Integer>();
                            String tagNumber = "";
					   		// classId -1 from showScan means the rider has no class yet, so a
					   		// placeholder is shown and another registrant sync is requested.
					   		if(classId!=-1){


								    do {

										  ScoreCalculatorBean scb = new ScoreCalculatorBean();
                                          scb.setCursor(cursorData);
                                          // continue in a do-while jumps to the condition, so
                                          // moveToNext still advances past the duplicate row.
                                          if (!scoreIds.add(scb.get_id()))
                                              continue;

                                          // Matches on rider id or number. If several rows match,
                                          // the last one wins, which is the same rider's number
                                          // each time.
                                          if(scb.getRiderId().equals(tagId) || scb.getNumber().equals(tagId))
                                              tagNumber = scb.getNumber();

										  // The number replaces the rider id on each bean before
										  // the list goes to calculateScores.
										  scb.setRiderId(scb.getNumber());
                                          // Converts the check time text to milliseconds for
                                          // ScoringCalculationUtils.
                                          scb.setCheckTimeMil(ScoringCalculationUtils.getTimeInMilliseconds(scb.checkTime));

                                          mDataSetTypes.add(scb);

									} while (cursorData.moveToNext());



                                    List<LeaderboardBean> listLeaders = new ArrayList<>();
                                    ScoringCalculationUtils scu = new ScoringCalculationUtils();
                                    listLeaders = scu.calculateScores(mDataSetTypes);
                                    LeaderboardBean lb = null;
                                    // Linear search of the ranked list by participant number. With
                                    // no match, lb stays null.
                                    for(int i = 0;i < listLeaders.size();i++){
                                        if(listLeaders.get(i).getParticipantNumber().equals(tagNumber)){
                                            lb = listLeaders.get(i);
                                            break;
                                        }
                                    }

                                    String placeStr = "--";
                                    if(lb != null) {
                                        int place = lb.getPlacement();
                                        placeStr = String.valueOf(place);

                                        // The total comes from the last check entry's lap text.
                                        String tot = ((ScoreCheckTimeBean) lb.getListScoreChkBean().get(lb.getListScoreChkBean().size() - 1)).getLapTimeText();

                                        String behindBy = lb.getBehindBy();

                                        // Example: "1:02:03.456" (11 characters) loses its last
                                        // four and becomes "1:02:03", while "12.5" is kept as it
                                        // is.
                                        if (tot.length() > 5)
                                            lb.setTotalRaceTime(tot.substring(0, tot.length() - 4));
                                        else
                                            lb.setTotalRaceTime(tot);
                                    }else
                                    {
                                        // A blank bean supplies "--" placeholders, so
                                        // showRegistrant receives null name, class and number.
                                        lb = new LeaderboardBean();
                                        lb.setTotalRaceTime("--");
                                        lb.setBehindBy("--");
                                    }


									   // Device 1 is excluded here, so its number lookups update
									   // nothing on screen.
									   if(rm == 6 && scoringDevice != 1)
										   showRegistrant(lb.getParticipantName(), lb.getParticipantClass(), lb.getParticipantNumber(), lb.getTotalRaceTime(),lb.getBehindBy(),placeStr,lb.getTagId(),"0");
					   		}else{
					   			showRegistrant("Not Registered - FenbeTra synchronizing","","","","","","","");
					   			handler.post(runnableLoad);	
					   		}
					   	}
				    }
                }
			}catch (Exception e){
				e.printStackTrace();
			}												
		}
		
		// Show user on scan
		public void showScan(String tagId,Boolean wasRegistered,int scoringDevice,int classId){

			// Both values must be set before the posted runnable or the loader reads them.
			mTagId = tagId;
			this.classId = classId;
            // Only registered riders in race mode 6 trigger a lookup. Device 1 searches by number
            // through loader 1, and other devices go through displayScan and loader 0.
            if(rm == 6 && wasRegistered) {
                    userId = -1;
                        if(scoringDevice == 1)
                            handler.post(runnableReadNumber);
                        else
                            handler.post(displayScan);
            }
		}
		
		
		// Show user on load the current state of race
		public void showRegistrant(String nme,String toClass,String regNum,String lastTime,String behindTime,String place,String lastCYTID,String elapsedTime){
			txtName.setText(nme);
			txtClass.setText(toClass);			
			txtNumber.setText(regNum);		
			txtTotalTime.setText(lastTime);
			txtBehindBy.setText(behindTime);
            txtPlace.setText(place);
			// onLoadFinished always passes "0" as elapsedTime.
			txtTotalTimeRaced.setText(elapsedTime);
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
		}

		public String getTime(){	
			String checkTime = "";	
			try{
				// Returns "" if the label is missing or reading it throws.
				checkTime = checkOutTime.getText().toString();
			}catch (Exception e){e.printStackTrace();}
			return checkTime;
		}
		
	    public void updateList() {
			// Posting makes this usable from any thread.
			handler.post(runnable);
	    }
	    
	    /*
	     * Update the check/section number label
	     */
	    public void changeCheckOutTime(Integer checkOutNum) {
	    		// Race modes other than 4, 5 and 8 leave the label as it is. Unlike onCreateView,
	    		// no timekeeper adjustment is applied here.
	    		int raceMode = ((Options) getActivity()).raceModeInt;
	    		switch (raceMode) {
					case 5:
						// Section
						check.setText("Section #"+checkOutNum);
						break;
					case 4:
					case 8:
						// Check
						check.setText("Check #"+checkOutNum);
						break;
	    		}
	    		// Refreshes the counters after the label change.
	    		showList();
	    }
	    
}
