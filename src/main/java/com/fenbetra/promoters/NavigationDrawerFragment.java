/*
 * The host activity must implement NavigationDrawerCallbacks, since onAttach casts to it. After
 * onCreateView, the activity calls setUp, which picks title indexes from the race mode, the
 * selected device and the timekeeper flag, shows those titles and selects the first row. Tapping a
 * row, or the race name, closes the drawer and calls back to the activity.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.objects.OptionsModel;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;

/**
 * The navigation drawer: the screens of the race, titled from nav_drawer_items. Each item carries its
 * index in that array as its title position, which is what the activity switches on.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, OptionsModel drawerItem);

        void showRaceIdDialog();
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private TextView mRaceName;
    private final ArrayList<OptionsModel> items = new ArrayList<OptionsModel>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time when the host does not implement the
        // callbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mRaceName = (TextView) view.findViewById(R.id.txtDrawerRaceName);
        mRaceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                mCallbacks.showRaceIdDialog();
            }
        });
        mDrawerListView = (ListView) view.findViewById(R.id.lstDrawer);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row in the drawer; the title index the activity switches on
                // travels inside the item.
                selectItem(position, items.get(position));
            }
        });
        return view;
    }

    /**
     * Lists the screens for the race: the two scoring screens of the race mode (none on the registration
     * station, device 5), then the device's reader screens and the screens every race has.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Integer raceMode, String raceName, int timekeeper) {
        // Needs onCreateView to have run first, because mRaceName and mDrawerListView are used
        // below.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mRaceName.setText(raceName);
        // With no device chosen yet, device 2 is assumed.
        int device = Utility.getIntPreference(getActivity(), "selectedDevice", 2);
        String[] titles = getResources().getStringArray(R.array.nav_drawer_items);

        ArrayList<Integer> positions = new ArrayList<Integer>();
        // The registration station (device 5) and a null race mode get no scoring screens; race
        // modes other than 4, 5, 6 and 8 add none either.
        if (device != 5 && raceMode != null) {
            if (raceMode == 4) { positions.add(0); positions.add(1); }
            if (raceMode == 5) { positions.add(5); positions.add(6); }
            if (raceMode == 6) { positions.add(5); positions.add(7); }
            if (raceMode == 8) {
                // Mode 8 with timekeeper 1 adds titles 5 and 17; any other timekeeper value adds
                // 15 and 16.
                positions.add(timekeeper == 1 ? 5 : 15);
                positions.add(timekeeper == 1 ? 17 : 16);
            }
        }
        positions.add(2);
        if (device == 1 || device == 2) positions.add(3);
        if (device == 2) positions.add(9);
        if (device == 4) { positions.add(19); positions.add(20); }
        // Fixed tail in this order. Example: device 2 in mode 4 gives 0, 1, 2, 3, 9, 12, 13, 23,
        // 11, 4, 21, 22, 8, which is 13 rows.
        for (int p : new int[]{12, 13, 23, 11, 4, 21, 22, 8}) positions.add(p);

        items.clear();
        ArrayList<String> shown = new ArrayList<String>();
        for (int p : positions) {
            // Titles are read by index, so nav_drawer_items needs at least 24 entries or this
            // throws ArrayIndexOutOfBoundsException.
            items.add(new OptionsModel(titles[p], device, p));
            shown.add(titles[p]);
        }
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, shown));
        // Title 2 and the eight-entry tail are always added, so items has at least nine entries
        // and get(0) has a row to return.
        selectItem(0, items.get(0));
    }

    public void selectItem(int position, OptionsModel item) {
        // The row is looked up again through indexOf rather than taken from position; an item that
        // is not found (-1) leaves the check mark alone but still closes the drawer and calls
        // back.
        int row = items.indexOf(item);
        if (mDrawerListView != null && row >= 0) mDrawerListView.setItemChecked(row, true);
        closeDrawer();
        if (mCallbacks != null) mCallbacks.onNavigationDrawerItemSelected(position, item);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while both fields are still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void closeDrawer() {
        // Closes whichever drawer sits on the START side; the null checks only confirm that setUp
        // has run.
        if (mDrawerLayout != null && mFragmentContainerView != null) mDrawerLayout.closeDrawer(Gravity.START);
    }
}
