/*
 * Edits one event registration, either as a new-registrant form or as an existing registrant
 * loaded by its registration id. Loaders run as a chain: classes (id 1) load first and start
 * brands (id 2), and brands start the registrant row (id 0). Both spinners are therefore filled
 * before their selection is matched by name. The save and write-tag buttons call checkInput, which
 * copies the form into the static rb and ub beans. saveRegistration then writes the local provider
 * and either posts to the server through addRegistrant or queues a sync row. GetRegistrantByTagId
 * checks who a scanned tag already belongs to.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.database.EventsProvider;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.dialogs.ConnectDevice;
import com.fenbetra.dialogs.OpenPositions;
import com.fenbetra.objects.DataSyncBean;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.OpenPositionsBean;
import com.fenbetra.objects.RegistrantsBean;
import com.fenbetra.objects.SimpleMessageEvent;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.UserBean;
import com.fenbetra.utility.Utility;
import com.fenbetra.utility.loadOpenPositions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Add registrant page
 */
public class registrant extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Static, so the registrant bean outlives each fragment instance and is the same object the
     * write-tag button hands to the host as tagWrittenRegistrant. checkInput replaces it for a new
     * registrant, and loader 0 replaces it when an existing row arrives.
     */
    private static RegistrantsBean rb = new RegistrantsBean();
    /**
     * Static user bean that checkInput rebuilds only when no existing user was picked. Its JSON
     * goes out as the user parameter, and it is inserted locally offline, only while isNewUser is
     * true.
     */
    private static UserBean ub = new UserBean();

    /**
     * Registration id taken from the arguments in onAttach, -1 for a new registrant. It picks the
     * entity row loader 0 queries and becomes rb's regId when an existing registration is edited.
     */
    private int rbItem;
    /**
     * Set from the arguments in onAttach and cleared once a save succeeds or is stored offline. It
     * chooses the add path over the update path in saveRegistration and decides whether the
     * user-account fields can be edited.
     */
    private boolean isNew;
    /**
     * Set in onCreateView for an existing registrant so that the brand callback starts loader 0
     * exactly once, after which it is cleared.
     */
    private boolean isLoadReg;
    /**
     * Once set, after a server reply fails to parse, saveRegistration takes the offline path even
     * while the network is connected, so the retry stores the data locally instead of posting
     * again.
     */
    private boolean isSyncSave;
    /**
     * Set by checkInput: true when the form built a fresh user bean. The request then includes the
     * user JSON, the offline path inserts the user row, and the new user gets the registration's
     * brand and class.
     */
    private boolean isNewUser;
    /**
     * Default event bus, registered in onResume and unregistered in onPause, so position messages
     * arrive only while the fragment is resumed.
     */
    private EventBus bus = EventBus.getDefault();
    /**
     * Connect-device dialog created by showDialog. It is kept so a later call can update the same
     * dialog in place and message 6 can dismiss it.
     */
    ConnectDevice dia;

    /**
     * Number given to updateRegistrantNumber, read by the updateNumber runnable when it runs on
     * the handler.
     */
    private String registrantNumber;

    private TextView txtvUserAccountTitle;
    private TextView txtvRegTitle;
    private TextView txtvTagId;
    private TextView txtvCommentsTitle;
    private TextView txtvMembershipTitle;
    private RelativeLayout rlvlBottomMessage;
    private EditText txtUserName;
    private EditText txtUserEmail;
    private EditText txtUserBirthday;
    private EditText txtUserPhone;
    private EditText txtRegContact;
    private EditText txtRegContactPhone;
    private EditText txtRegSponsors;
    private EditText txtRegPreferredRow;
    private EditText txtRegLocalSeries;
    private EditText txtRegSeriesNumbers;
    private EditText txtRegMembershipNumber;
    private EditText txtRegComments;
    private EditText txtRegNumber;
    private EditText txtRegTransponder;
    private EditText txtRegMembershipExpiry;
    private CheckBox chkPermanent;
    private CheckBox chkForceNumberChange;
    /**
     * Both adapters are built with no cursor; the class and brand loaders swap their rows in, and
     * onLoaderReset swaps them back out.
     */
    private SimpleCursorAdapter cursorClassAdapter;
    private SimpleCursorAdapter cursorBrandAdapter;
    private Spinner spinerRegClass;
    private Spinner spinnerRegBrand;
    private TextView txtvStatus;
    private Button btnOpenPositions;

    /**
     * Id of the account picked on the find-user screen. While it stays -1, checkInput builds a new
     * user from the typed name, phone, birthday and email.
     */
    private int userId = -1;
    /**
     * User id that the tag lookup compares the tag's owner against. It comes from the picked user
     * or the loaded registrant, and a match shows the tag without a warning.
     */
    private int curUserId = -1;
    /**
     * Stored selectedDevice preference, default 2. Value 5 makes the transponder field the tag
     * source and a required field. Value 1 shows the write-tag button for existing registrants and
     * skips the tag check on save.
     */
    private int scoringDevice = -1;
    /**
     * Background tasks post the status runnables through this handler, so the views are changed on
     * the thread the handler belongs to rather than the worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Class name of the loaded registrant, compared case-insensitively with each class spinner row
     * to find the one to select.
     */
    private String classToSelect = "";
    /**
     * Text that the showStatus runnable puts in the bottom bar; it is always set just before a
     * post.
     */
    private String statusMsg = "";
    /**
     * Public and static, so every instance shares it. onAttach loads it from the arguments,
     * checkInput copies dispTagId into it, and the registrants button passes it to the host.
     */
    public static String mTagId = "";
    /**
     * Caller marker from the arguments. When it equals verifyTags, ignoring case, a finished save
     * returns to the verify-tags screen instead of the registration list.
     */
    private String mCheckVerify = "";
    /**
     * Tag id that passed the server lookup. It stays null until GetRegistrantByTagId gets a reply
     * without an error, and checkInput copies it into mTagId and then into the bean.
     */
    private String dispTagId;
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static registrant newInstance(String sectionNumber, RegistrantsBean selectedItem, String isVerify, String tagId) {
        // Builds the bundle that onAttach reads back. regId and new come from the selected item,
        // or -1 and true when no item is given.
        registrant fragment = new registrant();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        if(selectedItem != null){
            args.putInt("regId", selectedItem.getRegId());
            args.putBoolean("new", false);
        }else{
            args.putBoolean("new", true);
            args.putInt("regId", -1);
        }

        // isVerify and tagId are stored only for a non-empty isVerify, so onAttach reads null for
        // both otherwise. A null isVerify would throw on this call, so callers pass an empty
        // string instead.
        if(!isVerify.equalsIgnoreCase("")){
            args.putString("isVerify", isVerify);
            args.putString("tagId", tagId);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * All flags start false; onAttach sets isNew from the arguments before onCreateView reads it.
     */
    public registrant() {
        isNew = false;
        isLoadReg = false;
        isSyncSave = false;
        isNewUser = false;
    }

    /**
     * Helper function: call for sync data
     */
    private void initiateSync(){
        //force a sync
        ContentResolver.setSyncAutomatically(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", true);

        // Pass the settings flags by inserting them in a bundle
        Bundle settingsBundle = new Bundle();
        // Manual and expedited extras ask the sync framework to run this request now rather than
        // waiting for its schedule.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // Event id, device id and user token travel in the same extras bundle so the sync request
        // carries them along with the account and authority.
        settingsBundle.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
        settingsBundle.putString("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
        settingsBundle.putString("userToken", Utility.getStringPreference(getActivity(), "user_token", ""));
        /*
         * Request the sync for the account, authority, and
         * manual sync settings
         */
        ContentResolver.requestSync(((Options) getActivity()).mAccount,
                "com.fenbetra.provider.registrants", settingsBundle);
    }

    /**
     * checking user input
     */
    private boolean checkInput(int mode){
        // Validates the form and, whatever the result, copies every field into rb, and into ub for
        // a new user, so callers can use the beans right after a true return. Errors are set on
        // the offending fields, and one message names the missing part.
        int fieldsCheck = 0;
        Boolean result = true;
        String rtnMessage = "";
        String regUserName = txtUserName.getText().toString();
        String regNumber = txtRegNumber.getText().toString();
        String regTransponder = txtRegTransponder.getText().toString();

        // Check input data
        if (txtUserName.getText().toString().isEmpty()) {
            // The name error is set again further down for a new user without a picked account;
            // that second check is the one that fills rtnMessage.
            txtUserName.setError("Name is required");
            result = false;
        }
        if (regNumber.isEmpty()) {
            txtRegNumber.setError("Number is required");
            result = false;
            rtnMessage = "number";
        }
        // Only device 5 requires a transponder, because on that device the tag id comes from the
        // transponder field instead of a scan.
        if (scoringDevice == 5)
            if (regTransponder.isEmpty()) {
                txtRegTransponder.setError("Transponder is required");
                result = false;
                rtnMessage = "Transponder";
            }
        // The connection is used here only for its public key, which is stored as the bean's
        // updated value.
        LLConnection connection = new LLConnection(getActivity());
        // A new registrant always starts from a fresh bean, so values from an earlier edit cannot
        // carry over into the add.
        if (this.isNew) {
            rb = new RegistrantsBean();
            // dispTagId is still null when no tag lookup has succeeded, so for devices other than
            // 5 the bean's tag then becomes null.
            mTagId = dispTagId;
            if (scoringDevice == 5)
                rb.setTagId(regTransponder);
            else
                rb.setTagId(mTagId);

            // No picked account: both registrant and user start with id -1, and the user is built
            // from the typed fields.
            if (this.userId == -1) {
                rb.setUserId(-1);
                rb.setRegId(-1);
                rb.setNumber(regNumber);

                ub = new UserBean();
                ub.setUserId(-1);
                if (regUserName.isEmpty()) {
                    txtUserName.setError("Name is required");
                    result = false;
                    rtnMessage = "user's name";
                } else {
                    // The first word becomes the first name and the rest are joined into the last
                    // name with single spaces. For example, "Ann Lee Ray" gives "Ann" and "Lee Ray".
                    String[] splited = regUserName.split(" ");
                    boolean first = true;
                    ub.setLastName("");
                    try {
                        for (String spliter : splited) {
                            if (first) {
                                ub.setFirstName(spliter);
                                first = false;
                            } else {
                                if (spliter != null)
                                    ub.setLastName((ub.getLastName() + " " + spliter).trim());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A name with a leading space splits into an empty first word, so the whole
                    // typed name is used as the first name. A single word leaves the last name
                    // empty, and it becomes Unknown.
                    if (ub.getFirstName().isEmpty())
                        ub.setFirstName(regUserName);
                    if (ub.getLastName().isEmpty())
                        ub.setLastName("Unknown");
                }

                // Only phone, birthday and email come from the form. The address fields get empty
                // values and the country is fixed; brand and class are filled below after the
                // spinners are read.
                ub.setPhone(txtUserPhone.getText().toString());
                ub.setAddress("");
                ub.setBirthday(txtUserBirthday.getText().toString());
                ub.setCity("");
                ub.setContactName("");
                ub.setContactPhone("");
                ub.setCountry("United States");
                ub.setLocalSeries("");
                ub.setLocalSeriesNumber("");
                ub.setZip("");
                ub.setState("");
                ub.setSponsors("");
                ub.setRaceClass("");
                ub.setMembershipNumber("");
                ub.setMembershipLife(0);
                ub.setMembershipNumber("");
                ub.setBrand("");
                String emailStr = txtUserEmail.getText().toString();
                ub.setEmailAddress(emailStr);
                this.isNewUser = true;

            } else {
                // A user picked after a refused save is not new, whatever that check set.
                this.isNewUser = false;
                // An existing user keeps its own id, while regId -1 marks the registration as not
                // stored yet.
                rb.setUserId(this.userId);
                rb.setRegId(-1);
                rb.setNumber(regNumber);
            }
        } else {
            // An edit keeps the loaded registration id, so saveRegistration updates that row
            // instead of adding one.
            rb.setRegId(this.rbItem);
            fieldsCheck = 1;
            mTagId = dispTagId;
            // Without a checked tag (dispTagId is set only after get-user-by-tagid), a registrant
            // that has a tag keeps the one it was loaded with.
            if (scoringDevice == 5)
                rb.setTagId(txtRegTransponder.getText().toString());
            else if (mTagId != null || TextUtils.isEmpty(rb.getTagId()))
                rb.setTagId(mTagId);

            if (fieldsCheck == 1) {
                rb.setNumber(regNumber);
            } else {
                rb.setNumber(regNumber);
            }
        }
        // The checkbox is stored as 1 or 0 on the bean.
        if (this.chkForceNumberChange.isChecked())
            rb.setForceNumberChange(1);
        else
            rb.setForceNumberChange(0);
        // Each registration field is copied exactly as typed, empty strings included.
        String tempField = txtRegContact.getText().toString();
        rb.setEmergencyPOC(tempField);
        tempField = txtRegContactPhone.getText().toString();
        rb.setPocPhone(tempField);
        tempField = txtRegSponsors.getText().toString();
        rb.setSponsors(tempField);
        tempField = txtRegPreferredRow.getText().toString();
        rb.setPreferredRow(tempField);
        tempField = txtRegLocalSeries.getText().toString();
        rb.setClubName(tempField);
        tempField = txtRegSeriesNumbers.getText().toString();
        rb.setSeriesNumber(tempField);
        tempField = txtRegPreferredRow.getText().toString();
        rb.setPreferredRow(tempField);
        tempField = txtRegComments.getText().toString();
        rb.setComments(tempField);
        rb.setEventId(((Options) getActivity()).selectedEvent.getEventId());
        tempField = txtRegMembershipNumber.getText().toString();
        rb.setAmaNumber(tempField);
        // The bean's updated value is the connection's public key, the same value requests send as
        // postTime.
        rb.setUpdated(connection.getPublicKey());
        tempField = txtRegMembershipExpiry.getText().toString();
        // An empty expiry or a permanent membership is stored as 0000-00-00, which onLoadFinished
        // treats as permanent when the row is read back.
        if (!tempField.isEmpty() && !chkPermanent.isChecked())
            rb.setAmaExpiration(tempField);
        else
            rb.setAmaExpiration("0000-00-00");

        // The selected item is the adapter's cursor positioned on the chosen row, so classId and
        // name are read from it. The class fields change only when that id differs from the
        // bean's.
        Cursor curspinner = (Cursor) spinerRegClass.getSelectedItem();
        if (curspinner != null) {
            int userClassId = curspinner.getInt(curspinner.getColumnIndex("classId"));
            if (rb.getClassId() != userClassId) {
                rb.setClassId(userClassId);
                rb.setClassName(curspinner.getString(curspinner.getColumnIndex("name")));
            }
        } else {// if empty, clear the class
            // No selection, as when the class list has no rows, clears the class and sets its id
            // to -1.
            rb.setClassName("");
            rb.setClassId(-1);
        }
        // Brand is matched by name only, and no selection stores an empty brand.
        Cursor curspinnerBrand = (Cursor) spinnerRegBrand.getSelectedItem();
        if (curspinnerBrand != null) {
            String brandName = curspinnerBrand.getString(curspinnerBrand.getColumnIndex("name"));
            rb.setBrand(brandName);
        } else
            rb.setBrand("");

        // A new user gets the same brand and class as the registration being saved.
        if (isNewUser) {
            ub.setBrand(rb.getBrand());
            ub.setRaceClass(rb.getClassName());
        }

        // On failure, rtnMessage names only the last check that set it.
        if(result == true){
            return result;
        }else{

            ((Options) getActivity()).displayMessage("You are missing required information. Check your " + rtnMessage + ".");
            return result;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the views, gives both spinners empty cursor adapters that the loaders fill later,
        // and attaches the input masks so typed text is formatted from the first keystroke.
        View rootView = inflater.inflate(
                R.layout.registrant_fragment, container, false);
        this.txtvUserAccountTitle = (TextView) rootView.findViewById(R.id.txtUserAccountTitle);
        this.txtvRegTitle = (TextView) rootView.findViewById(R.id.txtRegTitle);
        this.txtvTagId = (TextView)rootView.findViewById(R.id.text_tag_id);
        this.txtvCommentsTitle = (TextView) rootView.findViewById(R.id.txtCommentsTitle);
        this.txtvMembershipTitle = (TextView) rootView.findViewById(R.id.txtMembershipTitle);
        this.rlvlBottomMessage = (RelativeLayout) rootView.findViewById(R.id.rlBottomMessage);
        this.btnOpenPositions = (Button)rootView.findViewById(R.id.btnOpenPositions);
        this.rlvlBottomMessage.setVisibility(View.INVISIBLE);

        this.txtvStatus = (TextView) rootView.findViewById(R.id.txtStatus);

        // The thin font from assets is applied to the section titles and the tag line.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        this.txtvUserAccountTitle.setTypeface(tf);
        this.txtvRegTitle.setTypeface(tf);
        this.txtvMembershipTitle.setTypeface(tf);
        this.txtvCommentsTitle.setTypeface(tf);
        this.txtvTagId.setTypeface(tf);
        txtUserName = (EditText) rootView.findViewById(R.id.userName);
        txtUserEmail = (EditText) rootView.findViewById(R.id.userEmail);
        txtUserBirthday = (EditText) rootView.findViewById(R.id.userBirthday);
        txtUserBirthday.addTextChangedListener(fullDateMask);
        txtUserPhone = (EditText) rootView.findViewById(R.id.userPhone);
        txtUserPhone.addTextChangedListener(phoneMask);

        txtRegContact = (EditText) rootView.findViewById(R.id.regContactName);
        txtRegContactPhone = (EditText) rootView.findViewById(R.id.regContactPhone);
        // The contact phone gets its own watcher instance because each mask keeps its own current
        // text; one shared watcher would mix the two fields.
        txtRegContactPhone.addTextChangedListener(phoneMask2);
        txtRegSponsors = (EditText) rootView.findViewById(R.id.regSponsors);
        txtRegPreferredRow = (EditText) rootView.findViewById(R.id.regPreferredRow);
        txtRegLocalSeries = (EditText) rootView.findViewById(R.id.regLocalSeries);
        txtRegSeriesNumbers = (EditText) rootView.findViewById(R.id.regSeriesNumbers);
        spinnerRegBrand = (Spinner) rootView.findViewById(R.id.regBrand);
        txtRegMembershipExpiry = (EditText) rootView.findViewById(R.id.regMembershipExpiry);
        txtRegMembershipExpiry.addTextChangedListener(membershipMask);
        txtRegMembershipNumber = (EditText) rootView.findViewById(R.id.regMembershipNumber);
        txtRegComments = (EditText) rootView.findViewById(R.id.txtComments);
        txtRegNumber = (EditText) rootView.findViewById(R.id.regNumber);
        txtRegTransponder = (EditText) rootView.findViewById(R.id.txtTransponder);
        spinerRegClass = (Spinner) rootView.findViewById(R.id.regClasses);
        // Only text1 is a target, so only the class name is shown; classId is read straight from
        // the cursor in checkInput.
        String[] columns = new String[] { "name", "classId" };
        int[] to = new int[] { android.R.id.text1 };
        // The cursor starts as null; loader 1 swaps in the class rows when they arrive.
        this.cursorClassAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, columns, to, 0);

        this.cursorClassAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        columns = new String[] { "name" };
        to = new int[] { android.R.id.text1 };
        this.cursorBrandAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, columns, to, 0);
        this.cursorBrandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.spinnerRegBrand.setAdapter(this.cursorBrandAdapter);
        this.spinerRegClass.setAdapter(this.cursorClassAdapter);


        this.chkPermanent = (CheckBox) rootView.findViewById(R.id.chkPermanent);
        this.chkForceNumberChange = (CheckBox) rootView.findViewById(R.id.chkForceChange);

        // The find-user button passes the caller marker on to the host's find-user switch.
        final Button btnFindLLUser = (Button) rootView.findViewById(R.id.btnFindLLUser);
        btnFindLLUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 ((Options) getActivity()).switchToFindUserScreen(mCheckVerify);
            }
        });

        // Goes to the registration screen with the current static tag id.
        final Button btnRegistrants = (Button) rootView.findViewById(R.id.btnRegistrants);
        btnRegistrants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes to the Registrants Fragment
                ((Options) getActivity()).switchToRegistrationFromVerifyScreen(mTagId);

            }
        });

        // Saving runs only after checkInput succeeds, which also refreshes rb from the form.
        Button saveReg = (Button) rootView.findViewById(R.id.btnSave);
        saveReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save the registration
                if(checkInput(0))
                    saveRegistration();
            }
        });

        // The checked bean, the write flag, the current user id and the number are given to the
        // host before it switches to the write-tag screen.
        Button btnWriteTag = (Button) rootView.findViewById(R.id.btnWriteTag);
        btnWriteTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changes to the Write Tag Fragment
                 if(checkInput(0))
                 {
                     ((Options)getActivity()).tagWrittenRegistrant = registrant.rb;
                     ((Options)getActivity()).regWrite = true;
                     ((Options)getActivity()).switchToWriteTagScreen(curUserId, rb.getNumber());
                 }
            }
        });

        //set the click event for Open Positions
        this.btnOpenPositions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog appears before the positions task starts.
                // onSimpleMessageEvent later dismisses it on message 3, or reuses it for the error
                // text on message 2.
                LLConnection connection = new LLConnection(getActivity());
                showDialog(false, "", -1, false, "", -1, true, "Loading positions.");
                loadOpenPositions openPositions = new loadOpenPositions(getActivity());
                openPositions.execute(connection.getPublicKey(), connection.getApiHash(),"1");
            }
        });

        // User-account fields are editable only for a new registrant; an existing registrant's
        // account details are shown read-only.
        setupNewRegistrant(isNew);
        if (isNew)
        {
            // The flag (set by either verify screen) is read once and then cleared, so only the
            // next new-registrant screen hides the find-user button.
            if (verifyTags.isVerifyUser || verifyTagsArete.isVerifyUser)
            {
                btnFindLLUser.setVisibility(View.INVISIBLE);
                verifyTags.isVerifyUser = false;
                verifyTagsArete.isVerifyUser = false;
            }
            else
                btnFindLLUser.setVisibility(View.VISIBLE);
        } else
        {
            // Loader 0 starts later from the brand callback. A new registrant, with rbItem -1,
            // never loads a row.
            if (rbItem != -1) {
                isLoadReg = true;
            }
            btnFindLLUser.setVisibility(View.INVISIBLE);
        }

        // The write-tag button appears only for device 1 and an existing registrant; every other
        // case hides it.
        scoringDevice = Utility.getIntPreference(getActivity(), "selectedDevice", 2);
        if (scoringDevice == 1)
        {
            if (!isNew) {
                btnWriteTag.setVisibility(View.VISIBLE);
            } else
                btnWriteTag.setVisibility(View.GONE);
        } else
            btnWriteTag.setVisibility(View.GONE);

        ((Options) getActivity()).startReading = false;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(getView() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        return rootView;
    }

    /**
     * Set up the interaction for new registrant
     */
    private void setupNewRegistrant(boolean enabled) {
        // Only the four user-account fields change state; registration fields stay editable in
        // both modes.
        this.txtUserName.setEnabled(enabled);
        this.txtUserEmail.setEnabled(enabled);
        this.txtUserPhone.setEnabled(enabled);
        this.txtUserBirthday.setEnabled(enabled);
    }

    /**
     * Show user
     */
    public void showSelectedUser() {
        // Runs after the class list loads, so the class spinner already has rows to match. The
        // brand loader has only just started at that point, so the brand spinner may still be
        // empty. The picked user is cleared at the end, so a later call only rechecks the tag.
        if (((Options) getActivity()).selectedFindUser != null) {
            setupNewRegistrant(false);
            UserBean user = ((Options) getActivity()).selectedFindUser;
            // Null or empty text values become empty strings, so setText and the lowercase
            // comparisons below never receive null.
            if (TextUtils.isEmpty(user.getContactName()))
                user.setContactName("");
            if (TextUtils.isEmpty(user.getContactPhone()))
                user.setContactPhone("");
            if (TextUtils.isEmpty(user.getLocalSeries()))
                user.setLocalSeries("");
            if (TextUtils.isEmpty(user.getLocalSeriesNumber()))
                user.setLocalSeriesNumber("");
            if (TextUtils.isEmpty(user.getBrand()))
                user.setBrand("");
            if (TextUtils.isEmpty(user.getMembershipNumber()))
                user.setMembershipNumber("");
            if (TextUtils.isEmpty(user.getMembershipExpiry()))
                user.setMembershipExpiry("");
            if (TextUtils.isEmpty(user.getSponsors()))
                user.setSponsors("");
            if (TextUtils.isEmpty(user.getEmailAddress()))
                user.setEmailAddress("");
            if (TextUtils.isEmpty(user.getPhone()))
                user.setPhone("");
            if (TextUtils.isEmpty(user.getMembershipRaceNb()))
                user.setMembershipRaceNb("");
            if (TextUtils.isEmpty(user.getMembershipRaceNb()))
                user.setMembershipRaceNb("");
            if (TextUtils.isEmpty(user.getRaceClass()))
                user.setRaceClass("");
            // Setting userId makes checkInput link the registration to this account instead of
            // building a new user.
            this.userId = user.getUserId();
            curUserId = this.userId;
            // curUserId is set before the lookup starts because its reply compares the tag's owner
            // against it.
            if(!TextUtils.isEmpty(mTagId)){
                new GetRegistrantByTagId().execute(mTagId);
            }
            txtUserName.setText(user.getFirstName() + " " + user.getLastName());
            txtUserEmail.setText(user.getEmailAddress());
            txtUserBirthday.setText(user.getBirthday());
            txtUserPhone.setText(user.getPhone());
            txtRegContact.setText(user.getContactName());
            txtRegContactPhone.setText(user.getContactPhone());
            txtRegSeriesNumbers.setText(user.getLocalSeriesNumber());
            txtRegLocalSeries.setText(user.getLocalSeries());
            txtRegNumber.setText(user.getMembershipRaceNb());
            txtRegSponsors.setText(user.getSponsors());
            txtRegMembershipNumber.setText(user.getMembershipNumber());
            // A life membership checks Permanent and leaves the expiry field as it was.
            if (user.getMembershipLife() == 1) {
                chkPermanent.setChecked(true);
            } else
                txtRegMembershipExpiry.setText(user.getMembershipExpiry());
            // Selects the first class row whose name equals the user's race class, ignoring case.
            // No match keeps the current selection, and an exception on a row is logged and ends
            // the search.
            try {
                int count = 0;
                try {
                    count = this.spinerRegClass.getCount();
                    if (count > 0) {
                        for (int i = 0 ; i < count ; i++) {
                            Cursor c = (Cursor) spinerRegClass.getItemAtPosition(i);
                            String item = c.getString(c.getColumnIndex("name"));
                            if (item.toLowerCase().equals(user.getRaceClass().toLowerCase())) {
                                spinerRegClass.setSelection(i);
                                break;
                            }
                        }
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            } finally {
            }
            // Same case-insensitive match for the user's brand against the brand spinner rows.
            try {
                int count = 0;
                try {
                    count = this.spinnerRegBrand.getCount();
                    if (count > 0) {
                        for (int i = 0 ; i < count ; i++) {
                            Cursor c = (Cursor) spinnerRegBrand.getItemAtPosition(i);
                            String item = c.getString(c.getColumnIndex("name"));
                            if (item.toLowerCase().equals(user.getBrand().toLowerCase())) {
                                spinnerRegBrand.setSelection(i);
                                break;
                            }
                        }
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            } finally {
            }
            ((Options) getActivity()).selectedFindUser = null;
        } else {
            // Without a picked user, only a scanned tag is checked.
            if (!TextUtils.isEmpty(mTagId)) {
                new GetRegistrantByTagId().execute(mTagId);
            }
        }
    }

    /**
     * save registrant
     */
    public void saveRegistration() {
        // Writes the rb that checkInput has just filled. A new registrant first links its tag to
        // the user in the local tags table, then is either stored with a queued sync row or posted
        // as an add. An existing one is updated locally, its tag row kept in step, then posted as
        // a save or queued the same way.
        Uri uri = null;
        MyNetwork network = new MyNetwork(getActivity());
        if (this.isNew) {
            try {
                // LIKE with the tag id as the pattern finds an existing tag row. Any match updates
                // that row's user, and no match inserts a new link.
                Cursor entityCursor1 = getActivity().getContentResolver().query(RegistrantsProvider.Tags.CONTENT_URI,
                        new String[]{"userId"}, "tagId LIKE ?",
                        new String[]{String.valueOf(rb.getTagId())}, null);
                if ((entityCursor1 != null) && (entityCursor1.moveToFirst()) && (entityCursor1.getCount() > 0)) {

                    ContentValues values = new ContentValues();
                    values.put("tagId", rb.getTagId());
                    values.put("userId", rb.getUserId());

                    getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), values, "tagId=?", new String[] {
                            rb.getTagId()});
                    entityCursor1.close();
                    entityCursor1 = null;
                } else {
                    // A new link is inserted only for a non-null tag and a user id other than 0,
                    // so a new user's -1 still gets a row.
                    if (rb.getUserId() != 0 && rb.getTagId() != null) {
                        ContentValues values = new ContentValues();
                        values.put("tagId", rb.getTagId());
                        values.put("userId", rb.getUserId());

                        getActivity().getContentResolver().insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), values);
                    }
                }
                if (entityCursor1 != null) {
                    entityCursor1.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When offline, or after an earlier reply could not be parsed, the add is kept locally
            // and the sync request is started so it can be sent later.
            if (!network.isConnected() || isSyncSave) {
                this.isNew = false;
                DataSyncBean dsb = new DataSyncBean();
                // Each offline add takes its own negative ids: users are unique on userId and
                // registrants on regId and eventId, so with -1 each add replaced the one before.
                int localId = -2 - (int) (System.currentTimeMillis() % 1000000000L);
                rb.setRegId(localId);
                // A new user shares the same negative id, and the local row id parsed from its
                // insert URI is kept as localUserId.
                if (this.isNewUser) {
                    ub.setUserId(localId);
                    rb.setUserId(localId);
                    uri = getActivity().getContentResolver().insert(RegistrantsProvider.Users.CONTENT_URI, ub.getContentValues());
                    rb.setLocalUserId((int) ContentUris.parseId(uri));
                }
                try {
                    uri = getActivity().getContentResolver().insert(RegistrantsProvider.Registrants.CONTENT_URI, rb.getContentValues());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The queued row marks an insert into registeredParticipants for the current
                // event.
                dsb.setEventId(((Options) getActivity()).selectedEvent.getEventId());
                dsb.setChanged(0);
                dsb.setAdded(1);
                dsb.setRemoved(0);
                dsb.setTableName("registeredParticipants");
                // The sync row points at the local row id taken from the registrant insert's URI.
                dsb.setRowId(ContentUris.parseId(uri));
                getActivity().getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, dsb.getContentValues());

                ((Options) getActivity()).displayMessage("Registration saved. This registrant won't show up in this app's list until the syncing is complete.");
                initiateSync();

                // Returns to the verify-tags screen when opened from there, hiding the keyboard
                // first; otherwise it goes to the registration list.
                if (this.mCheckVerify.equalsIgnoreCase("verifyTags")) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if(getView() != null)
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    ((Options) getActivity()).switchToVerifyTagsScreen();
                }else{
                    ((Options) getActivity()).switchToRegistrationListScreen();
                }
            }
            else {
                // Reads the device setting again at save time. Devices other than 1 and 5 must
                // have a tag id before an add is posted.
                this.scoringDevice = Utility.getIntPreference(getActivity(), "selectedDevice", 2);
                if ((this.scoringDevice != 1) && (this.scoringDevice != 5)) {
                    if (validation(rb)) {
                        new addRegistrant().execute(new Object[]{"add"});
                    } else {
                        ((Options) getActivity()).displayMessage("Associating didn't work, TagId, Class, or Number is missing!");
                    }
                } else {
                    new addRegistrant().execute(new Object[]{"add"});
                }
            }
        } else if (this.rb.getRegId() != -1) {
            // Runs only for a stored registration, one whose regId is not -1. The local row is
            // updated before any network call, using the registrants URI with regId appended.
            getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.Registrants.CONTENT_URI,
                    String.valueOf(this.rb.getRegId())), this.rb.getContentValues(), null, null);
            try {
                // Only a non-null tag is linked. Unlike the add path, the user id is not checked
                // before inserting.
                if (rb.getTagId() != null) {
                    Cursor entityCursor1 = getActivity().getContentResolver().query(RegistrantsProvider.Tags.CONTENT_URI,
                            new String[]{"userId"}, "tagId LIKE ?",
                            new String[]{String.valueOf(rb.getTagId())}, null);
                    if ((entityCursor1 != null) && (entityCursor1.moveToFirst()) && (entityCursor1.getCount() > 0)) {
                        ContentValues values = new ContentValues();
                        values.put("tagId", rb.getTagId());
                        values.put("userId", rb.getUserId());

                        getActivity().getContentResolver().update(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), values, "tagId=?", new String[] {
                                rb.getTagId()});
                        entityCursor1.close();
                        entityCursor1 = null;
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("tagId", rb.getTagId());
                        values.put("userId", rb.getUserId());
                        getActivity().getContentResolver().insert(Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "tags"), values);
                    }
                    if (entityCursor1 != null) {
                        entityCursor1.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When online, device 1 or a registrant without a tag posts the save directly; other
            // devices must pass validation first.
            if (network.isConnected() && !isSyncSave) {
                this.scoringDevice = Utility.getIntPreference(getActivity(), "selectedDevice", 2);
                if ((this.scoringDevice == 1) || (rb.getTagId() == null)) {
                    new addRegistrant().execute("save");
                } else {
                    if (validation(rb)) {
                        new addRegistrant().execute("save");
                    } else {
                        ((Options) getActivity()).displayMessage("Associating didn't work, TagId, Class, or Number is missing!");
                    }
                }
            } else {
                // Offline change: the queued row has changed set to 1 and points at the bean's
                // local SQLite row id.
                DataSyncBean dsb = new DataSyncBean();
                dsb.setEventId(((Options) getActivity()).selectedEvent.getEventId());
                dsb.setChanged(1);
                dsb.setAdded(0);
                dsb.setRemoved(0);
                dsb.setTableName("registeredParticipants");
                dsb.setRowId(rb.getSqliteRegId());
                getActivity().getContentResolver().insert(RegistrantsProvider.Syncs.CONTENT_URI, dsb.getContentValues());
                ((Options) getActivity()).displayMessage("Registrant saved.");
                initiateSync();

                if (this.mCheckVerify.equalsIgnoreCase("verifyTags")) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if(getView() != null)
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    ((Options) getActivity()).switchToVerifyTagsScreen();
                }else
                    ((Options) getActivity()).switchToRegistrationListScreen();
            }
        }
    }

    /**
     * Validation for register data
     */
    private boolean validation(RegistrantsBean regBean){
        // Accepts the registrant unless its tag id is the text null or empty; any exception is
        // logged and the registrant is still accepted.
        boolean correctData = true;
        try{
            String transponder = regBean.getTagId();
            if(transponder.equals("null") || transponder.equals(null) || transponder.equalsIgnoreCase(""))
                correctData = false;
        }catch(Exception e){
            e.printStackTrace();
        }
        return correctData;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering only when not yet registered keeps the bus from receiving a second
        // registration for the same subscriber.
        if(!bus.isRegistered(this))
            bus.register(this);

        // Hides the soft keyboard whenever the fragment resumes and its view exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(getView() != null)
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only the class loader starts here; onLoadFinished starts the brand loader and then the
        // registrant loader.
        getLoaderManager().initLoader(1, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle arg1) {
        // Id 0 reads the entity row for rbItem, id 2 reads the brands, and any other id, in
        // practice 1, reads the classes.
        if (loader == 0)
            return new CursorLoader(getActivity(), Uri.withAppendedPath(RegistrantsProvider.CONTENT_URI, "entities/" + rbItem),
                    RegistrantsProvider.Entities.PROJECTION_ALL, null, null, null);
        if(loader == 2){
            return new CursorLoader(getActivity(), EventsProvider.Brands.CONTENT_URI,
                    null, null, null, null);
        }else
            return new CursorLoader(getActivity(), EventsProvider.Classes.CONTENT_URI,
                    null, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor curs) {
        int id = loader.getId();

        // Loader 0 fills the whole form from the registrant row, replacing the static rb with a
        // bean read from the cursor.
        if (id == 0) {
            if ((curs != null) && (curs.moveToFirst()) && (curs.getCount() > 0)) {
                rb = new RegistrantsBean();
                rb.setCursor(curs);
                String txt = rb.getNumber();
                String rdr = "";
                // The name field shows the number after the name, or the words waiting list for a
                // waiting-list entry. For example, Ann Lee with number 12a shows as Ann Lee - 12A.
                if (!TextUtils.isEmpty(txt) && (rb.getWaitingList()!=1)) {
                    rdr = rdr + " - " + rb.getNumber().toUpperCase();
                }else if(rb.getWaitingList()==1)
                    rdr = rdr + " - " + "waiting list";
                txt = rb.getFirstName() + " " + rb.getLastName() + rdr;
                txtUserName.setText(txt);
                txtUserEmail.setText(rb.getEmailAddress());
                txtUserPhone.setText(rb.getPhone());
                txtUserBirthday.setText(rb.getBirthday());
                txt = "User Account Details - LL Id (" + rb.getUserId() + ")";
                curUserId = rb.getUserId();
                // curUserId is set before the tag lookup so its owner comparison uses this
                // registrant's user.
                if(!TextUtils.isEmpty(mTagId)){
                    new GetRegistrantByTagId().execute(mTagId);
                }
                txtvUserAccountTitle.setText(txt);
                // The registration title shows the bean's token rather than its regId.
                txt = "Registration Details - Reg Id (" + rb.getToken() + ")";
                txtvRegTitle.setText(txt);
                txtRegContact.setText(rb.getEmergencyPOC());
                txtRegContactPhone.setText(rb.getPocPhone());
                txtRegSponsors.setText(rb.getSponsors());
                txtRegPreferredRow.setText(rb.getPreferredRow());
                txtRegLocalSeries.setText(rb.getClubName());
                txtRegSeriesNumbers.setText(rb.getSeriesNumber());

                txtRegMembershipNumber.setText(rb.getAmaNumber());
                String amaExpiration = rb.getAmaExpiration();
                // Any expiry other than empty or 0000-00-00 is shown and clears Permanent; those
                // two values check it instead.
                if (!amaExpiration.isEmpty() && !amaExpiration.equals("0000-00-00")) {
                    chkPermanent.setChecked(false);
                    txtRegMembershipExpiry.setText(rb.getAmaExpiration());
                } else {
                    chkPermanent.setChecked(true);
                }

                txtRegComments.setText(rb.getComments());
                // The match works because loader 0 starts only after the class and brand cursors
                // are in their adapters.
                classToSelect = rb.getClassName();
                try {
                    int count = 0;
                    try {
                        count = this.spinerRegClass.getCount();
                        Log.d("registrant", "class count: " + count);
                        if (count > 0) {
                            for (int i = 0 ; i < count ; i++) {
                                Cursor c = (Cursor) spinerRegClass.getItemAtPosition(i);
                                String item = c.getString(c.getColumnIndex("name"));
                                if (item.toLowerCase().equals(classToSelect.toLowerCase())) {
                                    spinerRegClass.setSelection(i);
                                    break;
                                }
                            }
                        }
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                } finally {
                }
                try {
                    int count = 0;
                    try {
                        count = this.spinnerRegBrand.getCount();
                        if (count > 0) {
                            for (int i = 0 ; i < count ; i++) {
                                Cursor c = (Cursor) spinnerRegBrand.getItemAtPosition(i);
                                String item = c.getString(c.getColumnIndex("name"));
                                if (item.toLowerCase().equals(rb.getBrand().toLowerCase())) {
                                    spinnerRegBrand.setSelection(i);
                                    break;
                                }
                            }
                        }
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                } finally {
                }
                // The number is shown in upper case, so a later save writes it back upper-cased.
                this.txtRegNumber.setText(rb.getNumber().toUpperCase());
                this.txtRegTransponder.setText(rb.getTagId());
            }
        } else if (id == 2) {
            // Brands arrive second. For an existing registrant the registrant row is loaded now,
            // and only once.
            cursorBrandAdapter.swapCursor(curs);
            if(isLoadReg){
                getLoaderManager().initLoader(0, null, this);
                isLoadReg = false;
            }
        } else {
            // Classes arrive first. The brand loader starts here, and then the picked user or a
            // scanned tag is applied.
            cursorClassAdapter.swapCursor(curs);
            getLoaderManager().initLoader(2, null, this);

            showSelectedUser();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the class and brand adapters hold loader cursors, so those are the two that get
        // cleared; loader 0 has no adapter.
        int id = loader.getId();
        if (id == 1) {
            cursorClassAdapter.swapCursor(null);
        }
        if(id == 2){
            cursorBrandAdapter.swapCursor(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Reads the arguments before the view is built: the section number for the host, the
        // caller marker, the tag, and whether the registrant is new.
        super.onAttach(activity);
        ((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));

        mCheckVerify = getArguments().getString("isVerify");
        // mTagId is static, so this replaces the tag left by any earlier registrant screen. It is
        // null when newInstance got an empty marker.
        mTagId = getArguments().getString("tagId");
        if (getArguments().getBoolean("new")) {
            this.isNew = true;
            rbItem = -1;
        } else {
            this.isNew = false;
            rbItem = getArguments().getInt("regId");
        }

    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * The number is stored first and then set on the view by a runnable posted to the handler.
     */
    public void updateRegistrantNumber(String num) {
        this.registrantNumber = num;
        handler.post(updateNumber);
    }

    /**
     * showStatus and hideStatus show or hide the bottom message bar. Background code posts them
     * instead of touching the views itself.
     */
    private Runnable showStatus = new Runnable() {
        public void run() {
            txtvStatus.setText(statusMsg);
            rlvlBottomMessage.setVisibility(View.VISIBLE);
        }
    };

    Runnable updateNumber = new Runnable() {
        public void run() {
            txtRegNumber.setText(registrantNumber);
        }
    };

    private Runnable hideStatus = new Runnable() {
        public void run() {
            rlvlBottomMessage.setVisibility(View.INVISIBLE);
        }
    };

    View.OnClickListener closeDia =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(dia!=null){
                dia.hideDialog();
            }
        }
    };

    /**
     * Formats the birthday as yyyy-mm-dd while typing. Digits are kept, missing ones are shown as
     * placeholder letters, and a full date is clamped to a real calendar day.
     */
    TextWatcher fullDateMask = new TextWatcher() {
        private String current = "";
        // Placeholder text for positions not yet typed; for example, the digits 1985 show as
        // 1985-mm-dd.
        private String ddmmyyyy = "yyyymmdd";
        private Calendar cal = Calendar.getInstance();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Comparing with current skips the change made by this watcher's own setText, which
            // would otherwise run the formatting again without end.
            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d]", "");
                String cleanC = current.replaceAll("[^\\d]", "");

                int cl = clean.length();
                // The cursor goes after the last digit, plus one for each dash before it: 3 digits
                // put it at 3, 4 digits at 5 (after the first dash), and 6 or more digits at cl+2.
                int sel = cl;
                for (int i = 4; i <= cl && i < 7; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a dash
                if (clean.equals(cleanC)) sel--;

                // Fewer than eight digits are padded from the placeholder; eight or more are
                // parsed and clamped, and digits past the eighth are dropped.
                if (clean.length() < 8) {
                    clean = clean + ddmmyyyy.substring(clean.length());
                } else {
                    //This part makes sure that when we finish entering numbers the date is correct, fixing it otherwise
                    int year  = Integer.parseInt(clean.substring(0, 4));
                    int mon = Integer.parseInt(clean.substring(4, 6));
                    int day = Integer.parseInt(clean.substring(6, 8));

                    // The month is clamped to 1..12, so MONTH is set to a value from 0 to 11.
                    mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                    cal.set(Calendar.MONTH, mon - 1);
                    // Years are clamped to 1900..2100; for example, 18500115 becomes 1900-01-15.
                    year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                    cal.set(Calendar.YEAR, year);
                    // ^ first set year for the line below to work correctly
                    //with leap years - otherwise, date e.g. 29/02/2012
                    //would be automatically corrected to 28/02/2012

                    day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                    // Day 0 is raised to 1, so 20230700 becomes 2023-07-01.
                    day = day < 1 ? 1 : day;
                    // Years are at least 1900, so %02d keeps all four year digits and the result
                    // is always eight digits.
                    clean = String.format(Locale.US, "%02d%02d%02d", year, mon, day);
                }

                // The eight characters, digits or placeholder letters, are split 4-2-2 with dashes
                // between them.
                clean = String.format("%s-%s-%s", clean.substring(0, 4),
                        clean.substring(4, 6),
                        clean.substring(6, 8));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                txtUserBirthday.setText(current);
                // The cursor is kept within 0 and the text length so setSelection always gets a
                // valid index.
                txtUserBirthday.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same scheme for the membership expiry as yyyy-mm with six positions. The year is clamped to
     * 1900..2100 and the month is capped at 12; for example, 202514 becomes 2025-12.
     */
    TextWatcher membershipMask = new TextWatcher() {
        private String current = "";
        private String ddmmyyyy = "yyyymm";
        private Calendar cal = Calendar.getInstance();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d]", "");
                String cleanC = current.replaceAll("[^\\d]", "");

                int cl = clean.length();
                int sel = cl;
                // This loop has no upper limit, so six digits give position 8, which the bound
                // below cuts to 7, the end of the text.
                for (int i = 4; i <= cl; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a dash
                if (clean.equals(cleanC)) sel--;

                // Fewer than six digits are padded with the rest of yyyymm; for example, 2025
                // shows as 2025-mm.
                if (clean.length() < 6) {
                    clean = clean + ddmmyyyy.substring(clean.length());
                } else {
                    //This part makes sure that when we finish entering numbers the date is correct, fixing it otherwise
                    int year  = Integer.parseInt(clean.substring(0, 4));
                    int mon = Integer.parseInt(clean.substring(4, 6));

                    mon = mon > 12 ? 12 : mon;
                    cal.set(Calendar.MONTH, mon - 1);
                    year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                    cal.set(Calendar.YEAR, year);
                    clean = String.format(Locale.US, "%02d%02d", year, mon);
                }

                // The six characters are split 4-2 with one dash.
                clean = String.format("%s-%s", clean.substring(0, 4), clean.substring(4,6));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                txtRegMembershipExpiry.setText(current);
                txtRegMembershipExpiry.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Formats a phone number in 3-3-4 groups while typing and pads missing digits with asterisks.
     * For example, 55512 shows as 555-12*-****, and digits past the tenth are dropped.
     */
    TextWatcher phoneMask = new TextWatcher() {
        private String current = "";
        private String ddmmyyyy = "**********";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(current)) {
                // Dots survive the cleaning along with digits, so a dot takes one of the ten
                // positions.
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                int sel = cl;
                // Reaching positions 3 and 5 each adds one to the cursor, so 3 digits give 4 and 5
                // or more give cl+2.
                for (int i = 3; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a dash
                if (clean.equals(cleanC)) sel--;

                // pad unfinished numbers with placeholders
                if (clean.length() < 10) {
                    // Padding always brings the text to at least ten characters, which the three
                    // substrings below need.
                    clean = clean + ddmmyyyy.substring(clean.length());
                }

                clean = String.format("%s-%s-%s", clean.substring(0, 3),
                        clean.substring(3, 6),
                        clean.substring(6, 10));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                txtUserPhone.setText(current);
                txtUserPhone.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same formatting as phoneMask, applied to the emergency contact phone with its own current
     * text.
     */
    TextWatcher phoneMask2 = new TextWatcher() {
        private String current = "";
        private String ddmmyyyy = "**********";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                int sel = cl;
                for (int i = 3; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a dash
                if (clean.equals(cleanC)) sel--;

                // pad unfinished numbers with placeholders
                if (clean.length() < 10) {
                    clean = clean + ddmmyyyy.substring(clean.length());
                }

                clean = String.format("%s-%s-%s", clean.substring(0, 3),
                        clean.substring(3, 6),
                        clean.substring(6, 10));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                txtRegContactPhone.setText(current);
                txtRegContactPhone.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Posts rb, and ub for a new user, as add-registrant when the first parameter is add and as
     * save-registrant otherwise. The JSON reply is then handled in onPostExecute.
     */
    private class addRegistrant extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The status bar shows progress before the request starts.
            statusMsg = "Saving Registrant...";
            handler.post(showStatus);
        }

        @Override
        protected String doInBackground(Object... params) {
            String result = "";
            try {
                LLConnection connection = new LLConnection(getActivity());
                RestClient client = new RestClient(connection.getBaseUrl());
                Request request = null;
                if (((String) params[0]).equals("add"))
                    request = new Request("add-registrant");
                else
                    request = new Request("save-registrant");

                // Each request carries the connection's post time and hash plus the stored token
                // and device id; systemId is always sent as 3.
                request.addParam("postTime", connection.getPublicKey());
                request.addParam("hash", connection.getApiHash());
                request.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                request.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                request.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                // The beans are read here on the worker thread, after checkInput filled them on
                // the click.
                request.addParam("registrant", rb.toJSON().toString());
                if (isNewUser) {
                    request.addParam("user", ub.toJSON().toString());
                }
                request.addParam("systemId", "3");
                Response response = client.post(request);
                // A null response becomes a null result, which onPostExecute reports as an API
                // error.
                if (response != null)
                    result = response.getResponse();
                else
                    result = null;
            } catch (Exception e) {
                // An exception leaves the result as an empty string, not null, so onPostExecute's
                // JSON parse fails and the registrant is stored offline.
                statusMsg = "There was an error saving the registrant.";
                handler.post(showStatus);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            JSONObject json = null;
            if (result != null) {
                try {
                    // Success needs isError false and a non-empty token in loginDetails. A missing
                    // key throws and is handled like any other parse failure.
                    json = new JSONObject(result);
                    LoginDataBean loginData = new LoginDataBean();
                    loginData.setErrorMessage(json.getString("errorMessage"));
                    loginData.setIsError(json.getString("isError"));
                    JSONObject loginDetails = json.getJSONObject("loginDetails");
                    loginData.setDeviceId(loginDetails.getString("deviceId"));
                    loginData.setId(loginDetails.getString("id"));
                    loginData.setToken(loginDetails.getString("token"));
                    loginData.setUserId(loginDetails.getString("userId"));
                    if (loginData.getIsError().equalsIgnoreCase("false") && loginData.getToken() != null && !loginData.getToken().isEmpty()) {
                        // isNew is cleared before syncing and switching screens, so the fragment
                        // no longer counts as an unsaved new registrant.
                        isNew = false;
                        initiateSync();
                        ((Options) getActivity()).displayMessage("Registrant saved.");

                        //to go back to the verify page...
                        if ("verifyTags".equalsIgnoreCase(mCheckVerify)) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            if(getView() != null)
                                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                            ((Options) getActivity()).switchToVerifyTagsScreen();
                        } else{
                            ((Options) getActivity()).switchToRegistrationListScreen();
                        }

                        if (isNew)
                            isNew = false;
                    } else {
                        // A server-side error shows its message in the status bar and leaves the
                        // form open for another try.
                        statusMsg = loginData.getErrorMessage();
                        handler.post(showStatus);

                    }
                } catch (Exception e) {
                    // A parse failure sets isSyncSave, so saveRegistration stores the registrant
                    // locally and queues a sync instead of posting again. The raw reply is then
                    // reported with the error.
                    isSyncSave = true;
                    saveRegistration();
                    String errorMsg = "Error saving registrant. The error given is: " + e.getMessage() +
                            " and the result given by the api is: " + result;
                    FirebaseCrash.report(new Exception(errorMsg));
                    e.printStackTrace();
                }
            } else {
                // A null result, meaning no response object came back, is reported and shown
                // without any local save.
                statusMsg = "Api Error. Try logging out and logging in again. 3";
                FirebaseCrash.report(new Exception( "Error saving registrant. Api result from save-registrant or add-registrant was null."));
                handler.post(showStatus);
            }
        }
    }

    /**
     * Asks the server who owns mTagId and shows the tag, or a red bold warning when it belongs to
     * another user or to several. Any reply without an error marks the tag as checked in
     * dispTagId.
     */
    private class GetRegistrantByTagId extends AsyncTask<Object, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected java.lang.String doInBackground(Object... params) {
            String result = null;
            try {
                MyNetwork mn = new MyNetwork(getActivity());
                // When offline, the result stays null and onPostExecute does nothing, so dispTagId
                // is not set.
                if (mn.isConnected()) {
                    LLConnection connection = new LLConnection(getActivity());
                    RestClient client = new RestClient(connection.getBaseUrl());
                    Request request = new Request("get-user-by-tagid");
                    String tagId = (String) params[0];
                    request.addParam("postTime", connection.getPublicKey());
                    request.addParam("hash", connection.getApiHash());
                    request.addParam("token", Utility.getStringPreference(getActivity(), "user_token", ""));
                    request.addParam("deviceId", Utility.getStringPreference(getActivity(), "deviceId", ""));
                    request.addParam("eventId", String.valueOf(((Options) getActivity()).selectedEvent.getEventId()));
                    request.addParam("tagId", tagId);
                    request.addParam("systemId", "3");
                    // The lookup is sent with client.get, while saving uses client.post.
                    Response response = client.get(request);
                    if (response != null) {
                        result = response.getResponse();
                    }
                }
            } catch (Exception e) {
                ((Options) getActivity()).displayMessage("Problem to get registrant by Tag Id");
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    LoginDataBean loginData = new LoginDataBean();
                    loginData.setErrorMessage(json.getString("errorMessage"));
                    loginData.setIsError(json.getString("isError"));
                    if (loginData.getIsError().equalsIgnoreCase("false")) {
                        if (!json.isNull("data")) {
                            JSONObject dataJson = json.getJSONObject("data");
                            // The user value may be an array or an object. A non-empty array means
                            // several owners, and an empty one means the tag is free.
                            Object objectUser = dataJson.get("user");
                            if (objectUser instanceof JSONArray) {
                                JSONArray userJsonArray = dataJson.getJSONArray("user");
                                if (userJsonArray != null && userJsonArray.length() > 0) {
                                    //Tag is associated to more then One person.
                                    txtvTagId.setText("This tag " + TagBean.displayFormatTag(mTagId) + " is already associated to more then one person. Please advise FenbeTra administrator");
                                    txtvTagId.setTextColor(Color.RED);
                                    txtvTagId.setTypeface(null, Typeface.BOLD);
                                } else {
                                    //This means tag id is not associated to any uses so display tag
                                    txtvTagId.setText(TagBean.displayFormatTag(mTagId));
                                }
                            } else if (objectUser instanceof JSONObject) {
                                JSONObject userJson = dataJson.getJSONObject("user");
                                UserBean ub = new UserBean();
                                ub.setObj(userJson);
                                // A single owner that is the current user is not treated as a
                                // conflict.
                                if (curUserId == ub.getUserId()) {
                                    txtvTagId.setText(TagBean.displayFormatTag(mTagId));
                                } else {
                                    txtvTagId.setText("This tag " + TagBean.displayFormatTag(mTagId) + " is already associated to: " + ub.getUserId() + " "
                                            + ub.getFirstName() + " " + ub.getLastName());
                                    txtvTagId.setTextColor(Color.RED);
                                    txtvTagId.setTypeface(null, Typeface.BOLD);
                                }
                            }
                        } else {
                            txtvTagId.setText(TagBean.displayFormatTag(mTagId));
                        }
                        // Set for every reply without an error, whether or not a warning was
                        // shown.
                        dispTagId = mTagId;
                    } else {
                        ((Options) getActivity()).displayMessage("Get Registrant By Tag id Error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Show dialog
     */
    private void showDialog(boolean showBtn1, String btn1Text, int btn1Action, boolean showBtn2, String btn2Text, int btn2Action, boolean showAnimation, String message){
        // Reuses the visible connect dialog by updating its buttons and text. Otherwise it builds
        // a new dialog from the same values as arguments and keeps it in dia.
        if(dia != null && dia.getDialog() != null && dia.getDialog().isShowing()){
            dia.setupDialog(showBtn1, btn1Text, btn1Action, showBtn2, btn2Text, btn2Action, showAnimation, message);
        }else{
            FragmentManager fm = getFragmentManager();
            Bundle args = new Bundle();

            args.putBoolean("showBtn1", showBtn1);
            args.putBoolean("showBtn2", showBtn2);
            args.putBoolean("showAnimation", showAnimation);
            args.putString("message", message);
            args.putString("btn1Text", btn1Text);
            args.putString("btn2Text", btn2Text);
            args.putInt("btn1Action", btn1Action);
            args.putInt("btn2Action", btn2Action);
            dia = new ConnectDevice();
            dia.setArguments(args);
            dia.show(fm, "fragment_connect_device");
        }
    }

    /**
     * Show the dialog for open positions
     */
    private void showNumbers(ArrayList<OpenPositionsBean> positions){
        // Passes the positions as a parcelable list under nums to a new OpenPositions dialog; this
        // local dia is separate from the field.
        Bundle args = new Bundle();
        args.putParcelableArrayList("nums", positions);
        FragmentManager fm = getFragmentManager();
        OpenPositions dia = new OpenPositions();
        dia.setArguments(args);
        dia.show(fm, "fragment_open_positions");
    }

    /**
     * on message event from the bus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSimpleMessageEvent(SimpleMessageEvent messageEvent){
        // Type 2 turns the loading dialog into an error with an Ok button whose action is 6, type
        // 3 carries the positions JSON array, and type 6, the action given to those Ok buttons,
        // closes the dialog and drops it.
        switch (messageEvent.messageType){
            case 2:
                //Error on loading open positions.
                showDialog(true, "Ok", 6, false, "", -1, false, "There was an issue loading positions. Please try again.");
                break;
            case 3:
                try{
                    // The loading dialog is dismissed first, then each array entry is read as a
                    // string and wrapped in an OpenPositionsBean.
                    dia.dismiss();
                    ArrayList<OpenPositionsBean> openPositions = new ArrayList<OpenPositionsBean>();
                    JSONArray jsonPositions = new JSONArray(messageEvent.message);
                    OpenPositionsBean openPosition = null;
                    // An empty array shows a no-numbers message instead of an empty list.
                    if (jsonPositions.length() > 0) {
                        for (int i = 0; i < jsonPositions.length(); i++) {
                            String pos = new String(jsonPositions.getString(i));
                            openPosition = new OpenPositionsBean(pos);
                            openPositions.add(openPosition);
                        }
                        showNumbers(openPositions);
                    } else {
                        showDialog(true, "Ok", 6, false, "", -1, false, "No numbers available...");
                    }
                }catch(Exception e){
                    showDialog(true, "Ok", 6, false, "", -1, false, "There was an issue loading positions. Please try again.");
                    e.printStackTrace();
                }
                break;
            case 6:
                //Button was pressed
                if(dia != null){
                    dia.dismiss();
                    dia = null;
                }
                break;
        }
    }

}
