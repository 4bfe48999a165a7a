package com.fenbetra.extensions;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * clearableEditText that reports text changes and the clear button to one listener.
 */
public class clearableEditTextNormal extends clearableEditText {

    /** Text changes as a TextWatcher hears them, plus a tap on the clear button. */
    public interface clearableEditTextListener extends TextWatcher {
        void onClearText();
    }

    private clearableEditTextListener listener;

    public clearableEditTextNormal(Context context) {
        super(context);
    }

    public clearableEditTextNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public clearableEditTextNormal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClearableEditTextListener(clearableEditTextListener l) {
        if (listener != null) {
            removeTextChangedListener(listener);
        }
        listener = l;
        addTextChangedListener(l);
    }

    @Override
    protected void onClearText() {
        if (listener != null) {
            listener.onClearText();
        }
    }
}
