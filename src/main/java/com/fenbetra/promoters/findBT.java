/*
 * Fragment that runs a Bluetooth LE scan while resumed, lists matching devices and starts a
 * connection service for the one tapped. Scan results are posted to the handler. There, named
 * devices are sorted by advertised name into three kinds and keyed by address, so repeat sightings
 * only refresh rssi, and redraws are limited to one per 200 ms. Tapping an entry stops the scan
 * and shows a ConnectDevice dialog; handheld and alien entries also restart the matching service.
 * Progress comes back over EventBus, registered only between onResume and onPause, and updates or
 * closes that dialog.
 */
package com.fenbetra.promoters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetra.adapters.BTListAdapter;
import com.fenbetra.devices.btalien.alienService;
import com.fenbetra.devices.bthandheld.handheldService;
import com.fenbetra.dialogs.ConnectDevice;
import com.fenbetra.objects.BTBean;
import com.fenbetra.objects.DeviceConnectionStatusEvent;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.SimpleMessageEvent;
import com.fenbetra.objects.TagReadBean;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class findBT extends Fragment {
    /**
     * Must be set through newInstance, because onAttach reads it back from the arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "alienservice";
    private View rootView;
    private ListView listView;
    private BTListAdapter adapter;
    public Context context;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Rows for the adapter, recreated with the placeholder in onCreateView. Scan results change it
     * on the handler's thread.
     */
    private ArrayList<BTBean> scannedDevices;
    /**
     * Uses the looper of the thread that constructs the fragment. Scan results and list redraws
     * both run through it, so scannedDevices is only touched there.
     */
    private Handler handler = new Handler();
    /**
     * Uptime of the last posted redraw, shared by all three device kinds, so the 200 ms limit
     * applies across them together.
     */
    private long mLastUpdateMillis;
    private BTBean selectedDevice;
    /**
     * The single connect dialog. showDialog reuses it while it is showing, and the event handlers
     * set it to null after dismissing it.
     */
    ConnectDevice connectDialog = null;
    private EventBus eventBus;
    /**
     * Tags from the latest type 6 device response, handed to the host when a type 7 simple message
     * arrives.
     */
    private ArrayList<TagReadBean> tagsToScore = new ArrayList<>();

    private Runnable gotowrite = new Runnable() {
        @Override
        public void run() {
            ((Options) getActivity()).goToBTWrite();
        }
    };

    public static findBT newInstance(String sectionNumber) {
        findBT fragment = new findBT();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses request code 1, which onRequestPermissionsResult checks before starting the scan.
        // Asked through the fragment so that the result comes back here; API 31+ also needs the
        // Bluetooth scan and connect permissions to scan and read device names.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // If any one permission is missing, the whole set is requested once; break stops a second
        // request.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                break;
            }
        }

        // Errors while getting the adapter are only logged, which leaves mBluetoothAdapter null so
        // scanLeDevice does nothing.
        try {
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // A missing adapter also asks to enable Bluetooth. In that case mBluetoothAdapter
            // stays null, and scanLeDevice then does nothing.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps this instance across configuration changes, so onCreate and its prompts do not run
        // again; onCreateView still rebuilds the list.
        setRetainInstance(true);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.find_bt, container, false);
        // A fresh list each time the view is built, so a retained instance starts again with only
        // the placeholder.
        scannedDevices = new ArrayList<>();

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        TextView tv = ((TextView) rootView.findViewById(R.id.sync_count));
        tv.setTypeface(tf);

        listView = (ListView) rootView.findViewById(R.id.alienList);
        adapter = new BTListAdapter(getActivity(), scannedDevices);
        listView.setAdapter(adapter);
        // Passing false appends the "No Devices" row with type -5, which taps ignore.
        removeNoDevices(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedDevice = adapter.getItem(position);
                // Any tap on a real row stops scanning and shows a spinner-only dialog; only
                // btdevice 2 and 3 go on to start a service.
                if (selectedDevice.type != -5) {
                    scanLeDevice(false);
                    showDialog(false, "", -1, false, "", -1, true, "Connecting to device...");
                    if (selectedDevice.btdevice == 2) {
                        Intent intent = new Intent(getActivity(), handheldService.class);
                        // Stopped first if running, so the start below begins a new run with the
                        // chosen device's extras.
                        if (isMyServiceRunning(handheldService.class)) {
                            context.stopService(intent);
                        }
                        intent.putExtra("alien", selectedDevice.device);
                        intent.putExtra("use_racetimer", ((Options) getActivity()).use_racetimer);
                        // The host must have a selectedEvent set at this point, since its event id
                        // is read to fill the extra.
                        intent.putExtra("eventId", ((Options) getActivity()).selectedEvent.getEventId());
                        ((Options) getActivity()).selectedBT = selectedDevice;
                        context.startService(intent);
                    } else if(selectedDevice.btdevice == 3) {
                        Intent intent = new Intent(getActivity(), alienService.class);
                        if (isMyServiceRunning(alienService.class)) {
                            context.stopService(intent);
                        }
                        intent.putExtra("alien", selectedDevice.device);
                        intent.putExtra("use_racetimer", ((Options) getActivity()).use_racetimer);
                        intent.putExtra("eventId", ((Options) getActivity()).selectedEvent.getEventId());
                        ((Options) getActivity()).selectedBT = selectedDevice;
                        context.startService(intent);
                    }
                }
            }
        });

        // Only fetched here. Registration happens in onResume, which runs after onCreateView.
        eventBus = EventBus.getDefault();

        return rootView;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("Req Code", "" + requestCode);

        if (requestCode == 1) {
            // Every asked permission must be granted. Anything else shows the warning, and no
            // scan starts.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();

                // The adapter is read again after the grant. scanLeDevice runs even while the
                // enable prompt is open, and returns early only for a null adapter or a missing
                // scan permission.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                }

                scanLeDevice(true);
            } else {
                (((Options)getActivity())).displayMessage("You will not be able to use the Bluetooth connector without the location preference.");
            }
        }
    }

    /**
     * Each of the two buttons takes a visibility flag, a label and an action code that are passed
     * to ConnectDevice, plus a spinner flag and a message.
     */
    private void showDialog(boolean showBtn1, String btn1Text, int btn1Action, boolean showBtn2, String btn2Text, int btn2Action, boolean showAnimation, String message) {
        // An open dialog is updated in place instead of a second one being stacked. Otherwise a
        // new dialog is built from the bundle and replaces the stored reference.
        if (connectDialog != null && connectDialog.getDialog() != null && connectDialog.getDialog().isShowing()) {
            connectDialog.setupDialog(showBtn1, btn1Text, btn1Action, showBtn2, btn2Text, btn2Action, showAnimation, message);
        } else {
            FragmentManager fm = getFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putBoolean("showBtn1", showBtn1);
            bundle.putBoolean("showBtn2", showBtn2);
            bundle.putBoolean("showAnimation", showAnimation);
            bundle.putString("message", message);
            bundle.putString("btn1Text", btn1Text);
            bundle.putString("btn2Text", btn2Text);
            bundle.putInt("btn1Action", btn1Action);
            bundle.putInt("btn2Action", btn2Action);
            connectDialog = new ConnectDevice();
            connectDialog.setArguments(bundle);
            if (connectDialog != null) {
                connectDialog.show(fm, "fragment_connect_device");
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void scanLeDevice(final boolean enable) {
        // There is nothing to start or stop without an adapter. On API 31 and up a missing scan
        // permission also makes the call return quietly.
        if (mBluetoothAdapter == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (enable) {
            // Uses the callback form of the LE scan API, so stopping must pass the same
            // mLeScanCallback object.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every listed entry. The match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The scan callback may arrive off the main thread, so all list work is posted to
            // handler.
            handler.post(new Runnable() {
            @Override
            public void run() {
            // Devices with no name are skipped, but removeNoDevices below still runs for them.
            if (device.getName() != null) {
                String name = device.getName();

                String base = "";
                try {
                    // Takes the first eight characters. Names shorter than that throw, leaving
                    // base empty, which matches no prefix.
                    base = name != null ? name.substring(0, 8) : "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Names use "_" or "-" as separators, for example "FenbeTra_Alien_07" gives
                // ["FenbeTra","Alien","07"]. The third part becomes the display suffix.
                String base2[] = name.split("_");
                // Falls back to "-" only when "_" gives fewer than three parts, so "X-Handheld-3"
                // becomes ["X","Handheld","3"].
                if (base2.length < 3) {
                    base2 = name.split("-");
                }

                String acr1255u = "acr1255u";
                Boolean alien = false;
                Boolean handheld = false;
                Boolean found = false;
                // Names whose first eight characters match this constant, ignoring case, become
                // btdevice 1 without any check of the split parts.
                if (base.toLowerCase().equals(acr1255u)) {
                    // Devices are found by MAC address, so a device seen again only updates its
                    // rssi and adds no row.
                    for (BTBean btbean : scannedDevices) {
                        if (btbean.device != null) {
                            if (btbean.device.getAddress().equals(device.getAddress())) {
                                btbean.rssi = rssi;
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        BTBean b = new BTBean();
                        b.device = device;
                        b.rssi = rssi;
                        b.scanRecord = scanRecord;
                        b.btdevice = 1;
                        b.properName = "FenbeTra Simple NFC";
                        scannedDevices.add(b);
                    }
                    // Limits redraws. With sightings 50 ms apart, one posts updateList and the
                    // next ones skip it until more than 200 ms have passed; rssi changes in
                    // between appear at the next redraw.
                    final long now = SystemClock.uptimeMillis();
                    if (now - mLastUpdateMillis > 200) {
                        mLastUpdateMillis = now;
                        handler.post(updateList);
                    }
                    alien = true;
                } else {
                    // The name needs at least three parts, and the first must match the expected
                    // prefix ignoring case. The second part picks handheld (btdevice 2) or alien
                    // (btdevice 3).
                    if (base2.length >= 3) {
                        if (base2[0].toLowerCase().equals("fenbetra")) {
                            if (base2[1].toLowerCase().equals("handheld")) {
                                for (BTBean btbean : scannedDevices) {
                                    if (btbean.device != null) {
                                        if (btbean.device.getAddress().equals(device.getAddress())) {
                                            found = true;
                                            btbean.rssi = rssi;
                                            break;
                                        }
                                    }
                                }

                                if (!found) {
                                    BTBean b = new BTBean();
                                    b.device = device;
                                    b.rssi = rssi;
                                    b.scanRecord = scanRecord;
                                    b.btdevice = 2;
                                    // Only the third part is shown, so a name that splits into
                                    // four parts drops the last one from the label.
                                    b.properName = "FenbeTra Handheld RFID " + base2[2];
                                    scannedDevices.add(b);
                                }

                                final long now = SystemClock.uptimeMillis();
                                if (now - mLastUpdateMillis > 200) {
                                    mLastUpdateMillis = now;
                                    handler.post(updateList);
                                }

                                handheld = true;
                            } else if (base2[1].toLowerCase().equals("alien")) {
                                for (BTBean btbean : scannedDevices) {
                                    if (btbean.device != null) {
                                        if (btbean.device.getAddress().equals(device.getAddress())) {
                                            found = true;
                                            btbean.rssi = rssi;
                                            break;
                                        }
                                    }
                                }

                                if (!found) {
                                    BTBean b = new BTBean();
                                    b.device = device;
                                    b.rssi = rssi;
                                    b.scanRecord = scanRecord;
                                    b.btdevice = 3;
                                    b.properName = "FenbeTra Alien RFID " + base2[2];
                                    scannedDevices.add(b);
                                }

                                final long now = SystemClock.uptimeMillis();
                                if (now - mLastUpdateMillis > 200) {
                                    mLastUpdateMillis = now;
                                    handler.post(updateList);
                                }

                                alien = true;
                            }
                        }
                    }
                }
            }

            // Runs on the handler's thread, where the adapter reads scannedDevices. It removes the
            // placeholder only when more than one row exists, so a lone real device still keeps it.
            removeNoDevices(true);
            }
            });
        }
    };

    /**
     * Posted rather than called directly, so it runs after the current scan result and reads the
     * list as it stands then.
     */
    private Runnable updateList = new Runnable() {
        @Override
        public void run() {
            updateUI();
        }
    };

    /**
     * false appends the placeholder. true removes type -5 rows only when the list has more than
     * one row, so placeholder plus one device gives size 2 and the placeholder goes as soon as the
     * first device is listed.
     */
    private void removeNoDevices(boolean add) {
        if (add) {
            if (scannedDevices.size() > 1) {
                Iterator<BTBean> i = scannedDevices.iterator();
                while (i.hasNext()) {
                    BTBean ptb = i.next();
                    if (ptb.type == -5) {
                        i.remove();
                    }
                }
            }
        } else {
            BTBean b = new BTBean();
            b.device = null;
            b.properName = "No Devices";
            b.rssi = 0;
            b.type = -5;
            scannedDevices.add(b);
        }
    }

    @Override
    public void onPause() {
        // Stops scanning and unregisters before calling super, so no bus events reach the fragment
        // while it is paused.
        scanLeDevice(false);
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered guard avoids EventBus throwing on a second register call.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        scanLeDevice(true);
    }

    @Override
    public void onDestroy() {
        // Only drops the reference; the dialog itself is not dismissed here.
        if (connectDialog != null) {
            connectDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity();
        ((Options) activity).onSectionAttached(
                getArguments().getString(ARG_SECTION_NUMBER));
    }

    private void updateUI() {
        // Only notifies the adapter, so rows removed by removeNoDevices appear at the next redraw.
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponseEvent(DeviceResponseEvent event) {
        // Only type 6 responses are handled. The tag list is kept, and the dialog shows two
        // buttons with actions 7 and 8 and no spinner.
        if (event.messageType == 6) {
            tagsToScore = event.tagList;
            showDialog(true, "Score all", 7, true, "Clear them", 8, false, event.message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSimpleMessageEvent(SimpleMessageEvent event) {
        // Type 5 does nothing. Types 6 and 7 close the dialog, type 7 after first handing the kept
        // tags to the host. Type 8 sends message 7 to the device service and leaves the dialog
        // open.
        switch (event.messageType) {
            case 5:
                break;
            case 6:
                if (connectDialog != null) {
                    connectDialog.dismiss();
                    connectDialog = null;
                }
                break;
            case 7:
                Options config = (Options) getActivity();
                // Null when the fragment is detached; then only the dialog is closed.
                if (config != null) {
                    config.setUnscoredTags(tagsToScore);
                    config.displayMessage("Go to the scoring screen for these tags and click on the green button at the top right to score them.");
                }

                if (connectDialog != null) {
                    connectDialog.dismiss();
                    connectDialog = null;
                }
                break;
            case 8:
                eventBus.post(new MessageToDeviceServiceEvent(7));
                // Clear all tags
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectionStatusEvent(DeviceConnectionStatusEvent event) {
        // Status 4 and statuses 5 to 7 each show a single Ok button with action 6. Any other
        // status keeps the spinner and shows the event's own message.
        switch (event.status) {
            case 4:
                showDialog(true, "Ok", 6, false, "", -1, false, "Your device is ready to be used now. Use the side menu to write tags or start scoring.");
                break;
            case 5:
            case 6:
            case 7:
                showDialog(true, "Ok", 6, false, "", -1, false, "There was an issue connecting. Please try connecting again.");
                break;
            default:
                showDialog(false, "", -1, false, "", -1, true, event.message);
                break;
        }
    }
}
