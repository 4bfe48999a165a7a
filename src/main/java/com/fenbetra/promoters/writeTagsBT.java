/*
 * Lets a user read tags through a Bluetooth reader and write a typed number onto a chosen tag.
 * Commands go to the reader service as MessageToDeviceServiceEvent codes on the default EventBus:
 * 1 starts reading, 2 stops, and 3 writes. Replies arrive in onDeviceResponseEvent only while the
 * fragment is registered, between onResume and onPause. Read batches wait in tags2 until
 * updateTagList merges them into the displayed tags list on the main thread. A write first stores
 * a registration-sync row for the tag's EPC and race, then asks the reader to write the new EPC; a
 * write confirmation then flags any registrant handed over by Options and queues a sync.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenbetra.adapters.TagReadAdapter;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.database.RegistrationSyncProvider;
import com.fenbetra.extensions.clearableEditText;
import com.fenbetra.objects.BTBean;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The writeTagsBT Fragment
 */
public class writeTagsBT extends Fragment  {
	/**
	 * Fragment that reads tags over a Bluetooth reader and writes a rider number against a chosen
	 * tag by queuing a registration-sync row and having the reader write the new EPC. It subscribes
	 * to device events only between onResume and onPause.
	 */
	public View rootView;
	private Handler reader = new Handler();
	private TextView batteryView;
	/**
	 * Runs updateTagList on the main thread after a read batch has been queued in tags2.
	 */
	private Handler h1 = new Handler();
	/**
	 * Runs tagWritten after the device confirms a write (messageType 3).
	 */
	private Handler h2 = new Handler();
	private clearableEditText edit;
	private ToggleButton arete_power;
	private Button btnWrite,btnVerify,btnRead,btnBack;
	/**
	 * tags is the list shown by the adapter; tags2 holds the latest incoming batch until the next
	 * merge empties it.
	 */
	private ArrayList<TagReadBean> tags,tags2;
	private TagReadAdapter ma;
	private ListView lv;
	private CheckBox writeLLId;
	private TagReadBean selectedTag;
	private String passedNumber = "", toWrite = "", displayMsg ="", username ="";
	private int passedUserId = -1;
	private int step = 0;
	/**
	 * Decides whether a press of btnRead starts or stops the reader; it is reset wherever a stop
	 * is posted.
	 */
	private boolean readerRunning = false;
	private boolean use_racetimer = false;
	/**
	 * While set, incoming read batches are dropped rather than appended to tags2.
	 */
	private boolean processingList = false;
	private boolean toFix = false;
	/**
	 * Registrant handed over by Options in onResume; tagWritten flags it and then clears it, so
	 * each handoff is flagged at most once.
	 */
	private RegistrantsBean rb;
	private BTBean selectedBT;
	private int passwordReadCount = 0, writeCount = 0, lockCount = 0;
	private static final String ARG_SECTION_NUMBER = "section_number";
	private EventBus bus = EventBus.getDefault();
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static writeTagsBT newInstance(String sectionNumber, int userid, String number) {
		writeTagsBT fragment = new writeTagsBT();
		Bundle args = new Bundle();
		// onAttach reads these keys back into passedUserId and passedNumber; the section number
		// goes to Options.onSectionAttached.
		args.putString(ARG_SECTION_NUMBER, sectionNumber);
		args.putInt("userId", userid);
		args.putString("number",number);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * This method fires when the fragment is paused
	 */
	@Override
	public void onPause() {
		// Clears Options.startReading only when this fragment is the one currently held in
		// R.id.container.
		if (getFragmentManager().findFragmentById(R.id.container) == this) ((Options)getActivity()).startReading = false;
		btnBack.setVisibility(View.INVISIBLE);
		// Stops the reader with code 2 and resets the button text, so the next resume starts from
		// the "Read Tags" state.
		bus.post(new MessageToDeviceServiceEvent(2));
		readerRunning = false;
		btnRead.setText("Read Tags");
		// The stop is posted before unregistering, and after unregistering no device replies reach
		// this fragment until onResume registers it again.
		bus.unregister(this);
		super.onPause();
	}
	/**
	 * This method fires when the fragment is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();
		use_racetimer = ((Options) getActivity()).use_racetimer;
		// The handed-over registrant is taken only once: the handoff fields in Options are cleared
		// so a later resume does not pick it up again, and the back button appears so the user can
		// return to the registration list.
		if (((Options)getActivity()).regWrite && (((Options)getActivity()).tagWrittenRegistrant) != null) {
			rb = ((Options)getActivity()).tagWrittenRegistrant;
			((Options)getActivity()).tagWrittenRegistrant = null;
			((Options) getActivity()).regWrite = false;
			btnBack.setVisibility(View.VISIBLE);
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (getView() != null)
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		if (((Options)getActivity()).checkIfRotationOn())
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// The guard prevents the same subscriber from being registered twice when the fragment
		// resumes without having paused.
		if (!bus.isRegistered(this))
			bus.register(this);
		// When a reader is selected and its btdevice is not 2, reading starts automatically on
		// resume and the manual read button is hidden.
		if ((((Options)getActivity()).selectedBT != null ) &&  (((Options)getActivity()).selectedBT.btdevice != 2 ) ) {
			bus.post(new MessageToDeviceServiceEvent(1));
			btnRead.setVisibility(View.GONE);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance is kept across configuration changes, so fields such as rb and
		// passedNumber survive while onCreateView rebuilds the views.
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.write_tags, container, false);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		selectedBT = ((Options) getActivity()).selectedBT;
		TextView t1 = (TextView) rootView.findViewById(R.id.txtTitle1);
		t1.setTypeface(tf);
		t1 = (TextView) rootView.findViewById(R.id.txtTitle2);
		t1.setTypeface(tf);
		batteryView = (TextView) rootView.findViewById(R.id.txtBattery);
		batteryView.setVisibility(View.VISIBLE);
		batteryView.setText("");
		edit = (clearableEditText)  rootView.findViewById(R.id.txtAddRiderNumber);
		tags2 = new ArrayList<TagReadBean>();
		tags = new ArrayList<TagReadBean>();
		// The adapter wraps the same tags list object, so merges done by updateTagList show up
		// after notifyDataSetChanged.
		ma = new TagReadAdapter(getActivity().getBaseContext(),tags);
		// Compared with "tester" in the row click handler to allow writing tags that are not
		// FenbeTra tags.
		username = Utility.getStringPreference(getActivity(),"userName","");
		lv = (ListView) rootView.findViewById(R.id.listTags);
		lv.setAdapter(ma);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (getView() != null)
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				TagReadBean selectedTag = ma.getItem(position);
				// Only tags flagged as FenbeTra can be written, except for the user named
				// "tester", who may write any tag.
				if (!selectedTag.isFenbeTra() && ! username.equals("tester") ) {
					((Options) getActivity()).displayMessage("Cannot write to an invalid tag...");
				} else {
					btnRead.setText("Read Tags");
					// The number is read before registrationSyncData runs, because that method
					// clears the text box after saving.
					String toWrite = edit.getText().toString();
					if (toWrite.isEmpty()) {
						((Options) getActivity()).displayMessage("Please enter in a number to write...");
					} else {
						try {
							// Writing here means recording the number against the tag's EPC for
							// the selected race and syncing it. If that fails, the user is told
							// and the tag is not written.
							registrationSyncData(toWrite, selectedTag);
						} catch (Exception e) {
							e.printStackTrace();
							((Options) getActivity()).displayMessage("Could not save the tag number. The tag was not written.");
							return;
						}
						// The reader then writes the new EPC on the chosen tag (code 3).
						bus.post(new MessageToDeviceServiceEvent(3, selectedTag, newEpc(toWrite, selectedTag)));
					}
				}
			};
		});

		// Fill EditText with the passed number if passed in
		writeLLId = (CheckBox) rootView.findViewById(R.id.chkWriteLLID);
		// The text box is pre-filled only when both a user id and a number were passed in; the
		// checkbox ends up unchecked in both branches.
		if (passedUserId == -1 || passedNumber == "") {
			writeLLId.setChecked(false);
		} else {
			edit.setText(String.valueOf(passedNumber));
			writeLLId.setChecked(false);
		}

		if (passedUserId == -1 || passedNumber == "") {
			writeLLId.setChecked(false);
		} else {
			edit.setText(String.valueOf(passedNumber));
			writeLLId.setChecked(false);
		}

		btnWrite = (Button) rootView.findViewById(R.id.writeTag);
		btnWrite.setTypeface(tf);
		// Writing is started by tapping a row in the tag list, so the write and verify buttons
		// stay hidden.
		btnWrite.setVisibility(View.GONE);

		btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnBack.setTypeface(tf);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Options) getActivity()).switchToRegistrationListScreen();
			}
		});

		btnVerify = (Button) rootView.findViewById(R.id.btnVerify);
		btnVerify.setTypeface(tf);
		btnVerify.setVisibility(View.GONE);
		btnRead= (Button) rootView.findViewById(R.id.btnRead);
		BTBean btd = ((Options)getActivity()).selectedBT;
		// A reader whose btdevice is 3 also hides the manual read button.
		if (btd != null && btd.btdevice == 3 ) {
			btnRead.setVisibility(View.GONE);
		}
		btnRead.setEnabled(true);
		btnRead.setTypeface(tf);
		btnRead.setText("Read Tags");
		btnRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (getView() != null)
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				// Starting a read clears both lists, so the display restarts empty and stale
				// entries are not merged back in.
				if (readerRunning) {
					readerRunning = false;
					bus.post(new MessageToDeviceServiceEvent(2));
					btnRead.setText("Read Tags");
				 } else {
					readerRunning = true;
					tags2.clear();
					tags.clear();
					btnRead.setText("Stop Reading");
					bus.post(new MessageToDeviceServiceEvent(1));
				}
			}
		});

		arete_power = (ToggleButton) rootView.findViewById(R.id.aretePower);
		arete_power.setVisibility(View.GONE);
		((Options) getActivity()).startReading = false;
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (getView() != null)
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		return rootView;
	}

	/**
	 * Saves the number against the tag's EPC for the currently selected race, updating the
	 * existing row for that tag and race or inserting a new one. It then clears the input and asks
	 * Options to sync. Any exception propagates to the click handler, which then skips the device
	 * write.
	 */
	private void registrationSyncData(String numberString,TagReadBean t) {
		RegistrationSyncBean sync = new RegistrationSyncBean();
		sync.setTagId(t.getEpc());
		sync.setNumber(numberString);
		sync.setPosted(0);
		sync.setScanned(0);
		sync.setPrepost(0);

		Options main = (Options) getActivity();
		int race = main.selectedRace.getRaceId();
		sync.setRaceId(race);
		sync.setSyncTime("");

		String tagId = t.getEpc();
		// A row is identified by the tag id together with the race id, so the same tag can hold
		// different numbers in different races.
		Cursor c = getActivity().getContentResolver().query(RegistrationSyncProvider.CONTENT_URI, null, "tagId=? AND raceId=?", new String[]{String.valueOf(tagId), String.valueOf(race)}, null);
		if (c != null && c.getCount()>0) {
			// Each update already targets every matching row, so this loop repeats the same update
			// once per row found.
			while (c.moveToNext()) {
				getActivity().getContentResolver().update(RegistrationSyncProvider.CONTENT_URI, sync.getContentValues(), "tagId=? AND raceId=?", new String[]{String.valueOf(tagId), String.valueOf(race)});
			}
		} else {
			getActivity().getContentResolver().insert(RegistrationSyncProvider.CONTENT_URI, sync.getContentValues());
		}
		if (c != null) c.close();
		edit.setText("");
		main.callSync();
	}

	/**
	 * The EPC for number on tag, in the layout the other writers build: a one-time tag gets the
	 * event's code, any other the permanent layout with the tag's key (a new key on a non-FenbeTra
	 * tag, which only "tester" may write).
	 */
	private String newEpc(String number, TagReadBean tag) {
		// The typed number is hex-encoded and fills the front of the EPC. validateTag, given the
		// current EPC, the event id and the one_time_tag preference, decides which layout is used.
		String hex = Utility.toHex(number);
		TagValuesBean tv = Utility.validateTag(tag.getEpc(), 4, ((Options) getActivity()).selectedEvent.getEventId(), Utility.getIntPreference(getActivity(), "one_time_tag", 0));
		if (tv.isOneTimeTag()) {
			String code = String.valueOf(((Options) getActivity()).selectedEvent.getEventId());
			// The prefix is cut to 23 minus the length of the event code, and then "E" plus the
			// code is appended, so the result is 24 characters long whenever the joined string is
			// at least that long. For example, with code "57" the prefix keeps 21 characters and
			// "E57" is added.
			return (hex + "1EE" + Utility.generateMD5(Utility.TAG_SALT + code).toUpperCase()).substring(0, 23 - code.length()) + "E" + code;
		}
		String key = tv.isFenbeTraTag() ? tv.getPublicKey() : Utility.getRandomHexString(4).toUpperCase();
		// This takes the last two digits of the current year.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2);
		// The first 20 characters of the joined string are kept, and the key is appended after
		// them.
		return (hex + year + "1FF" + Utility.generateMD5(Utility.TAG_SALT + key).toUpperCase()).substring(0, 20) + key;
	}

	// Shows the pending display message
	private Runnable showMsg = new Runnable() {
		@Override
		public void run() {
			((Options) getActivity()).displayMessage(displayMsg);
		}
	};

	// Stops the reader from scanning
	private Runnable stopReading = new Runnable() {
		public void run() {
			bus.post(new MessageToDeviceServiceEvent(2));
			readerRunning = false;
			btnRead.setText("Read Tags");
		}
	};

	// Merges newly read tags into the displayed list
	private Runnable updateTagList = new Runnable() {
		public void run() {
		 	// Setting this flag makes onDeviceResponseEvent drop batches while the merge runs.
		 	processingList = true;
			for (Iterator<TagReadBean> iter = tags.iterator(); iter.hasNext(); ) {
				Boolean found	= false;
				TagReadBean tb = iter.next();
				Iterator<TagReadBean> iter2 = tags2.iterator();
				while (iter2.hasNext()) {
					TagReadBean tb2 = iter2.next();
					if (tb2.getEpc().equals(tb.getEpc())) {
						tb.setRssi(tb2.getRssi());
						// A tag seen again gets its RSSI refreshed and its miss allowance reset to
						// 2. Traced through the else branch, an unseen tag counts down 2 to 1,
						// then 1 to 0, and is removed on its third consecutive batch without a
						// read.
						tb.setMissedRead(2);
						found = true;
						break;
					}
				}
				if (!found) {
					if (tb.getMissedRead() > 0) {
						tb.decreaseMissedRead();
					} else {
						iter.remove();
					}
				}
			}

			for (Iterator<TagReadBean> iter = tags2.iterator(); iter.hasNext(); ) {
				boolean found = false;
				TagReadBean tb = iter.next();
				for (Iterator<TagReadBean> iter2 = tags.iterator(); iter2.hasNext(); ) {
					if (tb.getEpc().equals(iter2.next().getEpc())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// New EPCs are added unless their rider number reads "Invalid Tag".
					if (!tb.getRiderNumber().equalsIgnoreCase("Invalid Tag")) {
						tags.add(tb);
					}
				}
			}
			// The batch is emptied after merging, so each read is counted only once.
			tags2.clear();
			// Sort the tags
			try {
				// The list is ordered by rider number and then by RSSI. If sorting throws, the
				// exception is only logged, and the list is still refreshed in its current order.
				Collections.sort(tags, TagReadBean.getComparator(TagReadBean.SortParameter.RIDER_NUMBER, TagReadBean.SortParameter.RSSI));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			processingList = false;
			ma.notifyDataSetChanged();
		}
	};

	// Marks the registrant's tag as written and queues a sync
	private Runnable tagWritten = new Runnable() {
		public void run() {
			if (rb != null) {
				rb.setTagWritten(1);
				// The registrant row is addressed by appending its regId to the registrants
				// content URI.
				getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.Registrants.CONTENT_URI, "/" + rb.getRegId()), rb.getContentValues(), null, null);
				DataSyncBean sync = new DataSyncBean();
				sync.setEventId(((Options) (getActivity())).selectedEvent.getEventId());
				sync.setChanged(1);
				sync.setAdded(0);
				sync.setRemoved(0);
				sync.setTableName("registeredParticipants");
				// The change row refers to the registrant's local SQLite id rather than its regId.
				sync.setRowId(rb.getSqliteRegId());
				getActivity().getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, sync.getContentValues());
				// This defaults to true here, so a sync is requested only when the preference has
				// been stored as false.
				boolean syncRegistrants = Utility.getBooleanPreference(getActivity(), "sync_registrants", true);
				if (!syncRegistrants) {
					// Enable the automatic sync for the FenbeTra database
					ContentResolver.setSyncAutomatically(((Options) (getActivity())).mAccount, "com.fenbetra.provider.registrants", true);
					Bundle bundle = new Bundle();
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					bundle.putInt("eventId", ((Options) (getActivity())).selectedEvent.getEventId());
					bundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
					bundle.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));
					ContentResolver.requestSync(((Options) (getActivity())).mAccount, "com.fenbetra.provider.registrants", bundle);
				}
				rb = null;
			}
		}
	};


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));
		passedUserId = getArguments().getInt("userId");
		passedNumber = getArguments().getString("number");
	}

	 @Subscribe(threadMode = ThreadMode.MAIN)
	 public void onDeviceResponseEvent(DeviceResponseEvent event) {
		switch (event.messageType) {
			case 1:
				// Walks tagList only when the list is present.
				if (event.tagList != null) for (Iterator<TagReadBean> iter = event.tagList.iterator(); iter.hasNext(); ) {
					TagReadBean tb2 = (TagReadBean) iter.next();
				}
				// Empty lists and batches arriving during a merge are skipped; otherwise the batch
				// is queued and a merge is posted.
				if (event.tagList != null && event.tagList.size() > 0 && !processingList) {
					tags2.addAll(event.tagList);
					h1.post(updateTagList);
				}
				break;
			case 3:
				((Options) getActivity()).displayMessage(event.message);
				// The device's message is shown first, and then the registrant bookkeeping is
				// posted to run afterwards on h2.
				h2.post(tagWritten);
				break;
			case 5:
				((Options) getActivity()).displayMessage(event.message);
				toFix = true;
				break;
			case 2:
				((Options) getActivity()).displayMessage(event.message);
				break;
			case 10:
			// These two messages only reset the button text; readerRunning keeps its value.
			case 9:
				btnRead.setText("Read Tags");
				break;
			default:
				break;
		}
	 }

}
