/*
 * Lists five fixed devices and, on a tap, stores position + 1 as the selectedDevice preference,
 * opens Options and finishes. Device numbers therefore follow the row order, and the drawer and
 * validateTag both read that number.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbetra.adapters.DeviceListAdapter;
import com.fenbetra.objects.DevicesBean;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;

/**
 * Chooses the scoring device, stored as the int preference selectedDevice (row 0 is device 1), and
 * goes back to the race screen with it.
 */
public class ScoringDevice extends Activity {

    /**
     * The row order defines the stored device numbers, so reordering would change what an already
     * saved selectedDevice means.
     */
    private static final String[][] DEVICES = {
            {"NFC", "Score and write NFC tags with this phone"},
            {"Network RFID reader", "A fixed reader on the network, or the headset-jack reader for writing"},
            {"Manual", "Type the rider numbers"},
            {"Bluetooth reader", "A Bluetooth tag reader"},
            {"Registration station", "Register riders only"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<DevicesBean> devices = new ArrayList<DevicesBean>();
        for (String[] device : DEVICES) {
            devices.add(new DevicesBean(device[0], device[1]));
        }
        ListView list = new ListView(this);
        list.setAdapter(new DeviceListAdapter(this, devices));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping "Manual" at position 2 stores 3, the device that validateTag
                // treats as typed rider numbers.
                Utility.setIntPreference(ScoringDevice.this, "selectedDevice", position + 1);
                startActivity(new Intent(ScoringDevice.this, Options.class));
                // Finishing means Back from Options does not return to this chooser.
                finish();
            }
        });
        setContentView(list);
    }
}
