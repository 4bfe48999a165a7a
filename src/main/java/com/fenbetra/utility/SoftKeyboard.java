package com.fenbetra.utility;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Tells when the soft keyboard opens or closes, by watching the height of the screen's root layout
 * (the window shrinks while the keyboard is up), and closes it on request.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }

    private final ViewGroup layout;
    private final InputMethodManager im;
    private SoftKeyboardChanged callback;
    private int fullHeight;
    private boolean shown;

    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        this.im = im;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    public void closeSoftKeyboard() {
        im.hideSoftInputFromWindow(layout.getWindowToken(), 0);
    }

    public void unRegisterSoftKeyboardCallback() {
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        callback = null;
    }

    @Override
    public void onGlobalLayout() {
        int height = layout.getHeight();
        fullHeight = Math.max(fullHeight, height);
        // the keyboard takes well over a few lines of the screen
        boolean nowShown = height < fullHeight * 3 / 4;
        if (nowShown == shown || callback == null) return;
        shown = nowShown;
        if (shown) callback.onSoftKeyboardShow();
        else callback.onSoftKeyboardHide();
    }
}
