/*
 * Holds one session's shared state and a set of dialogs that read and change it. The state covers
 * the reader connection details, the race mode, the selected event and race, the chosen check
 * numbers and the race sections. Every nested dialog reaches that state by casting getActivity()
 * to Options, and its buttons either dismiss, save values through Utility preferences, or call
 * back into Options methods. In the reader flow, a credentials dialog stores values, dismisses
 * itself and asks Options to show verifyAlien, whose hideDialog or showError then sets
 * alienStatus. The two check dialogs build a list from sections and record the tapped check in
 * selectedValue; they write the new check numbers back only when changeConfirmed is called on
 * them.
 */
package com.fenbetra.promoters;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.fenbetra.adapters.SelectCheckAdapter;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.RaceSectionsBean;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.objects.SelectCheckBean;
import com.fenbetra.utility.Utility;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Every nested dialog casts getActivity() to Options without a check, so they must only be shown
 * while an Options instance hosts them; any other host activity makes the first cast throw
 * ClassCastException.
 */
public class Options extends Activity implements  NavigationDrawerFragment.NavigationDrawerCallbacks  {

    public String alienName;
    public String alienAddress;
    public String alienPort;
    public String alienUsername;
    public String alienPassword;
    /**
     * Set to true only by verifyAlien.hideDialog(true) and to false only by verifyAlien.showError;
     * it stays null until one of them runs.
     */
    public Boolean alienStatus;
    /**
     * Private, but the nested static changeDeviceDialog reads it through the outer instance
     * because both sit in the same top-level class; it must be non-null when that dialog's
     * continue button is tapped.
     */
    private EventBus bus;

    /**
     * The check dialogs compare this against 5 and 8 with auto-unboxing, so it must be non-null
     * before either dialog is shown.
     */
    public Integer raceModeInt;
    /**
     * Mirrors whichever of checkInNum or checkOutNum a dialog confirmed last; enterRaceId resets
     * the three values to 1, 1 and 2.
     */
    public Integer checkNum;
    public Integer checkInNum;
    /**
     * For timekeeper races this holds one more than the check number shown and selected in
     * checkOutCheckDialog.
     */
    public Integer checkOutNum;
    /**
     * Both check dialogs iterate this list directly, so it must be non-null, though it may be
     * empty, which gives an empty list.
     */
    public ArrayList<RaceSectionsBean> sections;

    public EventsBean selectedEvent;
    /**
     * Static, so all Options instances share it; the dialogs reach it through an instance
     * expression, which still resolves to this single static field.
     */
    public static RacesBean selectedRace;
    
