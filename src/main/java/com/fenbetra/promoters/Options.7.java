package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.reader.AlienClass1Reader;
import com.pribezo.enterpriseRFID.reader.AlienReaderException;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.objects.DeviceResponseEvent;
import com.fenbetra.objects.EventsBean;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.objects.TagValuesBean;
import com.fenbetra.utility.Utility;
import com.talvivan.rcp.RcpLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class Options extends Activity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    public MessageListenerService tagService;
    public EventsBean selectedEvent;
    public int scoringDevice;
    public File file;
    public Integer checkNum;
    private int oneTimeTags;
    public class writeTagsAlienReadAsync extends AsyncTask<Object,Void,String> {
        private TagReadBean selectedTag;
        private AlienClass1Reader reader = new AlienClass1Reader();
        private Boolean err = false;
        public Options options;
        private String verifiedTag = "";

        public writeTagsAlienReadAsync(Options options,TagReadBean selectedTag){
            this.options = options;
            this.selectedTag = selectedTag;
        }

        public String toHex(String arg) {
            return String.format("%x", new BigInteger(1, arg.getBytes()));
        }

        @Override
        protected String doInBackground(Object... params) {
            try{
                if(selectedTag == null){
                    err = true;
                    options.displayMessage("You must select a tag!");
                    reader.setAcqG2Mask("0");
                    return "done";
                }
                //stop listening for tags before using the reader
                if(options.tagService.isRunning()){
                    options.tagService.stopService();
                }
                //open reader
                reader.setConnection((String)params[0],(int)params[1]);
                reader.setUsername((String)params[2]);
                reader.setPassword((String)params[3]);
                reader.open();
                reader.autoModeReset();
                reader.setTagStreamMode(0);
                reader.setAutoMode(0);
                reader.setProgAntenna(0);
                reader.setPersistTime(0);
                String mask = "";
                reader.setAcqG2MaskAction("Include");
                mask = selectedTag.getEpc().replaceAll("(.{2})", "$1 ");
                mask = mask.substring(9,23);
                //mask on the EPC bank: start bit, bit length, hex bytes separated by spaces
                reader.setAcqG2Mask(1,56,40,mask);
                String hashEpc = "";
                String newEpc = selectedTag.getEpc();
                String origEpc = newEpc.replaceAll("(.{2})", "$1 ");
                TagValuesBean tagValuesBean = Utility.validateTag(newEpc,options.scoringDevice,options.selectedEvent.getEventId(),oneTimeTags);
                String username = Utility.getStringPreference(options,"userName","");
                String publicKey = toHex((String)params[4]);
                String tagEnd = "";
                newEpc = "";
                Boolean readyToWrite = false;
                if(username.equals("tester")){
                    if(options.selectedEvent.getOneTimeTags() == 1){
                        //only write one time tags
                        String suffix = Utility.getRandomHexString(4);
                        tagEnd = suffix.toUpperCase();
                        tagEnd = tagEnd.replaceAll("E","4");
                        tagEnd = tagEnd + "DD";
                        hashEpc = "TAG_SALT_PLACEHOLDER" + tagEnd;
                        hashEpc = Utility.generateMD5(hashEpc).toUpperCase();
                        newEpc = publicKey;
                        newEpc+=("1EE");
                        newEpc+=hashEpc;
                        newEpc = newEpc.substring(0,24 - (tagEnd.length()+1));
                        newEpc += "E";
                        newEpc += tagEnd;
                        readyToWrite = true;
                    }else{
                        String suffix = Utility.getRandomHexString(4);
                        tagEnd = suffix.toUpperCase();
                        hashEpc = "TAG_SALT_PLACEHOLDER" + tagEnd;
                        hashEpc = Utility.generateMD5(hashEpc).toUpperCase();
                        newEpc = publicKey + "16" + "1" + "FF" + hashEpc;
                        newEpc = newEpc.substring(0,20) + tagEnd;
                        readyToWrite = true;
                    }


                }else{
                    if(tagValuesBean.isFenbeTraTag){
                        if(tagValuesBean.isOneTimeTag()){
                            tagEnd = publicKey;
                            tagEnd += "1EE";
                            int eventId = selectedEvent.getEventId();
                            hashEpc = Utility.generateMD5("TAG_SALT_PLACEHOLDER" + eventId).toUpperCase();
                            newEpc = (tagEnd + hashEpc).substring(0,(24-((String.valueOf(eventId).length())+1)));
                            newEpc += "E";
                            newEpc += eventId;
                            readyToWrite = true;
                        }else{
                            String eventId = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                            eventId = eventId.substring(2);
                            newEpc = publicKey;
                            newEpc += eventId;
                            newEpc += "1FF";
                            newEpc += tagValuesBean.getFullHash();
                            newEpc = newEpc.substring(0,20) + tagValuesBean.getPublicKey();
                            readyToWrite = true;
                        }
                    }else{
                        err= true;
                        options.displayMessage("This tag cannot be used.");
                    }
                }
                if(readyToWrite) {
                    //a failed read with the default password means the tag is already protected
                    Boolean reset = false;
                    try {
                        reader.setAcqG2AccessPwd("00 00 00 00");
                        RcpLib.byte2str(reader.g2Read(0,2,2));
                    }catch(AlienReaderException e){
                        reset = true;
                    }
                    if(reset){//reset is true
                        //unlock with the access password, write the EPC and lock it again
                        reader.setAcqG2AccessPwd("89 89 89 89");
                        reader.unlockEPC("89898989");
                        reader.programEPC(newEpc);
                        mask = newEpc.replaceAll("(.{2})", "$1 ");
                        mask = mask.substring(9,23);
                        reader.setAcqG2Mask(1,56,40,mask);
                        reader.setProgG2LockType("Lock");
                        reader.lockEPC("89898989");
                    }else{
                        //the tag still uses the default password: set and lock the passwords, then write the EPC
                        try {
                            reader.programAccessPwd("89898989");
                            reader.programKillPwd("89898989");
                            reader.setProgG2LockType("PermaLock");
                            reader.lockAccessPwd("89898989");
                            reader.lockKillPwd("89898989");
                            reader.setProgG2LockType("Lock");
                            reader.lockEPC("89898989");
                        }catch(AlienReaderException e){}
                        reader.setAcqG2AccessPwd("89 89 89 89");
                        reader.programEPC(newEpc);
                        mask = newEpc.replaceAll("(.{2})", "$1 ");
                        mask = mask.substring(9,23);
                        reader.setAcqG2Mask(1,56,40,mask);
                    }
                    //look for the new EPC in the tag list, up to three times
                    Boolean found = false;
                    for(int i = 0; i < 3; i ++) {
                        com.pribezo.enterpriseRFID.tags.Tag[] list = reader.getTagList();
                        if (list != null) {
                            for (com.pribezo.enterpriseRFID.tags.Tag tag : list) {
                                verifiedTag = tag.getTagID().replaceAll("\\s+", "");
                                if (verifiedTag.equals(newEpc)) {
                                    found = true;
                                    bus.post(new DeviceResponseEvent(3, "Write verified.", null));
                                    break;
                                }
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    reader.setAcqG2AccessPwd("00 00 00 00");
                }
                reader.setAcqG2Mask("0");
                return "done";
            }catch(AlienReaderException e){
                try {
                    reader.setAcqG2Mask("0");
                    reader.setAcqG2MaskAction("Include");
                }catch(AlienReaderException e1){}
                err = true;
                options.displayMessage(e.getMessage());
                return "done";
            }
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            reader.close();
            if(!err){
                options.writeTagsAlienShowVerify(verifiedTag);
            }else{
                options.writeTagsAlienError();
            }
        }
    }
    private EventBus bus;

    private class LogoutAsyncTask extends AsyncTask<Object,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Object... params) {
            Response response = null;
            MyNetwork myNetwork = new MyNetwork(Options.this);
            if(myNetwork.isConnected()){
                String URL = "https://www.timing-service.example/api/3/";
                if(Utility.getBooleanPreference(Options.this,"use_labs",false)){
                    URL = "https://labs.timing-service.example/api/3/";
                }
                RestClient restClient = new RestClient(URL);
                try {
                    Request request = new Request("logout");
                    String token = Utility.getStringPreference(Options.this, "user_token", "");
                    String deviceId = Utility.getStringPreference(Options.this, "deviceId", "");
                    if(token.isEmpty() || deviceId.isEmpty()){
                        displayMessage("We could not log you out. User token or device Id is missing.");
                        return null;
                    }
                    request.addParam("postTime",(String)params[0]);
                    request.addParam("hash",(String)params[1]);
                    request.addParam("token",token);
                    request.addParam("deviceId",deviceId);
                    request.addParam("systemId","3");
                    response = restClient.post(request);
                }catch (Exception e){
                }
            }else{
                String msg = "We could not log you out because you currently don't have an internet connection.";
                displayMessage(msg);
            }
            if(response != null){
                return response.getResponse();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            Utility.setStringPreference(Options.this,"user_token","");
            startActivity(new Intent(Options.this, Login.class));
            finish();
        }
    }

    private class startRace extends AsyncTask<Object,Void,String> {
        private String sOffTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Object... params) {
            Response response = null;
            MyNetwork myNetwork = new MyNetwork(Options.this);
            if(myNetwork.isConnected()){
                String URL = "https://www.timing-service.example/api/3/";
                if(Utility.getBooleanPreference(Options.this,"use_labs",false)){
                    URL = "https://labs.timing-service.example/api/3/";
                }
                RestClient restClient = new RestClient(URL);
                try {
                    Request request = new Request("start-race");
                    String token = Utility.getStringPreference(Options.this,"user_token","");
                    String deviceId = Utility.getStringPreference(Options.this, "deviceId", "");
                    if(token.isEmpty() || deviceId.isEmpty()){
                        displayMessage("We could not start the race. User token or device Id is missing. Please log out and try again.");
                        return null;
                    }
                    LLConnection llConnection = new LLConnection(Options.this);
                    request.addParam("postTime",llConnection.getPublicKey());
                    request.addParam("hash",llConnection.getApiHash());
                    request.addParam("token",token);
                    request.addParam("deviceId",deviceId);
                    request.addParam("systemId","3");
                    request.addParam("raceId",(String)params[0]);
                    sOffTime = (String)params[1];
                    request.addParam("startTime",(String)params[1]);
                    request.addParam("startDay",llConnection.getPublicKey());
                    response = restClient.post(request);
                }catch (Exception e){
                }
            }else{
                String msg = "We could not start the race because you currently don't have an internet connection.";
                displayMessage(msg);
            }
            if(response != null){
                return response.getResponse();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            if(data != null){
                try{
                    JSONObject jsonObject = new JSONObject(data);
                    LoginDataBean loginDataBean = new LoginDataBean();
                    loginDataBean.setErrorMessage(jsonObject.getString("errorMessage"));
                    loginDataBean.setIsError(jsonObject.getString("isError"));
                    if(loginDataBean.getIsError().equalsIgnoreCase("false")){
                        displayMessage("Race started!");
                        try {
                            String data1 = "All,";
                            data1 += sOffTime;
                            data1 += ",";
                            data1 += checkNum;
                            data1 += ",in";
                            data1 += "\n";
                            // Write data to file
                            // Gets the file if it exists, otherwise creates a new one
                            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                            // Add the most recent data to the end of the file
                            bw.append(data1);
                            bw.newLine();
                            bw.close();
                        }catch(IOException e){}
                    }else{
                        displayMessage("Please check your network settings or log in again.");
                    }
                }catch (Exception e){
                    displayMessage("Please check your network settings. 1");
                }
            }else{
                displayMessage("Please check your network settings. 2");
            }
        }
    }

    public static class confirmChange extends DialogFragment {
        Boolean condition;
        String confirmType;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.confirm_change, container);
            TextView currrentData;
            Bundle args = getArguments();
            if(args != null){
                confirmType = args.getString("confirmType");
                condition = args.getBoolean("condition", false);
                if(confirmType.equals("onM")){
                    if(condition){
                        //turning Next Minute on
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn Next Minute on?");
                    }else{
                        //turning Next Minute off
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn Next Minute off?");
                    }
                }else if(confirmType.equals("onHM")){
                    if(condition){
                        //auto scoring on
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn auto scoring on?");
                    }else{
                        currrentData = (TextView)customLmView.findViewById(R.id.txtCurrentData);
                        currrentData.setText("Are you sure you want to turn auto scoring off?");
                    }
                }
            }else{
                dismiss();
            }
            Button btnYes = (Button) customLmView.findViewById(R.id.btnCancel);
            Button btnNo = (Button) customLmView.findViewById(R.id.btnContinue);
            btnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //the dialog may no longer be attached to the activity
                    Options callingActivity = (Options) getActivity();
                    if (callingActivity != null) {
                        callingActivity.checkInConfirmCancel();
                    }
                    dismiss();
                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //the dialog may no longer be attached to the activity
                    Options callingActivity = (Options) getActivity();
                    if (callingActivity != null) {
                        callingActivity.checkInConfirmHandler(confirmType, condition);
                    }
                    dismiss();
                }
            });
            return customLmView;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            //the dialog may no longer be attached to the activity
            Options callingActivity = (Options) getActivity();
            if (callingActivity != null) {
                callingActivity.checkInConfirmCancel();
            }
        }
    }
    public static class NFCRaceId extends DialogFragment {

        TextView raceIds;


        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.enable_nfc_dialog, container);

            Button btnSettings = (Button) customLmView.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                    dismiss();
                }
            });
            Button btnCancel = (Button) customLmView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            return customLmView;
        }

        public void onDismiss(DialogInterface dialog) {

        }
    }
    public static class changeCheckConfirm extends DialogFragment {

        private String checkType;

        @Override
        public void onCreate(Bundle b) {
            super.onCreate(b);
            checkType = getArguments().getString("checkType");

        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.change_check_confirm, container);

            Button btnSettings = (Button) customLmView.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(checkType.equals("checkin")){
                        ((Options) getActivity()).checkInChangeConfirmed();
                    }else if(checkType.equals("checkout")){
                        ((Options) getActivity()).checkOutChangeConfirmed();
                    }
                    dismiss();
                }
            });
            Button btnCancel = (Button) customLmView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if("checkin".equals(checkType)){
                        ((Options) getActivity()).closeCheckInChange();
                    }else if("checkout".equals(checkType)){
                        ((Options) getActivity()).closeCheckOutChange();
                    }
                    dismiss();
                }
            });
            return customLmView;
        }

        public void onDismiss(DialogInterface dialog) {

        }
    }
    public static class startRaceConfirm extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View customLmView = inflater.inflate(R.layout.start_race, container);

            Button btnSettings = (Button) customLmView.findViewById(R.id.btnSettings);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((Options) getActivity()).startRaceNow();
                    dismiss();
                }
            });
            Button btnCancel = (Button) customLmView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            return customLmView;
        }

        public void onDismiss(DialogInterface dialog) {

        }
    }
}
