package com.fenbetra.promoters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Base of the start screens: a message dialog and a wait dialog.
 */
public class BaseActivity extends Activity {

    private ProgressDialog waitDialog;

    /**
     * Shows a message with an OK button; with closeScreen true, OK also closes this screen.
     */
    public void ShowSimpleDialog(String title, String message, final boolean closeScreen) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (closeScreen) finish();
                    }
                }).show();
    }

    public void showWait(String message) {
        hideWait();
        waitDialog = ProgressDialog.show(this, "", message, true, false);
    }

    public void hideWait() {
        if (waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
        waitDialog = null;
    }
}
