/*
 * A dialog for adding a score by hand. A spinner lists the selected event's registrants, loaded by
 * a CursorLoader from RegistrantsProvider, beside a 24-hour time picker. The button builds a
 * TagBean of type 3 for the chosen racer and passes it to the Options host's scoreCheckOut. The
 * loader callbacks turn cursor rows into Racers for the spinner. setCheckTime builds the time
 * string from the picker and a seconds counter that moves on each call, so repeated entries in the
 * same minute get different times.
 */
package com.fenbetra.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.objects.TagBean;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;

import java.util.ArrayList;
import java.util.List;

public class addScoreDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private Spinner theRacers;
    private SimpleCursorAdapter spinAdapterNumber;
    private Button addNumber;
    private TimePicker timePickerScore;
    /**
     * These fields belong to this dialog instance and persist between clicks: seconds advances by
     * 2 per score, and milSec is derived from it.
     */
    private int seconds = 0;
    private int milSec = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_score_dialog, container);
        getDialog().setTitle("Add Score");
        addNumber = (Button) rootView.findViewById(R.id.btnAddRiderNumber);
        timePickerScore = (TimePicker) rootView.findViewById(R.id.timePickerScore);
        timePickerScore.setIs24HourView(true);
        theRacers = (Spinner) rootView.findViewById(R.id.racerListSpinner);

        addNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no racers were loaded or none is selected, r is null and the score is still
                // sent, with an empty number and class id -1.
                Racers r = (Racers) theRacers.getSelectedItem();
                String number = "";
                int classId = -1;
                if (r != null) {
                    number = r.getRaceNumber();
                    classId = r.getClassId();

                }
                TagBean scoreTag = new TagBean(number, ((Options)getActivity()).checkNum, "");
                scoreTag.setCheckTime(setCheckTime());
                scoreTag.setClassId(classId);
                scoreTag.setTagType(3);
                scoreTag.setNumber(number);
                ((Options)getActivity()).scoreCheckOut(scoreTag, 3);
            }
        });
        // Loader id 1; if a loader with that id already exists, initLoader reuses it instead of
        // querying again.
        getLoaderManager().initLoader(1, null, this);

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bd) {
        CursorLoader cursorLoader = null;
        try {
            // Registrants are filtered by event id and sorted by number. The key column
            // sqliteRegId is aliased to _id because Racers reads that name.
            String selection = "eventId = ?";
            // Needs the host's selectedRace to be set. Any failure here is printed and a null
            // loader is returned.
            String[] selectionArgs = {Integer.toString(((Options) getActivity()).selectedRace.getEventId())};
            String[] projection = {"sqliteRegId as _id",
                            "number",
                            "className",
                            "classId"
            };
            cursorLoader = new CursorLoader(getActivity(), RegistrantsProvider.Registrants.CONTENT_URI, projection, selection, selectionArgs, "number");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int cursorId = loader.getId();
        List<Racers> racersList = new ArrayList<>();

        // With no rows, no adapter is set, so the spinner keeps whatever it showed before, or
        // nothing.
        if(cursor == null || cursor.getCount() == 0) {

        } else {

            // Moving to the first row and then using do/while visits every row once, the first one
            // included.
            cursor.moveToFirst();
            do {
                Racers r = new Racers();
                r.setCursor(cursor);
                racersList.add(r);
            } while(cursor.moveToNext());

            // Each spinner row's text comes from Racers.toString.
            ArrayAdapter<Racers> adapter = new ArrayAdapter<Racers>(getActivity(), R.layout.row_layout_spinner, R.id.txtSpinnerRow, racersList);
            theRacers.setAdapter(adapter);

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Worked example: on the first call seconds goes from 0 to 2, and with the picker at 9:05 the
     * result is "09:05:02.102". After 58, the next step gives 60, which resets to 1 (milSec 101),
     * so later values are odd numbers.
     */
    public String setCheckTime() {
        seconds += 2;
        if(seconds > 59)
            seconds = 1;
        // seconds is at most 59, so milSec is always 101 to 159: three digits with no padding
        // needed.
        milSec = seconds + 100;

        String hours = String.valueOf(timePickerScore.getCurrentHour());
        String mins = String.valueOf(timePickerScore.getCurrentMinute());
        String secs = String.valueOf(seconds);
        String mils = String.valueOf(milSec);
        if (hours.length() < 2)
            hours = "0" + hours;
        if (mins.length() < 2)
            mins = "0" + mins;
        if (secs.length() < 2)
            secs = "0" + secs;
        return hours + ":" + mins + ":" + secs + "." + mils;

    }
}
