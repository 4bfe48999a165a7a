/*
 * A dialog listing open positions passed in the "nums" argument. Tapping a row gives that row's
 * position to the hosting Options activity through updateRegistrantNumber and closes the dialog.
 * The adapter is bound to an empty posList first; the bundle items are appended afterwards, and
 * notifyDataSetChanged makes the list redraw with them.
 */
package com.fenbetra.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbetra.adapters.OpenPositionsAdapter;
import com.fenbetra.objects.OpenPositionsBean;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;

import java.util.ArrayList;

public class OpenPositions extends DialogFragment {
    private ListView lv;
    private ArrayList<OpenPositionsBean> posList;
    private OpenPositionsAdapter st;

    public OpenPositions() {}

    public void hideDialog(){
        dismiss();
    }

    public void showDialog(){
        if(!isVisible() && getDialog() != null){
            getDialog().show();
        }
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.open_positions_dialog, container);

        lv = (ListView) rootView.findViewById(R.id.lstPositions);
        posList = new ArrayList<>();
        // The adapter is built over posList itself, which is why adding to posList later and
        // notifying is enough to refresh the rows.
        st = new OpenPositionsAdapter(getActivity().getBaseContext(), posList);
        lv.setAdapter(st);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The host activity must be Options; with any other activity the cast throws a
                // ClassCastException.
                OpenPositionsBean os = st.getAtPosition(i);
                ((Options)getActivity()).updateRegistrantNumber(os.getPosition());
                dismiss();
            }
        });

        Bundle bd = getArguments();
        // Without a "nums" argument the list stays empty and no row can be picked.
        if(bd != null && bd.containsKey("nums")) {

            ArrayList<OpenPositionsBean> tmpList = bd.getParcelableArrayList("nums");
            posList.addAll(tmpList);
            st.notifyDataSetChanged();

        }

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }
}
