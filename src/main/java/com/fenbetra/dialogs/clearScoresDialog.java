/*
 * Lets the user wipe every score row of the race currently selected in the Options activity. The
 * dialog shows the race name, and the clear button opens a Yes/No confirmation. Only Yes reaches
 * removeAllScores, which deletes through the scoring content provider and writes the deleted count
 * back into the same message view. Cancel just dismisses.
 */
package com.fenbetra.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenbetra.database.ScoringProvider;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;

/**
 * Dialog for clearing the scores of the selected race
 */
public class clearScoresDialog extends DialogFragment {

    private Button btnClearScore;
    private Button btnCancel;
    private TextView txtMessage;
    /**
     * Set in onCreateDialog and used by the Cancel button to dismiss; it is the same window that
     * getDialog() returns.
     */
    private Dialog dialog;
    private DialogInterface.OnClickListener dialogClickListener;

    public clearScoresDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            // A window feature must be requested before content is set, and DialogFragment sets
            // content only after onCreateView, so the title bar is dropped here.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.clear_score_dialog, container);
        getDialog().setTitle("Clear Scores");

        btnClearScore = (Button) v.findViewById(R.id.btnClearScores);
        btnCancel = (Button) v.findViewById(R.id.btnClose);
        txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        txtMessage.setText("You are deleting the scores for: " + ((Options) getActivity()).selectedRace.getRaceName());

        // The confirmation reads the dialogClickListener field when the button is clicked, not
        // when this listener is built. Assigning that field further down still works because
        // onCreateView has returned by then.
        btnClearScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure to delete scores from:  " + ((Options) getActivity()).selectedRace.getRaceName()).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        removeAllScores();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        return v;
    }

    public void removeAllScores(){

        ContentResolver cr = getActivity().getContentResolver();
        if (cr != null) {
            String[] args = { Integer.toString(((Options) getActivity()).selectedRace.getRaceId())};
            // Removes every score row whose raceId equals the selected race's id and returns how
            // many rows went. For example, race 7 with 42 stored scores gives 42, shown as '42
            // scores deleted in: ...'.
            int noRemoved = cr.delete(ScoringProvider.CONTENT_URI, "raceId=?", args);
            txtMessage.setText(noRemoved + " scores deleted in: " + ((Options) getActivity()).selectedRace.getRaceName());
            ((Options) getActivity()).displayMessage("Score deleted!");
        }
    }
}
