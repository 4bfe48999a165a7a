/*
 * Lists OpenPositionsBean entries as open_position_list_item rows, each showing the value from
 * getPosition.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenbetra.objects.OpenPositionsBean;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class OpenPositionsAdapter extends BaseAdapter {
    private ArrayList<OpenPositionsBean> pos;
    private Context context;

    public OpenPositionsAdapter(Context context, ArrayList<OpenPositionsBean> pos){
        this.pos = pos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pos.size();
    }

    @Override
    public Object getItem(int position) {
        return pos.get(position);
    }

    /**
     * A typed twin of getItem that spares callers the cast from Object.
     */
    public OpenPositionsBean getAtPosition(int position) {
        return pos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.open_position_list_item, null);
        }

        // Rows are recycled, so the text is set on every call rather than only when a row is
        // inflated.
        TextView tv = (TextView) convertView.findViewById(R.id.txtNumber);
        tv.setText(pos.get(position).getPosition());

        return convertView;
    }
}
