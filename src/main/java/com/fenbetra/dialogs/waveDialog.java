/*
 * Lists the classes linked to the selected race and starts the class the user taps. The loader
 * fills the classes list shown by WaveAdapter. A tap writes a class-start score row (check number
 * -1, class name as riderId) for the race and stamps the class's startTime with the same check-in
 * time. It then tells Options to refresh its check-in state and closes. These -1 rows are the ones
 * scannedTagsDialog later shows as 'Class Start'.
 */
package com.fenbetra.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbetra.adapters.WaveAdapter;
import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RacesProvider;
import com.fenbetra.database.ScoringProvider;
import com.fenbetra.objects.EventClassesBean;
import com.fenbetra.objects.ScoresBean;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;

/**
 * Dialog for selecting a class to start
 */
public class waveDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ArrayList<EventClassesBean> classes;
    private ListView waveListView;
    private WaveAdapter waveAdapter;

    public void closeDialog() {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wave_dialog, container);
        getDialog().setTitle("Select class to start");

        waveListView = (ListView) v.findViewById(R.id.lstWaves);

        classes = new ArrayList<EventClassesBean>();

        waveAdapter = new WaveAdapter(getActivity().getBaseContext(), classes);
        waveListView.setAdapter(waveAdapter);

        waveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventClassesBean bean = waveAdapter.getAtPosition(position);
                // One timestamp is fetched and reused for both the score row and the class
                // startTime, so the two always match.
                String checkInTime = ((Options) getActivity()).getCheckInTime();

                // The row marks a start rather than a rider: checkNumber -1, checkMillis 0, type
                // "in", scanned 1, posted and prepost 0, with the selected race and this device's
                // id.
                ScoresBean scoresBean = new ScoresBean();
                scoresBean.setRiderId(bean.getName());
                scoresBean.setClassId(bean.getClassId());
                scoresBean.setCheckNumber(-1);
                scoresBean.setCheckTime(checkInTime);
                scoresBean.checkMillis = 0;
                scoresBean.setRaceId(((Options) getActivity()).selectedRace.getRaceId());
                scoresBean.setCheckType("in");
                scoresBean.setPosted(0);
                scoresBean.setScanned(1);
                scoresBean.setPrepost(0);
                scoresBean.setDeviceId(Utility.getStringPreference(getActivity(), "deviceId",""));

                getActivity().getContentResolver().insert(ScoringProvider.CONTENT_URI, scoresBean.getContentValues());

                ContentValues values = new ContentValues();
                values.put("startTime", checkInTime);
                // Updates every class row with this classId, so the start time is held on the
                // class itself as well as in the score row.
                getActivity().getContentResolver().update(EventsProvider.Classes.CONTENT_URI,
                        values,
                        "classId=?",
                        new String[]{String.valueOf(bean.getClassId())});

                ((Options) getActivity()).updateCheckIn();
                dismiss();
            }

        });

        // initLoader reuses an existing loader with id 1 and its last result when one exists,
        // instead of forcing a new query.
        getLoaderManager().initLoader(1,null,this);
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        try {

            String[] selectionArgs = {Integer.toString(((Options) getActivity()).selectedRace.getRaceId())};

            // Selects race-class links for the selected race, sorted by class name from A to Z. On
            // any exception the still-null loader is returned.
            cursorLoader = new CursorLoader(getActivity(),
                    RacesProvider.RaceClassLink.CONTENT_URI,
                    RacesProvider.RaceClassLink.PROJECTION_ALL,
                    "racesId = ?",
                    selectionArgs,
                    "classes.name ASC");


            return cursorLoader;
        } catch (Exception e) {
            e.printStackTrace();
            return cursorLoader;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves the previous classes in place, and the adapter is notified
        // either way.
        if (cursor != null && cursor.getCount() != 0) {
            classes.clear();
            cursor.moveToFirst();


            while (!cursor.isAfterLast()) {
                EventClassesBean classesBean = new EventClassesBean();

                // Each bean reads the cursor's current row, so the cursor is advanced only after
                // the bean has been filled.
                classesBean.setCursor(cursor);
                classes.add(classesBean);
                cursor.moveToNext();
            }
        }
        waveAdapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
