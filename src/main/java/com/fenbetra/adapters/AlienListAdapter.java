/*
 * Feeds a list of AlienBean readers into an Android list view, inflating alien_item rows and
 * filling in each reader's name, address and port, MAC and version. The caller hands over the list
 * at construction and can swap it later through updateData, which triggers a redraw. getView reads
 * the current list on every call.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.AlienBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class AlienListAdapter extends BaseAdapter {

    ArrayList<AlienBean> aliens;
    Context context;

    public AlienListAdapter(Context context, ArrayList<AlienBean> aliens){
        this.aliens = aliens;
        this.context = context;
    }

    /**
     * Swaps in the new list reference rather than copying its items. notifyDataSetChanged then
     * makes the list view call getCount and getView again against the new list.
     */
    public void updateData(ArrayList<AlienBean> aliens){
        this.aliens = aliens;

        notifyDataSetChanged();
    }

    public int getCount(){
        return aliens.size();
    }

    public Object getItem(int position){
        return aliens.get(position);
    }

    /**
     * Ids are plain positions, so an id does not follow its item when the list is replaced.
     */
    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.alien_item, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.readerName);
        tv.setText(aliens.get(position).getReaderName());

        tv =(TextView) convertView.findViewById(R.id.rssi);
        // The rssi view shows address and port joined by a colon; for example, port 23 on host
        // gives host:23. It is blank when the port is the empty string. The port must not be null,
        // since equals is called on it.
        tv.setText(!aliens.get(position).getReaderPort().equals("") ? aliens.get(position).getReaderAddress() + ":" + aliens.get(position).getReaderPort() : "");

        tv = (TextView) convertView.findViewById(R.id.readerMac);
        tv.setText(aliens.get(position).getReaderMac());

        tv = (TextView) convertView.findViewById(R.id.readerVersion);
        tv.setText(aliens.get(position).getReaderVersion());

        return convertView;
    }
}
