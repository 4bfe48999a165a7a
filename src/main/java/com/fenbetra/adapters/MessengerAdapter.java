/*
 * Shows messages as message_list_item rows, with the created value in one text view and the
 * message text in the other.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.MessengerBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class MessengerAdapter extends BaseAdapter {
    ArrayList<MessengerBean> messenger;
    Context context;

    public MessengerAdapter(Context context, ArrayList<MessengerBean> messenger) {
        this.messenger = messenger;
        this.context = context;
    }

    public int getCount() {
        return messenger.size();
    }

    public Object getItem(int position) {
        return messenger.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.message_list_item, null);
        }

        // The view with id txtToken receives the created value; a layout change has to keep that
        // pairing.
        TextView tv = (TextView) convertView.findViewById(R.id.txtToken);
        tv.setText(messenger.get(position).getCreated());

        tv = (TextView) convertView.findViewById(R.id.txtMessage);
        tv.setText(messenger.get(position).getMessage());

        return convertView;
    }
}
