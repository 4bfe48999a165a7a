/*
 * Edits the tag id of one or more registrants that share a rider number. Callers set the current
 * tag id, the number and the list of registrant beans before showing it, and onCreateView copies
 * the tag id into prevTagId so the old value stays known after editing. Saving validates the input
 * and writes the new id into every bean. It then updates each registrant and its tags row through
 * the registrants provider and queues a change record and a sync per registrant. Finally it hands
 * the new tag and number to Options.verifyStationScan.
 */
package com.fenbetra.dialogs;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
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

import com.fenbetra.connection.MyNetwork;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;
import com.fenbetra.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for editing the tag id of registrants
 */
public class editTagIdDialog extends DialogFragment {

    private Button btnSaveTagId;
    private TextInputEditText txtTagId;
    ToggleButton toggleKeyboard;
    private String tagId;
    private String prevTagId;
    /**
     * Registrants whose tag id will be replaced; every bean receives the same new value, and an
     * empty list makes updateRegistrant do nothing.
     */
    private List<RegistrantsBean> registrantsBeanList = new ArrayList<RegistrantsBean>();
    private boolean syncSave;
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrevTagId() {
        return prevTagId;
    }

    public void setPrevTagId(String prevTagId) {
        this.prevTagId = prevTagId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public List<RegistrantsBean> getRegistrantsBeanList() {
        return registrantsBeanList;
    }

    public void setRegistrantsBeanList(List<RegistrantsBean> registrantsBeanList) {
        this.registrantsBeanList = registrantsBeanList;
    }

    public editTagIdDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_tagid_dialog, container);

        btnSaveTagId = (Button) v.findViewById(R.id.btnSaveTagId);
        txtTagId = (TextInputEditText) v.findViewById(R.id.txtTagId);
        toggleKeyboard = (ToggleButton) v.findViewById(R.id.toggleKeyboard);

        txtTagId.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        txtTagId.setText(getTagId());
        // Remembers the id as loaded, so the save can detect an unchanged value and the tags table
        // can be matched on the old id after the beans change.
        setPrevTagId(getTagId());

        btnSaveTagId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean bl = true;
                // Both checks run independently and either one blocks the save. The input is
                // trimmed first, so with a previous id of A12, typing ' A12 ' is rejected as
                // unchanged.
                String tagIdValue = txtTagId.getText().toString().trim();
                if (tagIdValue.isEmpty()) {
                    txtTagId.setError("Tag Id cannot be empty!");
                    bl = false;
                }
                if(tagIdValue.equals(getPrevTagId())){
                    txtTagId.setError("TagId has not changed");
                    bl = false;
                }
                if (bl) {

                    // The beans are changed before updateRegistrant because it writes each bean's
                    // content values, including the new tag id, into the database.
                    for (RegistrantsBean rb: registrantsBeanList) {
                        rb.setTagId(tagIdValue);
                    }
                    updateRegistrant();
                    ((Options) getActivity()).verifyStationScan(tagIdValue, getNumber(), true);
                    getDialog().dismiss();
                }
            }
        });

        toggleKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked allows text entry with capital letters; unchecked restricts entry to
                    // the numeric input class.
                    txtTagId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                } else {
                    txtTagId.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });

        return v;
    }


    public void updateRegistrant(){

        try {
            new MyNetwork(getActivity());
            for (RegistrantsBean rb : registrantsBeanList){
                // Each registrant gets its own try, so a failed update or query is printed and
                // skipped while the sync record below is still written for it.
                try {
                    getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.Registrants.CONTENT_URI, String.valueOf(rb.getRegId())), rb.getContentValues(), null, null);


                    // Looks up a tags row that still holds the previous id. Only if one exists is
                    // it rewritten with the new tag id and this registrant's userId.
                    Cursor cursor = getActivity().getContentResolver().query(RegistrantsProvider.Tags.CONTENT_URI,
                            new String[]{"userId"},
                            "tagId LIKE ?",
                            new String[]{String.valueOf(getPrevTagId())},
                            null);
                    if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                        ContentValues values = new ContentValues();
                        values.put("tagId", rb.getTagId());
                        values.put("userId", rb.getUserId());
                        getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), values,  "tagId=?", new String[]{getPrevTagId()});
                        cursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                } catch (Exception e){e.printStackTrace();}

                // Records that one row of registeredParticipants changed (changed 1, added 0,
                // removed 0), keyed by the bean's SQLite id and the selected event id.
                DataSyncBean dataSyncBean = new DataSyncBean();
                dataSyncBean.setEventId(((Options) getActivity()).selectedEvent.getEventId());
                dataSyncBean.setChanged(1);
                dataSyncBean.setAdded(0);
                dataSyncBean.setRemoved(0);
                dataSyncBean.setTableName("registeredParticipants");
                dataSyncBean.setRowId(rb.getSqliteRegId());

                getActivity().getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, dataSyncBean.getContentValues());
                ((Options) getActivity()).displayMessage("Sync In Progress!");
                // A sync is requested once per registrant inside the loop, so a list of three
                // beans queues three requests.
                initiateSync();

            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Requests a forced, expedited sync of the registrants authority for the Options account. It
     * passes the event id plus the stored device id and user token, with an empty string given as
     * the default for missing preferences.
     */
    private void initiateSync() {
        Bundle params = new Bundle();
        params.putBoolean("force", true);
        params.putBoolean("expedited", true);
        params.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
        params.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
        params.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));
        ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", params);
    }
}