    /**
     * Confirms a device switch: continue posts a MessageToDeviceServiceEvent with code 9 on bus,
     * calls endTagStream, opens ScoringDevice and finishes Options; cancel only dismisses.
     */
    public static class changeDeviceDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title feature has to be requested on the window before content is set, which is
            // why every dialog here does it in onCreateDialog rather than in onCreateView.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.race_select_dialog, container);
            TextView txtCurrentData = (TextView) view.findViewById(R.id.txtCurrentData);
            txtCurrentData.setText("This will disconnect you from the currently connected device.");
            Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            Button btnContinue = (Button) view.findViewById(R.id.btnContinue);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).bus.post(new MessageToDeviceServiceEvent(9));

                    ((Options) getActivity()).endTagStream();

                    // The bus post and endTagStream run first, while getActivity() is still the
                    // live Options; only then is ScoringDevice started.
                    Intent deviceIntent = new Intent(getActivity(), ScoringDevice.class);
                    startActivity(deviceIntent);

                    dismiss();

                    // Finishing Options removes it from the back stack, so pressing Back from
                    // ScoringDevice does not return here.
                    getActivity().finish();
                }
            });

            return view;
        }
    }

    /**
     * Confirms leaving the current event and race; continue resets the check numbers, clears the
     * selectFlag preference and opens Login in place of Options.
     */
    public static class enterRaceId extends DialogFragment {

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
            View view = inflater.inflate(R.layout.race_select_dialog, container);
            TextView txtCurrentData = (TextView) view.findViewById(R.id.txtCurrentData);
            // The message dereferences both selectedEvent and selectedRace, so both must be set
            // before this dialog is shown, or creating the view throws NullPointerException.
            txtCurrentData.setText("The current event is " + ((Options) getActivity()).selectedEvent.getEventName() + " and the current race is " + ((Options) getActivity()).selectedRace.getRaceName() + ".");
            final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            Button btnContinue = (Button) view.findViewById(R.id.btnContinue);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).checkNum = 1;
                    ((Options) getActivity()).checkInNum = 1;
                    ((Options) getActivity()).checkOutNum = 2;

                    // selectFlag is written as false before Login starts, so Login sees the
                    // cleared value when it reads the preference.
                    Utility.setBooleanPreference(getActivity(), "selectFlag", false);

                    Intent intent = new Intent(getActivity(), Login.class);
                    startActivity(intent);

                    dismiss();
                    getActivity().finish();
                }
            });

            return view;
        }

    }

    /**
     * Continue finishes only the host activity and leaves other activities on the stack alone;
     * cancel just dismisses.
     */
    public static class closeApp extends DialogFragment {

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
            View view = inflater.inflate(R.layout.close_app_dialog, container);
            final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            Button btnContinue = (Button) view.findViewById(R.id.btnContinue);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getActivity().finish();
                }
            });
            return view;
        }

    }

    /**
     * Shows a progress bar with "Checking..." and starts verification from onCreateView; the
     * result arrives when hideDialog or showError is called on this instance.
     */
    public static class verifyAlien extends DialogFragment {

        /**
         * Kept as a field so methods other than onCreateView can reach the message text view.
         */
        private TextView txtMsg;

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
            View view = inflater.inflate(R.layout.alien_verification, container);
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);

            txtMsg = (TextView) view.findViewById(R.id.txtMsg);
            final Button btnClose = (Button) view.findViewById(R.id.btnClose);
            txtMsg.setText("Checking...");
            btnClose.setVisibility(View.GONE);

            ((Options) getActivity()).verifyAlienCall();

            // verifyAlienCall is invoked from onCreateView, so it runs again each time the view is
            // recreated, for example after a configuration change.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return view;
        }

        /**
         * Dismisses first; when verified is true it then calls goToCheckOut, sets alienStatus to
         * true and calls startTagStream, in that order. When verified is false, alienStatus is
         * left as it was, and a null argument throws on unboxing.
         */
        public void hideDialog(Boolean verified) {
            dismiss();

            if (verified) {
                ((Options) getActivity()).goToCheckOut();
                ((Options) getActivity()).alienStatus = true;
                ((Options) getActivity()).startTagStream();
            }
        }

        /**
         * Marks the reader as not verified and closes the dialog; the getActivity() cast needs the
         * fragment to still be attached when this is called.
         */
        public void showError(String err) {
            ((Options) getActivity()).alienStatus = false;
            dismiss();
        }
    }

    /**
     * Lets the user enter address, port, username and password by hand; the trimmed values go both
     * into Options fields and into preferences before verification starts.
     */
    public static class alienManualConnection extends DialogFragment {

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

            View view = inflater.inflate(R.layout.alien_manual, container);

            final EditText username = (EditText) view.findViewById(R.id.username);
            final EditText password = (EditText) view.findViewById(R.id.password);
            final EditText address = (EditText) view.findViewById(R.id.address);
            final EditText port = (EditText) view.findViewById(R.id.port);
            Button btnIn = (Button) view.findViewById(R.id.btnValidate);

            // Only the address is prefilled from the saved preference, defaulting to empty; port,
            // username and password always start blank.
            address.setText(Utility.getStringPreference(getActivity(), "alienAddress", ""));

            btnIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).alienPassword = password.getText().toString().trim();
                    ((Options) getActivity()).alienUsername = username.getText().toString().trim();
                    ((Options) getActivity()).alienAddress = address.getText().toString().trim();
                    ((Options) getActivity()).alienPort = port.getText().toString().trim();

                    // The stored name is always the fixed text "Alien Reader" here, whatever the
                    // user typed.
                    Utility.setStringPreference(getActivity(), "alienName", "Alien Reader");
                    Utility.setStringPreference(getActivity(), "alienAddress", address.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienPort", port.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienUsername", username.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienPassword", password.getText().toString().trim());

                    // dismiss runs before showAlienVerifyDialog, so the verify dialog replaces
                    // this one. An exception from either call is caught and reported through
                    // displayMessage, and the typed values stay saved.
                    try {
                        dismiss();
                        ((Options) getActivity()).showAlienVerifyDialog();
                    } catch (Exception e) {
                        ((Options) getActivity()).displayMessage("Could not connect to the selected Alien. Maybe try new credentials?");

                        e.printStackTrace();
                    }

                }
            });

            return view;
        }

    }

    /**
     * Edits only the username and password; the name, port and address are copied from the Options
     * fields into preferences, so those fields must already hold the reader's values.
     */
    public static class alienPassword extends DialogFragment {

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

            View view = inflater.inflate(R.layout.alien_password, container);

            final EditText username = (EditText) view.findViewById(R.id.username);
            final EditText password = (EditText) view.findViewById(R.id.password);
            Button btnIn = (Button) view.findViewById(R.id.btnOut);

            // When nothing is saved, the fields fall back to the defaults "alien" and "password".
            username.setText(Utility.getStringPreference(getActivity(), "alienUsername", "alien"));
            password.setText(Utility.getStringPreference(getActivity(), "alienPassword", "password"));

            btnIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Options) getActivity()).alienPassword = password.getText().toString().trim();
                    ((Options) getActivity()).alienUsername = username.getText().toString().trim();

                    // Saving alienName, alienPort and alienAddress from Options fields means a
                    // null field is passed straight to setStringPreference.
                    Utility.setStringPreference(getActivity(), "alienName", ((Options) getActivity()).alienName);
                    Utility.setStringPreference(getActivity(), "alienPort", ((Options) getActivity()).alienPort);
                    Utility.setStringPreference(getActivity(), "alienAddress", ((Options) getActivity()).alienAddress);

                    Utility.setStringPreference(getActivity(), "alienUsername", username.getText().toString().trim());
                    Utility.setStringPreference(getActivity(), "alienPassword", password.getText().toString().trim());

                    try {
                        dismiss();
                        ((Options) getActivity()).showAlienVerifyDialog();
                    } catch (Exception e) {
                        ((Options) getActivity()).displayMessage("Could not connect to the selected Alien. Maybe try new credentials?");

                        e.printStackTrace();
                    }

                }
            });

            return view;
        }

    }

    /**
     * Lists the from-check of every non-transit section and marks the one equal to checkInNum;
     * tapping a different entry asks Options to confirm, and only changeConfirmed applies the
     * change.
     */
    public static class checkInCheckDialog extends DialogFragment {

        private ListView lv;
        private SelectCheckAdapter st;
        private ArrayList<SelectCheckBean> checks;
        private ArrayList<RaceSectionsBean> sections;
        /**
         * Null until the user taps a check other than the current one; changeConfirmed copies it
         * unchanged into checkInNum.
         */
        private Integer selectedValue;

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

            View view = inflater.inflate(R.layout.select_check_dialog_2, container);

            lv = (ListView) view.findViewById(R.id.lstSelectCheck);

            checks = new ArrayList<SelectCheckBean>();

            String typeText = "Section";

            // Mode 8 labels unnamed sections "Test" unless the race has sprint or timekeeper equal
            // to 1; every other mode uses "Section". Only mode 5 uses the "section" title.
            if (((Options) getActivity()).raceModeInt != 8) {

                if (((Options) getActivity()).raceModeInt == 5) {

                    getDialog().setTitle("Select your section");

                } else {

                    getDialog().setTitle("Select your check");

                }

            } else {

                typeText = "Test";

                if (((Options) getActivity()).selectedRace.getSprint() == 1 || ((Options) getActivity()).selectedRace.getTimekeeper() == 1) {
                    typeText = "Section";
                }

                getDialog().setTitle("Select your check");

            }

            st = new SelectCheckAdapter(getActivity().getBaseContext(), checks);

            sections = ((Options) getActivity()).sections;

            // Counts only non-transit sections, so fallback labels stay consecutive: unnamed A,
            // transit T, unnamed B give "Section 1" and "Section 2".
            int counter = 1;
            for (RaceSectionsBean stn : sections) {

                if (stn.getIsTransit() != 1) {

                    SelectCheckBean check = new SelectCheckBean();

                    check.setCheckNumber("Check " + stn.getFromCheck());

                    // checkInNum is unboxed here, so it must be non-null; when no section's
                    // from-check matches it, no entry is marked.
                    if (stn.getFromCheck() == ((Options) getActivity()).checkInNum.intValue()) {
                        check.setSelected(true);
                    } else {
                        check.setSelected(false);
                    }

                    // A literal "null" string is treated the same as a missing or empty name and
                    // gets the numbered fallback label.
                    if (stn.getSectionName() == null || stn.getSectionName().equals("") || stn.getSectionName().equals("null")) {
                        check.setSection(typeText + " " + counter);
                    }else{
                        check.setSection(stn.getSectionName());
                    }

                    check.setCheckNum(stn.getFromCheck());

                    counter = counter + 1;

                    checks.add(check);
                }
            }

            // The adapter is attached only after the loop has filled checks, so the list shows
            // every entry when it is first drawn.
            lv.setAdapter(st);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

                    SelectCheckBean check = st.getAtPosition(position);

                    // Re-tapping the current check only shows a message. For a different check,
                    // the confirmation dialog is requested before selectedValue is set; this works
                    // because the value is read only later, in changeConfirmed.
                    if (check.getCheckNum() != ((Options) getActivity()).checkInNum.intValue()) {
                        ((Options) getActivity()).showChangeCheckDialog("checkin");
                        selectedValue = check.getCheckNum();
                    } else {
                        ((Options) getActivity()).displayMessage("You have already selected this.");
                    }
                }
            });

            return view;

        }

        public void closeDialog() {
            dismiss();
        }

        /**
         * Called from outside once the user confirms. It sets checkInNum and then checkNum to
         * selectedValue and passes the same value to changeCheckInCheck before closing.
         */
        public void changeConfirmed() {

            ((Options) getActivity()).checkInNum = selectedValue;
            ((Options) getActivity()).checkNum = ((Options) getActivity()).checkInNum;

            ((Options) getActivity()).changeCheckInCheck(selectedValue);

            dismiss();
        }

    }

    /**
     * Lists the to-check of every non-transit section and marks the current check-out check;
     * timekeeper races shift the listed numbers and convert them back in changeConfirmed.
     */
    public static class checkOutCheckDialog extends DialogFragment {

        private ListView lv;
        private SelectCheckAdapter st;
        private ArrayList<SelectCheckBean> checks;
        private ArrayList<RaceSectionsBean> sections;
        private Integer selectedValue;
        /**
         * Read once from selectedRace when the view is built, and later used by the item click
         * handler.
         */
        private int timekeeper = 0;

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

            View view = inflater.inflate(R.layout.select_check_dialog_2, container);

            lv = (ListView) view.findViewById(R.id.lstSelectCheck);

            checks = new ArrayList<SelectCheckBean>();

            String sectionName = "Section";

            // Mode 5 and every mode other than 8 label unnamed sections "Section". Mode 8 uses
            // "Test" unless the race has sprint or timekeeper equal to 1.
            if (((Options) getActivity()).raceModeInt == 5) {

                sectionName = "Section";
                getDialog().setTitle("Select your section");

            } else if (((Options) getActivity()).raceModeInt == 8) {

                sectionName = "Test";
                getDialog().setTitle("Select your check");
                if(((Options) getActivity()).selectedRace.getSprint() == 1 || ((Options) getActivity()).selectedRace.getTimekeeper() == 1){
                    sectionName = "Section";
                }

            } else {

                sectionName = "Section";
                getDialog().setTitle("Select your check");

            }

            timekeeper = ((Options) getActivity()).selectedRace.getTimekeeper();

            st = new SelectCheckAdapter(getActivity().getBaseContext(), checks);

            sections = ((Options) getActivity()).sections;

            int counter = 1;
            for (RaceSectionsBean stn : sections) {

                if (stn.getIsTransit() != 1) {

                    SelectCheckBean check = new SelectCheckBean();

                    if (stn.getSectionName() == null || stn.getSectionName().equals("") || stn.getSectionName().equals("null")) {
                        check.setSection(sectionName + " " + counter);
                    }else{
                        check.setSection(stn.getSectionName());
                    }

                    // Timekeeper races list the check one below the stored check-out number
                    if(timekeeper == 1){

                        // The offset grows with counter: the first non-transit section with
                        // toCheck 3 lists check 2, and the second with toCheck 6 lists check 4.
                        // That second entry is marked selected when checkOutNum is 5.
                        int checkNum = stn.getToCheck()-counter;

                        check.setCheckNum(checkNum);
                        check.setCheckNumber("Check " + checkNum);

                        // checkOutNum is unboxed by the subtraction, so it must be non-null when
                        // this dialog opens.
                        if(checkNum == ((Options) getActivity()).checkOutNum - 1){
                            check.setSelected(true);
                        } else {
                            check.setSelected(false);
                        }


                    } else {

                        check.setCheckNum(stn.getToCheck());
                        check.setCheckNumber("Check " + stn.getToCheck());

                        if (stn.getToCheck() == ((Options) getActivity()).checkOutNum.intValue()) {
                            check.setSelected(true);
                        } else {
                            check.setSelected(false);
                        }
                    }

                    counter = counter + 1;

                    checks.add(check);
                }
            }

            lv.setAdapter(st);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {

                    SelectCheckBean check = st.getAtPosition(position);

                    // For timekeeper races the stored number is lowered by one to match the listed
                    // numbers: checkOutNum 5 compares against listed check 4.
                    int userCheck = ((Options) getActivity()).checkOutNum;

                    if(timekeeper == 1){
                        userCheck = userCheck - 1;
                    }

                    // selectedValue is set before the confirmation is requested and holds the
                    // listed number, not the stored one.
                    if (check.getCheckNum() != userCheck) {
                        selectedValue = check.getCheckNum();
                        ((Options) getActivity()).showChangeCheckDialog("checkout");
                    } else {
                        ((Options) getActivity()).displayMessage("You have already selected this.");
                    }

                }
            });

            return view;

        }

        public void closeDialog() {
            dismiss();
        }

        /**
         * Converts the listed number back to stored form: in a timekeeper race, tapping listed
         * check 4 stores 5 in checkNum and checkOutNum, while changeCheckOutCheck still receives
         * 4. Other races store the value unchanged.
         */
        public void changeConfirmed() {

            // Re-reads the timekeeper flag from selectedRace rather than the cached field; the two
            // agree as long as selectedRace has not changed since the view was built.
            if(((Options) getActivity()).selectedRace.getTimekeeper() == 1){
                ((Options) getActivity()).checkNum = selectedValue+1;
                ((Options) getActivity()).checkOutNum = selectedValue+1;
            }else{
                ((Options) getActivity()).checkNum = selectedValue;
                ((Options) getActivity()).checkOutNum = selectedValue;
            }

            ((Options) getActivity()).changeCheckOutCheck(selectedValue);

            dismiss();
        }

    }

}
