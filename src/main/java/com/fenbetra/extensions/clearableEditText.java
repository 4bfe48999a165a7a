/*
 * Adds a tap-to-clear button to an EditText by placing a drawable in the right compound-drawable
 * slot whenever the text is non-empty. A TextWatcher re-checks the slot after every edit.
 * onTouchEvent treats a release inside the button's band at the right edge as a clear and calls
 * the onClearText hook that subclasses override.
 */
package com.fenbetra.extensions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its end, shown while the field holds text. A tap on the
 * button empties the field.
 */
public class clearableEditText extends EditText {

    private Drawable clearButton;

    public clearableEditText(Context context) {
        super(context);
        init();
    }

    public clearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public clearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearButton = getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // natural size here.
        clearButton.setBounds(0, 0, clearButton.getIntrinsicWidth(), clearButton.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                showClearButton();
            }
        });
        // Covers text that the superclass constructor set before the watcher existed.
        showClearButton();
    }

    private void showClearButton() {
        Drawable[] d = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and replaces only the right one.
        setCompoundDrawables(d[0], d[1], length() > 0 ? clearButton : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - clearButton.getBounds().width()) {
            setText("");
            onClearText();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Called after the clear button emptied the field. */
    protected void onClearText() { }
}
