/*
 * Writes a typed rider number to a tag through the phone's NFC, while Options performs the actual
 * tag operations. The write button only checks that a number was entered, sets Options.tagStep to
 * 1 and prompts the user. writeDone attaches the resulting tag id to any registrant received from
 * Options in onResume and posts tagWritten, which flags that registrant and queues a sync.
 * showScan displays a scanned value briefly.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.extensions.clearableEditText;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.utility.Utility;

public class writeTagsNfc extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";
	private clearableEditText edit;
	/**
	 * Runs the delayed scan clear and the posted tagWritten bookkeeping.
	 */
	private Handler handler = new Handler();
	private TextView scanValue;
	private Button writeBtn,btnBack;
	private RegistrantsBean rb;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			scanValue.setText("");
		}
	};
	/**
	 * Unlike the Bluetooth screen, this fragment takes only a section number; any number to write
	 * arrives through the registrant handoff in onResume.
	 */
	public static writeTagsNfc newInstance(String sectionNumber) {
		writeTagsNfc fragment = new writeTagsNfc();
		Bundle args = new Bundle();
		args.putString(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Shows a scanned value and clears it 4 seconds later. The clear is posted only when the view
	 * exists, and replaces any clear still pending from an earlier scan.
	 */
	public void showScan(String scannedValue) {
		if (scanValue != null) {
			scanValue.setText(scannedValue);
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 4000);
		}
	}
	/**
	 * Same bookkeeping as the Bluetooth screen: flag the registrant as written, queue a change
	 * sync row, and request a sync unless sync_registrants ("Turn off registrant sync") is set.
	 */
	private Runnable tagWritten = new Runnable() {
		public void run() {
			if (rb != null) {
				rb.setTagWritten(1);
				getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.Registrants.CONTENT_URI,"/"+rb.getRegId()), rb.getContentValues(), null, null);
				DataSyncBean sync = new DataSyncBean();
				sync.setEventId(((Options) (getActivity())).selectedEvent.getEventId());
				sync.setChanged(1);
				sync.setAdded(0);
				sync.setRemoved(0);
				sync.setTableName("registeredParticipants");
				sync.setRowId(rb.getSqliteRegId());
				getActivity().getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, sync.getContentValues());
				// This defaults to false here, so when the preference is unset a sync is
				// requested.
				boolean syncRegistrants = Utility.getBooleanPreference(getActivity(), "sync_registrants", false);
				if (!syncRegistrants) {
					// Enable the automatic sync for the FenbeTra database
					ContentResolver.setSyncAutomatically(((Options) (getActivity())).mAccount, "com.fenbetra.provider.registrants", true );
					Bundle bundle = new Bundle();
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					bundle.putInt("eventId", ((Options) (getActivity())).selectedEvent.getEventId());
					bundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
					bundle.putString("userToken", Utility.getStringPreference(getActivity(),"user_token",""));
					ContentResolver.requestSync(((Options) (getActivity())).mAccount, "com.fenbetra.provider.registrants", bundle);
				}
				// Clearing rb means a later writeDone without a new handoff does nothing.
				rb = null;
			}
		}
	};
	public void initiateWrite() {
		((Options) getActivity()).enableWriteMode();
	}
	/**
	 * Called by Options once the tag holds tagId: the registrant handed over, if any, gets that
	 * tag id and the written flag.
	 */
	public void writeDone(String tagId) {
		if (rb != null) {
			// The tag id is set before tagWritten runs, so the row update there is built from the
			// registrant with its new tag id.
			rb.setTagId(tagId);
			handler.post(tagWritten);
		}
	}
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.write_tags_nfc, container, false);
		scanValue = (TextView) rootView.findViewById(R.id.txtScanTest2);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		writeBtn = (Button) rootView.findViewById(R.id.writeTag);
		edit= (clearableEditText)  rootView.findViewById(R.id.txtAddRiderNumber);
		writeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tagStep is set to 1 only when a number has been entered.
				if (TextUtils.isEmpty(edit.getText().toString())) {
					((Options) getActivity()).displayMessage("Please enter a rider number!");
				} else {
					((Options) getActivity()).tagStep = 1;
					((Options) getActivity()).displayMessage("Place phone on tag.");
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
			}
		});

		btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnBack.setTypeface(tf);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Options) getActivity()).switchToRegistrationListScreen();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A handed-over registrant also pre-fills its number, so the user only has to press write
		// and hold the phone on the tag.
		if (((Options)getActivity()).regWrite && (((Options)getActivity()).tagWrittenRegistrant) != null) {
			rb = ((Options)getActivity()).tagWrittenRegistrant;
			((Options)getActivity()).tagWrittenRegistrant = null;
			((Options) getActivity()).regWrite = false;
			edit.setText(rb.getNumber());
			btnBack.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));
	}

}
