/*
 * Lists the score rows stored for the selected race, newest first, and lets the adapter delete
 * individual rows. onCreateView binds an empty list to ScannedTagsAdapter, and showList starts a
 * cursor loader. onLoadFinished turns each row into a ScoreCalculatorBean, fills in display names,
 * trims the time and refills that same list. While visible, the fragment registers the Options
 * activity's receiver for score-sync broadcasts. Its click handler rebuilds the adapter, reloads
 * and asks Options to sync.
 */
package com.fenbetra.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.adapters.RegistrationTagsAdapter;
import com.fenbetra.adapters.ScannedTagsAdapter;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.objects.ScoreCalculatorBean;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Score sync list dialog
 */
public class scannedTagsDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, ScannedTagsAdapter.ListenerActivityScb, View.OnClickListener {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private RegistrationTagsAdapter adapter;
    private ScannedTagsAdapter scannedTagsAdapter;
    private ListView scoreListView;
    private ArrayList<ScoreCalculatorBean> sbList;
    private Button scoreSync;
    private Button registrationSync;
    private Button manualSync;
    private ArrayList<RegistrationSyncBean> regList;
    private TextView syncStat;
    private Integer syncCount = 0;
    private Handler handler = new Handler();
    private String btnText = "";
    private boolean isScoreSync = true;

    /**
     * This has a return type, so it is an ordinary method rather than a constructor; calling it
     * dismisses the dialog.
     */
    public void scannedTagsDialog(){
        dismiss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * Here we register the activity's receiver for score sync broadcasts on resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.fenbetra.scoresync");
        // Registered on resume and removed on pause, so the receiver gets score-sync broadcasts
        // only while this dialog is in the foreground.
        getActivity().registerReceiver(((Options) getActivity()).myReceiver, filter);
    }

    /**
     * Here we stop receiver on pause
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Wrapped because unregisterReceiver throws IllegalArgumentException when the receiver
            // is not registered.
            getActivity().unregisterReceiver(((Options) getActivity()).myReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wave_dialog, container);
        getDialog().setTitle("Score sync list");

        scoreListView = (ListView) v.findViewById(R.id.lstWaves);

        sbList = new ArrayList<ScoreCalculatorBean>();

        scannedTagsAdapter = new ScannedTagsAdapter(this, getActivity().getBaseContext(), sbList);
        scoreListView.setAdapter(scannedTagsAdapter);

        showList();
        return v;
    }
    private void showList(){
        // Destroying any existing loader with id 1 and then restarting it forces a fresh query on
        // every call instead of reusing a cached result.
        Loader<Cursor> loader = getLoaderManager().getLoader(1);
        if (loader != null) {
            Log.d("scores", "if (loader != null)");
            getLoaderManager().destroyLoader(1);
        }
        getLoaderManager().restartLoader(1, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        String[] selectionArgs = { Integer.toString(((Options) getActivity()).selectedRace.getRaceId()) };
        cursorLoader = new CursorLoader(getActivity(),
                ScoringProvider.ScoringEntities.CONTENT_URI,
                ScoringProvider.ScoringEntities.PROJECTION_ALL,
                "scores.raceId=="+"?", selectionArgs,
                "_id DESC");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            // A null or empty result clears sbList and returns, so the list shows no rows.
            sbList.clear();
            if (cursor == null || cursor.getCount() == 0) {
                scannedTagsAdapter.notifyDataSetChanged();
                return;
            }

            // The join gives a row per scoring group of the rider: each score is listed once.
            Set<Integer> scoreIds = new HashSet<Integer>();
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ScoreCalculatorBean scb = new ScoreCalculatorBean();
                scb.setCursor(cursor);
                // A check number of -1 marks a class-start row, which waveDialog inserts with the
                // class name in riderId. That row is shown as 'Class Start' with the class name as
                // its number, and other rows lacking a number show their riderId.
                if (scb.getCheckNumber() == -1) {
                    scb.setNumber(scb.getRiderId());
                    scb.setFirstName("Class ");
                    scb.setLastName("Start");
                } else if (scb.getNumber() == null) {
                    scb.setNumber(scb.getRiderId());
                }

                // Any row still missing a first or last name is labelled 'Not Registered';
                // class-start rows already have both names and are unaffected.
                if (scb.getLastName() == null || scb.getFirstName() == null){
                    scb.setFirstName("Not");
                    scb.setLastName("Registered");
                }
                // Drops the last four characters of the check time, so a value such as
                // 10:15:30.250 becomes 10:15:30. A time shorter than four characters throws, and
                // the outer catch ends the loop with the rows added so far.
                scb.setCheckTime(scb.getCheckTime().substring(0, scb.getCheckTime().length()-4));
                if (scoreIds.add(scb.get_id()))
                    sbList.add(scb);
                scannedTagsAdapter.notifyDataSetChanged();
                cursor.moveToNext();

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private Runnable refreshSyncList = new Runnable() {
        @Override
        public void run() {
            showList();
        }
    };

    /**
     *  Deletes the given score row from the database.
     *  Called from the adapter through the ListenerActivityScb interface.
     * @param scoreCalculatorBean
     */
    @Override
    public void RemoveSyncItemScb(ScoreCalculatorBean scoreCalculatorBean) {
        ContentResolver cr = getActivity().getContentResolver();
        if (cr != null) {
            String[] args1 = { String.valueOf(scoreCalculatorBean._id)};
            // Deletes only the database row with this bean's _id; sbList itself is not changed
            // here.
            cr.delete(ScoringProvider.CONTENT_URI, "_id=?", args1);
        }
    }

    private Runnable syncStatus = new Runnable() {
        @Override
        public void run() {
            manualSync.setText(btnText);
        }
    };

    @Override
    public void onClick(View v) {
        isScoreSync = true;
        adapter = null;
        // Replaces the adapter with a new one over the same sbList before reloading, then asks
        // Options to run a sync.
        scannedTagsAdapter = new ScannedTagsAdapter(this, getActivity().getBaseContext(), sbList);
        scoreListView.setAdapter(scannedTagsAdapter);
        showList();
        ((Options) getActivity()).callSync();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
