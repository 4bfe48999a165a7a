/*
 * A dialog that shows a loading indicator, a message and up to two buttons. A button click posts a
 * SimpleMessageEvent with that button's action code on the default EventBus, so subscribers decide
 * what happens. Settings arrive either from the arguments bundle, read once in onCreateView, or
 * later through setupDialog. Both paths need the views to be inflated first, since setupDialog
 * skips everything while either button is null. Dismissing the dialog hides the indicator before
 * the base class closes it.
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
import android.widget.Button;
import android.widget.TextView;

import com.fenbetra.objects.SimpleMessageEvent;
import com.fenbetra.promoters.R;
import com.wang.avi.AVLoadingIndicatorView;

import org.greenrobot.eventbus.EventBus;

public class ConnectDevice extends DialogFragment {

    private AVLoadingIndicatorView ind;
    private TextView txtMsg;
    private Button btn1;
    private Button btn2;
    /**
     * The process-wide default EventBus; clicks reach the host only through events posted here,
     * never through direct calls.
     */
    private EventBus bus = EventBus.getDefault();

    public ConnectDevice() {}

    public void hideDialog(){
        dismiss();
    }

    public void showDialog(){
        // Only re-shows a dialog that already exists; before onCreateDialog has run, getDialog()
        // is null and the call does nothing.
        if(!isVisible() && getDialog() != null){
            getDialog().show();
        }
    }

    public void changeMessage(String msg){
        // txtMsg is set only in onCreateView, so calling this earlier throws a
        // NullPointerException.
        txtMsg.setText(msg);
    }

    public void setupDialog(boolean showBtn1, String btn1Caption, final int btn1Action, boolean showBtn2, String btn2Caption, final int btn2Action, boolean showAnimation, String message){

        // Before the views are inflated, the whole setup is skipped, including the message text.
        // Those settings are lost, not applied later.
        if(btn1 != null && btn2 != null) {

            if (showBtn1) {
                btn1.setVisibility(View.VISIBLE);
                btn1.setText(btn1Caption);
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event text is empty, so subscribers can tell the buttons apart only
                        // by the action code. The code is captured when this listener is built,
                        // and a later setupDialog call replaces the listener.
                        bus.post(new SimpleMessageEvent("", btn1Action));
                    }
                });
            } else {
                // GONE takes the button out of the layout instead of leaving an empty gap.
                btn1.setVisibility(View.GONE);
            }
            if (showBtn2) {
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(btn2Caption);
                btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bus.post(new SimpleMessageEvent("", btn2Action));
                    }
                });
            } else {
                btn2.setVisibility(View.GONE);
            }
            if (showAnimation) {
                ind.show();
            } else {
                ind.hide();
            }

            changeMessage(message);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dereferences ind, so the dialog must have gone through onCreateView before it is
        // dismissed.
        ind.hide();
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            // Android requires requestFeature to be called before content is added to the window;
            // onCreateDialog runs before the inflated view is attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.connect_device_dialog, container);
        ind = (AVLoadingIndicatorView) rootView.findViewById(R.id.indicator);
        txtMsg = (TextView) rootView.findViewById(R.id.txtMessage);
        btn1 = (Button) rootView.findViewById(R.id.btn1);
        btn2 = (Button) rootView.findViewById(R.id.btn2);

        Bundle bd = getArguments();
        // All eight keys must be present. If any one is missing, none are applied and the layout
        // defaults show until setupDialog is called.
        if(bd != null && bd.containsKey("showBtn1") && bd.containsKey("showBtn2") && bd.containsKey("message") && bd.containsKey("btn1Text") && bd.containsKey("btn2Text") && bd.containsKey("showAnimation") && bd.containsKey("btn1Action") && bd.containsKey("btn2Action")) {
            final boolean showBtn1 = bd.getBoolean("showBtn1");
            final boolean showBtn2 = bd.getBoolean("showBtn2");
            final String message = bd.getString("message");
            final String btn1Text = bd.getString("btn1Text");
            final String btn2Text = bd.getString("btn2Text");
            final boolean showAnimation = bd.getBoolean("showAnimation");
            final int btn1Action = bd.getInt("btn1Action");
            final int btn2Action = bd.getInt("btn2Action");

            setupDialog(showBtn1, btn1Text, btn1Action, showBtn2, btn2Text, btn2Action, showAnimation, message);

        }

        return rootView;
    }
}
