/*
 * Fragment that lists readers reported through addAlien and hands the chosen reader's address,
 * port and name to the host activity. The list starts with a placeholder row until the first real
 * entry arrives. It relies on the host being an Options activity: it reads scoringDevice from it
 * when the view is built, writes the selection fields on it, and asks it to start the search in
 * onResume and to stop its service in onPause. When scoringDevice is 4 it only checks fine
 * location; otherwise it also shows a manual-connect button and a card for the last reader stored
 * in preferences.
 */
package com.fenbetra.promoters;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbetra.adapters.AlienListAdapter;
import com.fenbetra.objects.AlienBean;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;

public class findAlien extends Fragment {
    /**
     * Instances must come from newInstance, since onAttach reads this key back from the arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private View rootView;
    private ListView listView;
    private AlienListAdapter adapter;
    /**
     * Backing list handed to the adapter. Rows are added in onCreateView and addAlien, and the
     * only row ever taken out is the placeholder.
     */
    ArrayList<AlienBean> alienArray = new ArrayList<>();
    private TextView scanValue;
    /**
     * True while a placeholder row may still be in the list. addAlien clears it after its first
     * pass removes the placeholder.
     */
    private boolean fRun = true;
    /**
     * Set in onAttach, which runs before onCreateView, so the preference reads during view
     * creation get a non-null context.
     */
    public Context context;
    /**
     * Copied from the host on each view creation. The value 4 takes the location-permission path,
     * with no manual button and no last-reader card.
     */
    private int scoringDevice;

    public void showScan(String v) {
        scanValue.setText(v);
    }

    /**
     * The section label is stored as an argument so it survives recreation and can be passed to
     * onSectionAttached in onAttach.
     */
    public static findAlien newInstance(String sectionNumber) {
        findAlien fragment = new findAlien();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        rootView = inflater.inflate(R.layout.find_alien, container, false);

        // Casts the host to Options, so any other activity makes this throw ClassCastException.
        scoringDevice = ((Options) getActivity()).scoringDevice;

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        TextView tv = ((TextView) rootView.findViewById(R.id.sync_count));
        tv.setTypeface(tf);

        TextView tv2 = ((TextView) rootView.findViewById(R.id.lastUsedAlien));
        tv2.setTypeface(tf);

        listView = (ListView) rootView.findViewById(R.id.alienList);
        // The adapter gets alienArray itself, and updateLv passes the same list back after each
        // change.
        adapter = new AlienListAdapter(getActivity(), alienArray);
        listView.setAdapter(adapter);

        // Built in both branches but filled and added only in the else branch, so with
        // scoringDevice 4 the list starts empty.
        AlienBean a = new AlienBean();

        if (scoringDevice == 4) {
            tv2.setText("Last Selected Device");

            // The request goes through the activity, so its result with request code 1 reaches the
            // activity, not this fragment.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(getActivity(), permissions, 1);
            }
        } else {
            Button btnManualAlienConnect = (Button) rootView.findViewById(R.id.btnManual);
            btnManualAlienConnect.setTypeface(tf);
            btnManualAlienConnect.setVisibility(View.VISIBLE);
            btnManualAlienConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Options) getActivity()).showAlienManualConnectionDialog();
                }
            });

            RelativeLayout alienLA = (RelativeLayout) rootView.findViewById(R.id.lastAlien);

            // A stored name decides whether the last-reader card is shown. The address defaults to
            // an empty string if only the name was saved.
            String lastAlienName = Utility.getStringPreference(context, "alienName", null);
            if (lastAlienName != null) {
                TextView tv6name = (TextView) rootView.findViewById(R.id.alienName);
                TextView tv6address = (TextView) rootView.findViewById(R.id.alienAddress);
                tv6name.setText(lastAlienName);
                tv6address.setText(Utility.getStringPreference(context, "alienAddress", ""));
            } else {
                alienLA.setVisibility(View.GONE);
            }
            // The click copies all five stored connection fields into the host, using empty
            // strings for missing ones, before asking it to verify. An exception from that call is
            // shown as a message instead of ending the app.
            alienLA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Options) getActivity()).alienAddress = Utility.getStringPreference(context, "alienAddress", "");
                    ((Options) getActivity()).alienPort = Utility.getStringPreference(context, "alienPort", "");
                    ((Options) getActivity()).alienName = Utility.getStringPreference(context, "alienName", "");
                    ((Options) getActivity()).alienUsername = Utility.getStringPreference(context, "alienUsername", "");
                    ((Options) getActivity()).alienPassword = Utility.getStringPreference(context, "alienPassword", "");

                    try {
                        ((Options) getActivity()).showAlienVerifyDialog();
                    } catch (Exception e) {
                        ((Options) getActivity()).displayMessage("Could not connect to the selected Alien. Maybe try new credentials?");
                        e.printStackTrace();
                    }
                }
            });

            // The placeholder name must match the text that addAlien compares against exactly, or
            // the placeholder is never removed.
            a.setReaderAddress("");
            a.setReaderName("Waiting for alien heartbeat...");
            a.setReaderMac("");
            a.setReaderVersion("");
            a.setReaderPort("");
            alienArray.add(a);
            // Reset because a rebuilt view adds a new placeholder, and the next addAlien must
            // remove it again.
            fRun = true;
            updateLv();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView b = (TextView) view.findViewById(R.id.rssi);
                TextView tv6name = (TextView) view.findViewById(R.id.readerName);
                // The rssi view holds "address:port" for real readers; the placeholder row's
                // blank text has no port, so it opens no dialog.
                String strArr[] = b.getText().toString().split(":");
                if (strArr.length > 1) {
                    ((Options) getActivity()).alienAddress = strArr[0];
                    ((Options) getActivity()).alienPort = strArr[1];
                    ((Options) getActivity()).alienName = tv6name.getText().toString().trim();

                    ((Options) getActivity()).showAlienPasswordDialog();
                }
            }
        });


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // isRunning is checked first so stopService is only called on a running service. onResume
        // asks the host to start the search again.
        if (((Options) getActivity()).service.isRunning()) {
            ((Options) getActivity()).service.stopService();
        }
    }

    /**
     * May be called off the main thread, which is why the list change and the adapter update are
     * posted to the main looper.
     */
    public void addAlien(final AlienBean a) {
        // Bound to the main looper, so the post works even from a thread that has no looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fRun) {
                    // Drop the placeholder row once the first real reader shows up
                    Iterator<AlienBean> it = alienArray.iterator();
                    while (it.hasNext()) {
                        AlienBean ab = it.next();
                        if (ab.getReaderName().equals("Waiting for alien heartbeat...")) {
                            it.remove();
                        }
                    }
                    // Cleared after one pass so later readers skip the scan. It is set back to
                    // true only in onCreateView.
                    fRun = false;
                }

                // No duplicate check is made, so a reader reported twice gets two rows.
                alienArray.add(a);
                updateLv();
            }
        });
    }

    public void removeAlien(AlienBean a) {
    }

    /**
     * Any exception from the adapter is logged and not thrown, so callers carry on either way.
     */
    public void updateLv() {
        try {
            adapter.updateData(alienArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Runs each time the fragment returns to the foreground, so the host is asked to start
        // searching again after every pause.
        super.onResume();

        ((Options) getActivity()).startFindAlien();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity() already returns the passed activity here. The section label then goes to
        // the host so it can update for this screen.
        context = getActivity();
        ((Options) activity).onSectionAttached(
                getArguments().getString(ARG_SECTION_NUMBER));
    }
}
