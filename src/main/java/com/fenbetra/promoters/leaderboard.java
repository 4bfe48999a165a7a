/*
 * Shows leaderboard entries as one line of text each, with every entry that displayLeader receives
 * inserted at the top. The section number from newInstance is reported to Options when the
 * fragment attaches.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenbetra.objects.LeaderboardBean;

/**
 * Shows the leaderboard rows pushed to the race, newest first.
 */
public class leaderboard extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Null until onCreateView runs, so calling displayLeader before the view exists throws
     * NullPointerException.
     */
    private ArrayAdapter<String> rows;

    public static leaderboard newInstance(String sectionNumber) {
        leaderboard fragment = new leaderboard();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        rows = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(rows);
        return list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));
    }

    public void displayLeader(LeaderboardBean lb) {
        // Example: placement 1, number 42, name "Ann", class "Pro", time "00:45:10" and behind
        // "+0:00" give "1. #42 Ann (Pro) 00:45:10 +0:00"; rows are never removed, so the list
        // keeps growing.
        rows.insert(lb.getPlacement() + ". #" + lb.getParticipantNumber() + " " + lb.getParticipantName() + " ("
                + lb.getParticipantClass() + ") " + lb.getTotalRaceTime() + " " + lb.getBehindBy(), 0);
    }
}
