/*
 * Shows Options' msgs list through MessengerAdapter and reports its section number to Options when
 * it attaches.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenbetra.adapters.MessengerAdapter;

/**
 * Lists the messages Options has collected in msgs.
 */
public class messenger extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static messenger newInstance(String sectionNumber) {
        messenger fragment = new messenger();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // The host must be Options, and the adapter is built from its msgs each time the view is
        // created.
        list.setAdapter(new MessengerAdapter(getActivity(), ((Options) getActivity()).msgs));
        return list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));
    }
}
