/*
 * Shows registrants as registrant_list_item rows and narrows them with a typed search through
 * Filterable. Two list references share the state: originalData is the full list, and filteredData
 * is what getCount and getView read. The filter builds a new list off the UI thread, and
 * publishResults swaps it in. getView also remembers the parent and tags each row with its bean,
 * so setColor can recolour a drawn row after a registrant's tag state changes without a full
 * redraw.
 */
package com.fenbetra.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.promoters.R;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;

public class RegistrantAdapter extends BaseAdapter implements Filterable {
    /**
     * Both lists start as the same reference. Only filteredData is replaced by filtering, and an
     * empty search hands originalData back.
     */
    ArrayList<RegistrantsBean> originalData = null;
    ArrayList<RegistrantsBean> filteredData = null;
    Context context;
    private ConstraintLayout relRegistrantItem;
    /**
     * Holds the last parent seen in getView, which setColor searches. It stays null until a row
     * has been drawn.
     */
    private ViewGroup listView;
    private ItemFilter mFilter = new ItemFilter();
    private int mLLId = 0;
    /**
     * Read once from the selectedDevice preference, defaulting to 2 when unset.
     */
    private int scoringDevice = -1;

    public RegistrantAdapter(Context context, ArrayList<RegistrantsBean> registrants) {
        originalData = registrants;
        filteredData = registrants;
        this.context = context;
        scoringDevice = Utility.getIntPreference(context, "selectedDevice", 2);
    }

    public int getCount() {
        // A null filtered list counts as empty instead of throwing.
        if (filteredData != null)
            return filteredData.size();

        return 0;
    }

    public Object getItem(int position) {
        return filteredData.get(position);
    }

    public RegistrantsBean getRegistrantAtPosition(int position) {
        return filteredData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.registrant_list_item, null);
        }
        listView = parent;
        convertView.setTag(filteredData.get(position));

        TextView tv = (TextView) convertView.findViewById(R.id.txtName);
        tv.setText(filteredData.get(position).getFirstName() + " " + filteredData.get(position).getLastName());

        tv = (TextView) convertView.findViewById(R.id.txtClass);
        tv.setText(filteredData.get(position).getClassName());

        tv = (TextView) convertView.findViewById(R.id.txtNumber);

        String bibNumber = "";

        // A waiting-list flag of 1 shows just "w" in place of a number. Otherwise the number is
        // upper-cased, so "12a" shows as "12A", and a null number shows blank.
        if (filteredData.get(position).getWaitingList() == 1) {
            bibNumber = "w";
        } else {
            bibNumber = filteredData.get(position).getNumber();

            if (bibNumber != null) {
                bibNumber = bibNumber.toUpperCase();
            } else {
                bibNumber = "";
            }
        }

        tv.setText(bibNumber);

        tv = (TextView) convertView.findViewById(R.id.txtFenbeTraId);

        relRegistrantItem = (ConstraintLayout) convertView.findViewById(R.id.relRegistrantItem);

        // A getTagWritten value of 0 gives a blue row and any other value a yellow one. The
        // written label below is visible only for exactly 1, so a value of 2 gives a yellow row
        // with the label hidden.
        mLLId = filteredData.get(position).getTagWritten();

        if (mLLId == 0) {
            relRegistrantItem.setBackgroundResource(R.drawable.list_row_blue);
        } else {
            relRegistrantItem.setBackgroundResource(R.drawable.list_row_yellow);
        }

        tv.setText(String.valueOf(filteredData.get(position).getUserId()));

        tv = (TextView) convertView.findViewById(R.id.txtWritten);

        if (filteredData.get(position).getTagWritten() == 1) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }

        return mFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive because the constraint and each field are lower-cased
            // before contains. Filter runs this on a worker thread, and it builds a fresh list
            // instead of changing filteredData.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            if (originalData == null) {
                originalData = filteredData;
            }

            // An empty search returns the full list by reference, together with its size.
            if (filterString == null || filterString.length() == 0) {
                results.values = originalData;
                results.count = originalData.size();
            } else {
                ArrayList<RegistrantsBean> finalData = new ArrayList<>();

                for (RegistrantsBean p : originalData) {
                    // Fields are tried in order: number, first name, last name. Later checks are
                    // skipped once one matches, so each registrant is added at most once, and null
                    // fields are passed over.
                    Boolean matches = false;

                    if (p.getNumber() != null && p.getNumber().toLowerCase().contains(filterString)) {
                        matches = true;
                    }

                    if (!matches) {
                        if (p.getFirstName() != null) {
                            if (p.getFirstName().toLowerCase().contains(filterString)) {
                                matches = true;
                            }
                        }

                        if (!matches) {
                            if (p.getLastName() != null) {
                                if (p.getLastName().toLowerCase().contains(filterString)) {
                                    matches = true;
                                }
                            }
                        }
                    }

                    if (matches) {
                        finalData.add(p);

                        // The search stops after three matches. The third add makes the size 3,
                        // which is above 2, so later registrants are never checked even if they
                        // would match.
                        if (finalData.size() > 2) {
                            break;
                        }
                    }
                }

                results.values = finalData;
                results.count = finalData.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, so swapping the list here does not race getView. No match
            // gives an empty list.
            filteredData = (ArrayList<RegistrantsBean>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the row background from the registrant's tag-written state.
     */
    public void setColor(int position) {
        // Colours the drawn row that shows position (getView tags each row with its registrant);
        // a row not on screen is coloured by getView when it is drawn.
        View row = listView == null ? null : listView.findViewWithTag(filteredData.get(position));
        if (row == null) return;
        mLLId = filteredData.get(position).getTagWritten();

        if (mLLId == 0) {
            row.findViewById(R.id.relRegistrantItem).setBackgroundResource(R.drawable.list_row_blue);
        } else {
            row.findViewById(R.id.relRegistrantItem).setBackgroundResource(R.drawable.list_row_yellow);
        }
    }
}
