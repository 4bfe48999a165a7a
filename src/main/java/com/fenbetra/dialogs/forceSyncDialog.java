/*
 * Offers a single button that requests an immediate sync of the registrants provider for the
 * selected event. The click only posts work to a Handler and dismisses: runnableLoad issues the
 * sync request, and showStatus then shows statusMsg through the Options activity. statusMsg is
 * shared between these steps and is read when showStatus runs, not when it is posted.
 */
package com.fenbetra.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.fenbetra.promoters.Options;
import com.fenbetra.promoters.R;
import com.fenbetra.utility.Utility;

/**
 * Dialog for forcing a sync
 */
public class forceSyncDialog extends DialogFragment {

    private Button btnForceSync;
    private Context context;
    private Dialog dialog;
    /**
     * Bound to the looper of the thread that creates the fragment. Posted runnables run in order,
     * after the current click handler returns.
     */
    private Handler handler = new Handler();
    private String statusMsg;
    
    public forceSyncDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.force_sync_dialog, container);
        context = getActivity();
        getDialog().setTitle("Forcing Sync");

        btnForceSync = (Button) v.findViewById(R.id.btnSyncNow);

        btnForceSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting order matters: the load runs first, then the status. If the sync request
                // throws, statusMsg becomes "Sync didn't work" before the queued status runs, so
                // the failure text is shown twice, counting the extra post in the catch.
                handler.post(runnableLoad);
                statusMsg = "Synchronizing";
                handler.post(showStatus);
                dialog.dismiss();
            }
        });

        return v;
    }

    private void syncDataLoad () {
        try {
            Bundle params = new Bundle();
            // These bundle keys match the framework's force and expedited sync extras, alongside
            // the event id and the stored device id and user token.
            params.putBoolean("force", true);
            params.putBoolean("expedited", true);
            params.putInt("eventId", ((Options) getActivity()).selectedEvent.getEventId());
            params.putString("deviceId", Utility.getStringPreference(context, "deviceId", ""));
            params.putString("userToken", Utility.getStringPreference(context, "user_token", ""));
            ContentResolver.requestSync(((Options) getActivity()).mAccount, "com.fenbetra.provider.registrants", params);
        } catch (Exception e){
            statusMsg = "Sync didn't work";
            handler.post(showStatus);
            e.printStackTrace();
        }
    }

    private Runnable runnableLoad = new Runnable() {
        @Override
        public void run() {
            try {
                syncDataLoad();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private Runnable showStatus = new Runnable() {
        @Override
        public void run() {
            try {
                ((Options) getActivity()).displayMessage(statusMsg);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

}
