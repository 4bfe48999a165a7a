/*
 * A dialog for typing a race number by hand. The button trims the text and passes it to the
 * Options host's verifyStationScan, as both the first and second argument with true, then closes
 * the dialog. A toggle switches the keyboard between numeric entry and uppercase text entry.
 */
package com.fenbetra.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;

public class addRaceNumberDialog extends DialogFragment {
    private Button btnShowRiderNumber;
    TextInputEditText txtRaceNumber;
    ToggleButton toggleKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_race_number_dialog, container);

        btnShowRiderNumber = (Button) rootView.findViewById(R.id.btnAddRiderNumber);
        txtRaceNumber = (TextInputEditText) rootView.findViewById(R.id.txtRaceNumber);
        toggleKeyboard = (ToggleButton) rootView.findViewById(R.id.toggleKeyboard);
        txtRaceNumber.requestFocus();
        // Focusing the field and asking for a visible soft-input state opens the keyboard on the
        // field as soon as the dialog appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        btnShowRiderNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only surrounding whitespace is removed; an empty field is still sent as an empty
                // string.
                String rNum = txtRaceNumber.getText().toString().trim();
                ((Options)getActivity()).verifyStationScan(rNum, rNum, true);
                getDialog().dismiss();



            }
        });

        toggleKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked gives uppercase text input, and unchecked gives digits. The starting
                // input type comes from the layout, because this listener fires only when the
                // toggle changes.
                if(b) {
                    txtRaceNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else {
                    txtRaceNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });

        return rootView;
    }

}
