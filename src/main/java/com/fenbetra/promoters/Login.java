/*
 * Logs the user in, or skips the form when a non-empty user_token is already stored. The button
 * sends the trimmed user name and the untyped-over password in a background POST. When the reply's
 * isError is "false", the token and deviceId from loginDetails are saved as preferences together
 * with the typed name, EventList opens and this screen finishes. Every failure shows an error
 * dialog and leaves the form as it was.
 */
package com.fenbetra.promoters;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenbetra.connection.LLConnection;
import com.fenbetra.connection.MyNetwork;
import com.fenbetra.connection.Request;
import com.fenbetra.connection.Response;
import com.fenbetra.connection.RestClient;
import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.utility.Utility;

import org.json.JSONObject;

/**
 * The launcher: logs the user in and keeps the token, device id and user name that the other screens
 * send with every request. With a stored token it goes straight on to the event list.
 */
public class Login extends BaseActivity {

    private EditText txtUserName, txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of a token is checked, not whether it is still accepted; an empty
        // string counts as logged out.
        if (!Utility.getStringPreference(this, "user_token", "").isEmpty()) {
            showEvents();
            // Returning before setContentView leaves the text fields null, and nothing on this
            // path uses them.
            return;
        }
        setContentView(R.layout.activity_login);
        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed but the password is sent exactly as typed, so spaces
                // around a password are kept.
                new LoginAsyncTask().execute(txtUserName.getText().toString().trim(), txtPassword.getText().toString());
            }
        });
    }

    private void showEvents() {
        startActivity(new Intent(this, EventList.class));
        finish();
    }

    private class LoginAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        private String userName;

        @Override
        protected void onPreExecute() {
            // The wait dialog is created non-cancelable, so it blocks further taps on the button
            // until hideWait runs.
            showWait("Logging in...");
        }

        @Override
        protected String doInBackground(String... params) {
            userName = params[0];
            if (!new MyNetwork(Login.this).isConnected()) return null;
            LLConnection con = new LLConnection(Login.this);
            Request request = new Request("login");
            request.addParam("postTime", con.getPublicKey());
            request.addParam("hash", con.getApiHash());
            request.addParam("username", params[0]);
            request.addParam("password", params[1]);
            request.addParam("systemId", "3");
            // Sent with post, where EventList's fetch uses get.
            Response response = new RestClient(con.getBaseUrl()).post(request);
            return response == null ? null : response.getResponse();
        }

        @Override
        protected void onPostExecute(String result) {
            hideWait();
            if (result == null) {
                ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
                return;
            }
            try {
                JSONObject responseObj = new JSONObject(result);
                LoginDataBean responseBean = new LoginDataBean();
                responseBean.setIsError(responseObj.getString("isError"));
                // errorMessage is read with getString even on success, so a reply without that key
                // throws into the catch and is reported as a network issue.
                responseBean.setErrorMessage(responseObj.getString("errorMessage"));
                if (!responseBean.getIsError().equalsIgnoreCase("false")) {
                    ShowSimpleDialog("Error", responseBean.getErrorMessage(), false);
                    return;
                }
                JSONObject loginDetails = responseObj.getJSONObject("loginDetails");
                // All three preferences are saved before showEvents because EventList sends the
                // token and deviceId with its own request.
                Utility.setStringPreference(Login.this, "user_token", loginDetails.getString("token"));
                Utility.setStringPreference(Login.this, "deviceId", loginDetails.getString("deviceId"));
                Utility.setStringPreference(Login.this, "userName", userName);
                showEvents();
            } catch (Exception e) {
                // A missing loginDetails object or a non-JSON body also lands here, under the
                // generic network message.
                ShowSimpleDialog("Error", "Network Issue. Please check your network Settings", false);
            }
        }
    }
}
