/*
 * Lists registration sync items as scanned_list_item rows with tag id, number and a sync arrow,
 * and lets unsynced rows be removed with a two-tap confirm. The remove flag lives on each
 * RegistrationSyncBean, so the red mark survives row recycling and redraws. The second tap deletes
 * the item from the caller's list, redraws, and passes the bean to the owning screen through
 * ListenerActivity.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetra.objects.RegistrationSyncBean;
import com.fenbetra.promoters.R;
import com.fenbetra.promoters.scannedTags;

import java.util.ArrayList;

public class RegistrationTagsAdapter extends BaseAdapter {
    ArrayList<RegistrationSyncBean> riders;
    Context context;
    /**
     * Assigned from a scannedTags, which therefore has to implement ListenerActivity.
     */
    private ListenerActivity listener;
    private boolean removeItem = false;

    public interface ListenerActivity {
        void RemoveRegistrationSyncItem(RegistrationSyncBean cb);
    }

    public RegistrationTagsAdapter(scannedTags listener, Context context, ArrayList<RegistrationSyncBean> riders) {
        this.riders = riders;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return riders.size();
    }

    @Override
    public Object getItem(int position) {
        return riders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.scanned_list_item, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.riderNum);
        tv.setText(riders.get(position).getTagId());

        tv = (TextView) convertView.findViewById(R.id.riderTime);
        tv.setText(riders.get(position).getNumber());

        tv = (TextView) convertView.findViewById(R.id.checkType);
        // The check-type label in this layout is not filled for these items, so it is hidden on
        // every row.
        tv.setVisibility(View.GONE);

        ImageView imgSync = (ImageView) convertView.findViewById(R.id.syncStatus);
        ImageView imgRemove = (ImageView) convertView.findViewById(R.id.imgRemove);
        // A new listener is attached on every draw, so a recycled icon always points at this row's
        // bean and position.
        imgRemove.setOnClickListener(new imageViewClickListener(position, riders.get(position)));
        if (riders.get(position).removeItem) {
            imgRemove.setColorFilter(new LightingColorFilter(0xFFFF0000, 0xFFFF0000));
        } else {
            imgRemove.clearColorFilter();
        }

        // Only unscanned items show sync state: a good arrow with no remove when posted equals 1,
        // otherwise a bad arrow with remove. Scanned rows hide imgRemove.
        if (riders.get(position).scanned == 0) {
            if (riders.get(position).posted == 1) {
                imgSync.setImageResource(R.drawable.ic_action_arrow_sync_good);
                imgRemove.setVisibility(View.INVISIBLE);
            } else {
                imgSync.setImageResource(R.drawable.ic_action_arrow_sync_bad);
                imgRemove.setVisibility(View.VISIBLE);
            }
        } else {
            // Scanned rows blank the arrow with a transparent resource instead of hiding the
            // image, so the view keeps its space in the row.
            imgSync.setImageResource(android.R.color.transparent);
            imgRemove.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class imageViewClickListener implements View.OnClickListener {
        int position;
        RegistrationSyncBean cb;

        public imageViewClickListener(int position, RegistrationSyncBean cb) {
            this.position = position;
            this.cb = cb;
        }

        @Override
        public void onClick(View view) {
            // First click marks the item red, second click removes it
            if (!cb.removeItem) {
                cb.removeItem = true;
                // The view passed in is the tapped icon itself; View.findViewById matches the
                // view's own id first, so this returns that same ImageView.
                ImageView imgRemove = (ImageView) view.findViewById(R.id.imgRemove);
                // getView reapplies or clears the red tint each time a row is drawn.
                imgRemove.setColorFilter(new LightingColorFilter(0xFFFF0000, 0xFFFF0000));
            } else {
                // The flag is cleared before removal, so the owner receives the bean unmarked.
                cb.removeItem = false;

                // The order is removal from the caller's list, then the redraw, then the callback,
                // so the owner sees the item already gone.
                riders.remove(position);

                notifyDataSetChanged();

                listener.RemoveRegistrationSyncItem(cb);
            }
        }
    }
}
