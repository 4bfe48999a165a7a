/*
 * Lets an operator write a rider number to a tag read by an Alien reader, listing the tags in
 * range and confirming each write. The hosting Options activity fills its alienWriteTags list and
 * calls showTags, showScan, writeComplete and writeError; these post runnables to handlers, so
 * list and bean work runs on the handlers' looper. updateTagList reconciles the fragment's own
 * tags list, which backs the adapter, against alienWriteTags and then empties it. Clicking a
 * listed tag records a registration sync row and asks the activity to write; a verified scan or a
 * device response of type 3 marks the registrant as written and queues a sync. onResume switches
 * the activity's stream into writing mode and onPause switches it back.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbetra.adapters.TagReadAdapter;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.extensions.clearableEditText;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class writeTagsAlien extends Fragment {
	private String msg;
	private static final String ARG_SECTION_NUMBER = "section_number";
	public View rootView;
	private CheckBox writeLLId;
	private clearableEditText edit;
	private TagReadAdapter tagAdapter;
	private ArrayList<TagReadBean> tags;
	private Button btnBack;
	/**
	 * The three handlers are bound to the looper of the thread that constructs the fragment;
	 * handler runs list and scan updates, handler3 runs tagWritten, and timedH drives the 3-second
	 * timedUpdate loop.
	 */
	private Handler handler = new Handler();
	private Handler handler3 = new Handler();
	private Handler timedH = new Handler();
	/**
	 * Holds the last id handed to showScan until the posted runnable reads it; a second showScan
	 * before that run replaces it.
	 */
	private String scanId = "";
	private String username = "";
	private String passedNumber = "";
	/**
	 * -1 means no user was passed; together with passedNumber it decides whether onCreateView
	 * prefills the number field.
	 */
	private int passedUserId = -1;
	private ListView listView;
	/**
	 * Set only in onResume from the activity's tagWrittenRegistrant; while it is null, a verified
	 * scan updates no registrant record.
	 */
	private RegistrantsBean registrant;
    /**
     * Throttle for updateTagList: it rebuilds only when this exceeds 4, resets it to 0, and every
     * call adds 1, so after a rebuild four calls are skipped and the fifth rebuilds. Setting it to
     * 10 forces the next call to rebuild.
     */
    private int scansPerUpdate = 10;
    /**
     * Copied from the activity in onResume and read by updateTagList; runnable reads the
     * use_racetimer preference instead.
     */
    private Boolean use_racetimer = false;
    private Boolean isWriting = false;

	/**
	 * The arguments bundle is read back in onAttach into the section title, passedUserId and
	 * passedNumber.
	 */
	public static writeTagsAlien newInstance(String sectionNumber, int userId, String number) {
		writeTagsAlien fragment = new writeTagsAlien();
		Bundle args = new Bundle();
		args.putString(ARG_SECTION_NUMBER, sectionNumber);
		args.putInt("userId", userId);
		args.putString("number", number);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Called when a write finishes; setupAlienWriting is set before startTagStream is called, and
     * reading is re-enabled after the stream starts.
     */
    public void writeComplete() {

        ((Options)getActivity()).setupAlienWriting = true;
        ((Options)getActivity()).startTagStream();
        ((Options)getActivity()).startReading = true;
        isWriting = false;
    }

    /**
     * Posts rather than running directly, so the rebuild happens on the handler's thread;
     * updateTagList itself decides whether this call rebuilds.
     */
    public void showTags() {
        handler.post(updateTagList);
    }

    /**
     * The id is stored before posting so the runnable picks it up.
     */
    public void showScan(String id) {
        scanId = id;
        handler.post(runnable);
    }

    public void writeError() {
        handler.post(resetButton);
    }

	/**
	 * Checks a freshly scanned id. Outside race-timer mode Utility.validateTag decides; in
	 * race-timer mode the id is taken as a FenbeTra tag and its first 12 hex digits are decoded.
	 * Either way the device vibrates for 500 ms and a message is shown.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
            String id = scanId;
            TagValuesBean tag;
            if (!Boolean.valueOf(Utility.getBooleanPreference(getActivity(), "use_racetimer", false))) {
                tag = Utility.validateTag(id,((Options) getActivity()).scoringDevice, ((Options) getActivity()).selectedEvent.getEventId(),Utility.getIntPreference(writeTagsAlien.this.getActivity(), "one_time_tag",0));
            } else {

                tag = new TagValuesBean();
                // Race-timer ids need at least 12 characters, or substring throws and nothing here
                // catches it. Example: 313233000000 gives pairs 31, 32, 33, decoded to the
                // characters 1, 2, 3, and three 00 pairs that are skipped, so the id becomes 123.
                id = id.substring(0, 12);
                StringBuilder sb = new StringBuilder(id.length() / 2);

                // decode hex pairs to characters, skipping "00" padding
                for (int i = 0; i < id.length(); i += 2) {
                    String output = "" + id.charAt(i) + id.charAt(i + 1);
                    if (!output.equals("00")) {
                        sb.append((char) Integer.parseInt(output, 16));
                    }
                }
                id = sb.toString();
                tag.setParticipantId(id);
                tag.setIsFenbeTraTag(true);
            }
            if (tag.getIsFenbeTraTag()) {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
                ((Options) getActivity()).displayMessage("Tag is written and verified.");
                // Forces the next updateTagList call to rebuild, so the rewritten tag's new label
                // shows.
                scansPerUpdate = 10;

                // Only a scan made after a registrant was handed over in onResume updates a
                // record.
                if (registrant != null)
                    handler3.post(tagWritten);
            } else {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
                ((Options) getActivity()).displayMessage("Not a FenbeTra tag. Write may have failed.");
            }


		}
	};

    /**
     * Marks the current registrant's tag as written, saves it, and records the change so it is
     * synced.
     */
    private Runnable tagWritten = new Runnable() {
        public void run() {

            registrant.setTagWritten(1);
            // The row is addressed by appending the registrant's regId to the registrants content
            // URI.
            getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.Registrants.CONTENT_URI, "/" + registrant.getRegId()), registrant.getContentValues(), null, null); //update record

            // The sync row records one changed record, none added or removed, keyed by the local
            // sqlite id rather than by regId.
            DataSyncBean syncData = new DataSyncBean();
            syncData.setEventId(((Options) getActivity()).selectedEvent.getEventId());
            syncData.setChanged(1); //only update
            syncData.setAdded(0);
            syncData.setRemoved(0);
            syncData.setTableName("registeredParticipants");
            syncData.setRowId(registrant.getSqliteRegId());

            getActivity().getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, syncData.getContentValues());
            // With sync_registrants false (the default is true), this turns on automatic sync for
            // the registrants authority and requests an expedited manual sync carrying the event
            // id, device id and user token.
            if (!Utility.getBooleanPreference(getActivity(), "sync_registrants", true)) {
                ContentResolver.setSyncAutomatically(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", true);
                Bundle bundle = new Bundle();
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                bundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
                bundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                bundle.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));
                ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", bundle);
            }

        }
    };
	
	/**
	 * Rebuilds the displayed list, throttled by scansPerUpdate. It first drops listed tags whose
	 * EPC is no longer in alienWriteTags and copies fresh RSSI to the rest. It then labels and
	 * adds unseen tags, sorts the list, and empties alienWriteTags, so each rebuild compares only
	 * against reads collected since the previous one.
	 */
	private Runnable updateTagList = new Runnable() {
		public void run() {
			if(scansPerUpdate > 4) {
                scansPerUpdate = 0;

                // A live reference to the activity's list, not a copy; it is cleared at the end of
                // the rebuild.
                CopyOnWriteArrayList<TagReadBean> testTags = ((Options) getActivity()).alienWriteTags;
                // drop tags that are no longer being read, refresh RSSI of the rest
                for(Iterator<TagReadBean> i = tags.iterator(); i.hasNext(); ){
                    TagReadBean tag = i.next();
                    Boolean testTagFound = false;

                    for (TagReadBean tc : testTags) {
                        if (tag != null && tc != null) {
                            if (Boolean.valueOf(tc.getEpc().equals(tag.getEpc()))) {
                                testTagFound = true;
                                tag.setRssi(tc.getRssi());
                                break;
                            }
                        }
                    }

                    if (testTagFound == false) {

                        // Removing through the iterator avoids a ConcurrentModificationException
                        // on the ArrayList.
                        i.remove();
                    }

                }
				//add tag to list
                if( testTags != null ) {
                    // After the removal pass every listed tag has a match in alienWriteTags, so a
                    // larger alienWriteTags signals unseen EPCs; duplicate EPCs in it can also
                    // start this pass.
                    if (testTags.size() > tags.size()) {
                        for (TagReadBean tc : testTags) {
                            Boolean testTagFound = false;
                            for (Iterator<TagReadBean> i = tags.iterator(); i.hasNext(); ) {
                                TagReadBean tag = i.next();
                                if (Boolean.valueOf(tag.getEpc().equals(tc.getEpc()))) {
                                    testTagFound = true;
                                    break;
                                }
                            }
                            if (testTagFound == false) {
                                try {
                                    TagValuesBean tag;
                                    if (!use_racetimer) {
                                        tag = Utility.validateTag(tc.getEpc(), ((Options) getActivity()).scoringDevice, ((Options) getActivity()).selectedEvent.getEventId(), Utility.getIntPreference(writeTagsAlien.this.getActivity(), "one_time_tag", 0));
                                        if (tag.getIsFenbeTraTag()) {       //FenbeTra tag

                                            // A year of -1 from validateTag marks a FenbeTra tag
                                            // that has not been written yet.
                                            if (tag.getYear() == -1) {
                                                tc.setRiderNumber("New Tag");
                                                tc.setYearWritten("");
                                                tc.setIsFenbeTra(true);
                                                tags.add(tc);
                                            } else {
                                                tc.setRiderNumber(tag.getParticipantId());
                                                if (tag.isOneTimeTag()) {
                                                    tc.setYearWritten("Event Tag");
                                                } else {
                                                    // A two-digit year is shown as a full year, so 24
                                                    // becomes 2024.
                                                    tc.setYearWritten("20" + tag.getYear());
                                                }
                                                tc.setIsFenbeTra(true);
                                                if (!tc.getRiderNumber().equalsIgnoreCase("Invalid Tag")) tags.add(tc);
                                            }
                                        } else {
                                            // A year of -3 from validateTag is shown as an expired
                                            // event tag. Since the rider number is then set to
                                            // Invalid Tag, the check below keeps every such tag
                                            // out of the list.
                                            if (tag.getYear() == -3) {

                                                tc.setYearWritten("Expired Event Tag");
                                            } else {
                                                tc.setYearWritten("");
                                            }
                                            tc.setRiderNumber("Invalid Tag");
                                            tc.setIsFenbeTra(false);
                                            if (!tc.getRiderNumber().equalsIgnoreCase("Invalid Tag")) tags.add(tc);
                                        }
                                    } else {
                                        tag = Utility.validateTag(tc.getEpc(), ((Options) getActivity()).scoringDevice, ((Options) getActivity()).selectedEvent.getEventId(), Utility.getIntPreference(writeTagsAlien.this.getActivity(), "one_time_tag", 0));
                                        if (tag.getIsFenbeTraTag()) {       //FenbeTra tag
                                            // In race-timer mode, a valid FenbeTra tag is listed
                                            // as locked instead of by its participant id.
                                            tag.setParticipantId("LL Tag (Locked)");
                                        } else {
                                            tag = new TagValuesBean();

                                            // A non-FenbeTra EPC is decoded as characters only if
                                            // hex digits 12 to 13 are "00"; any other EPC is shown
                                            // as "Other". The EPC needs at least 14 digits, or
                                            // substring throws, which the surrounding catch
                                            // swallows.
                                            if (tc.getEpc().substring(12, 14).equals("00")) {
                                                String id = tc.getEpc().substring(0, 12);
                                                StringBuilder sb = new StringBuilder(id.length() / 2);

                                                for (int i = 0; i < id.length(); i += 2) {
                                                    String output = "" + id.charAt(i) + id.charAt(i + 1);
                                                    if (!output.equals("00")) {
                                                        sb.append((char) Integer.parseInt(output, 16));
                                                    }
                                                }
                                                String participantId = sb.toString();
                                                tag.setParticipantId(participantId);
                                            } else {
                                                tag.setParticipantId("Other");
                                            }
                                        }
                                        tc.setRiderNumber(tag.getParticipantId());
                                        tc.setYearWritten("");
                                        // In race-timer mode, every listed tag is marked as
                                        // FenbeTra, so it can be chosen for writing in
                                        // onItemClick.
                                        tc.setIsFenbeTra(true);

                                        if (!tc.getRiderNumber().equalsIgnoreCase("Invalid Tag")) tags.add(tc);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                try {
                    // Orders by rider number, then by RSSI; if sorting throws, the list stays
                    // unsorted but is still shown.
                    Collections.sort(tags, TagReadBean.getComparator(TagReadBean.SortParameter.RIDER_NUMBER, TagReadBean.SortParameter.RSSI));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                ((Options) getActivity()).alienWriteTags.clear();

                // The adapter was built over this same tags list in onCreateView, so notifying it
                // is enough to redraw.
                tagAdapter.notifyDataSetChanged();
            }
            // Runs on every call, skipped or not; after a rebuild it takes the counter from 0 to
            // 1.
            scansPerUpdate++;
		}
	};	
	
	private Runnable resetButton = new Runnable() {
		public void run() {

		}
	};
    /**
     * Every 3000 ms this forces a rebuild by setting the counter to 10, so tags that left the
     * field disappear even when showTags is not being called. It reposts itself until onPause
     * removes it.
     */
    private Runnable timedUpdate = new  Runnable(){
		public void run(){
            scansPerUpdate = 10;
			handler.post(updateTagList);
			timedH.postDelayed(timedUpdate, 3000);
		}
	};

    /**
     * Stops the timed loop, then restarts the activity's tag stream with writing mode off.
     * startReading is cleared only if this fragment is still the one in the container, and any
     * exception in the stream handoff is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        timedH.removeCallbacks(timedUpdate);
        if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options) getActivity()).startReading = false;

        try {
            if (((Options) getActivity()).tagService.isRunning()) {
                ((Options) getActivity()).tagService.stopService();
            }
            ((Options) getActivity()).endTagStream();

            ((Options) getActivity()).setupAlienWriting = false;
            ((Options)getActivity()).startTagStream();
        } catch(Exception e) {

        }
    }

    /**
     * Takes over a registrant handed over by the activity, hides the keyboard, restarts the tag
     * stream in writing mode and starts the timed rebuild loop. startReading is false while the
     * stream restarts and set true afterwards.
     */
    @Override
    public void onResume() {
        super.onResume();

        use_racetimer = ((Options) getActivity()).use_racetimer;

        if (((Options) getActivity()).regWrite) {
            // The activity's registrant slot and regWrite flag are cleared once taken, so the
            // handover happens once; the registrant's number goes into the field and the back
            // button is shown.
            if (((Options) getActivity()).tagWrittenRegistrant != null) {
                registrant = ((Options) getActivity()).tagWrittenRegistrant;
                ((Options) getActivity()).tagWrittenRegistrant = null;
                ((Options) getActivity()).regWrite = false;
                edit.setText(registrant.getNumber());
                btnBack.setVisibility(View.VISIBLE);
            }
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        ((Options) getActivity()).startReading = false;

        try {
            if (((Options) getActivity()).tagService.isRunning()) {
                ((Options) getActivity()).tagService.stopService();
            }
            ((Options) getActivity()).endTagStream();
            ((Options) getActivity()).setupAlienWriting = true;
            ((Options) getActivity()).startTagStream();
            ((Options) getActivity()).startReading = true;
        } catch(Exception e) {

        }
        // Paired with removeCallbacks in onPause; it is posted once per resume.
        timedH.post(timedUpdate);
    }

    /**
     * Builds the screen: thin title fonts, hidden bottom controls, the number field prefilled from
     * the arguments, a back button to the registration list, and the tag list whose click starts a
     * write.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.write_tags, container, false);

		Typeface thin = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		TextView txtTitle2 = (TextView) rootView.findViewById(R.id.txtTitle1);
		txtTitle2.setTypeface(thin);
		TextView txtTitle3 = (TextView) rootView.findViewById(R.id.txtTitle2);	
		txtTitle3.setTypeface(thin);
		edit = (clearableEditText) rootView.findViewById(R.id.txtAddRiderNumber);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
		((RelativeLayout) rootView.findViewById(R.id.rlBottomControl)).setVisibility(View.GONE);

		// Prefilling needs both a passed user id and a number; onAttach has already run, so both
		// come from the arguments.
		if(passedUserId != -1 && passedNumber != "") {
			edit.setText(String.valueOf(passedNumber));
		}
		
		btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnBack.setTypeface(thin);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Options)getActivity()).switchToRegistrationListScreen();				
			}
 		});	

		// Get ListView object from xml
		tags = new ArrayList<TagReadBean>();
		// The adapter holds this same list, which updateTagList edits in place.
		tagAdapter = new TagReadAdapter(getActivity().getBaseContext(), tags);
	    username = Utility.getStringPreference(getActivity(), "userName", "");
	    listView = (ListView) rootView.findViewById(R.id.listTags);
		listView.setAdapter(tagAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getView() != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                TagReadBean tag = tagAdapter.getTagAtPosition(position);
				// The number is captured before registrationSyncForAlien clears the field, so
				// writeTagsAlienRead still receives it.
				String num = edit.getText().toString();
				// The user named "tester" may write to tags that are not FenbeTra tags.
				if(tag.isFenbeTra() || username.equals("tester")) {
					// An empty field stops the write and shows a prompt instead.
					if(!num.isEmpty()) {
						try{
							registrationSyncForAlien(num, tag);
							((Options) getActivity()).writeTagsAlienRead(num, tag);
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						((Options)getActivity()).displayMessage("Please enter in a number to write...");
					}
				} else {
					((Options)getActivity()).displayMessage("Cannot write to an invalid tag...");
				}
			}
        });
		
		return rootView;
	}

    /**
     * Records, for the selected race, which number is being written to which EPC, then clears the
     * field and triggers the activity's sync. The posted, scanned and prepost flags start at 0 and
     * syncTime is empty.
     */
    private void registrationSyncForAlien(String number, TagReadBean t) {
        RegistrationSyncBean registration = new RegistrationSyncBean();
        String tagId = t.getEpc();
        registration.setTagId(tagId);
        registration.setNumber(number);
        registration.setPosted(0);
        registration.setScanned(0);
        registration.setPrepost(0);
        Options o = ((Options) getActivity());
        int raceId = o.selectedRace.getRaceId();
        registration.setRaceId(raceId);
        registration.setSyncTime("");

        Cursor fCursor = getActivity().getContentResolver().query(RegistrationSyncProvider.CONTENT_URI, null, "tagId=? AND raceId=?",
                new String[]{String.valueOf(tagId), String.valueOf(raceId)}, null);
        // A null or empty cursor means there is no row for this tag and race, so a new row is
        // inserted; otherwise the update runs once per matching row, each time rewriting every row
        // that matches.
        if (fCursor == null || fCursor.getCount() <= 0) {
            getActivity().getContentResolver().insert(RegistrationSyncProvider.CONTENT_URI, registration.getContentValues());
        } else {
            while (fCursor.moveToNext()) {
                getActivity().getContentResolver().update(RegistrationSyncProvider.CONTENT_URI, registration.getContentValues(), "tagId=? AND raceId=?",
                        new String[]{String.valueOf(tagId), String.valueOf(raceId)});
            }
        }
        // The cursor is closed on both the insert and the update path.
        if (fCursor != null) fCursor.close();
        edit.setText("");
        ((Options)getActivity()).callSync();
    }

	/**
	 * Runs before onCreateView, so the passed user id and number are ready for prefilling.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));		
		passedUserId = getArguments().getInt("userId");
		passedNumber = getArguments().getString("number");		
	}
		
	  /**
	   * Runs on the main thread; a device message of type 3 is shown and then handled like a
	   * verified scan by posting tagWritten.
	   */
	  @Subscribe(threadMode = ThreadMode.MAIN)
	  public void onDeviceResponseEvent(DeviceResponseEvent event) {
		  if(event.messageType == 3) {
	          ((Options)getActivity()).displayMessage(event.message);
              handler3.post(tagWritten);
	      }
	  }
}
