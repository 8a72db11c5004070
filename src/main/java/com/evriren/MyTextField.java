/*
 * Builds an EditText from the engine's font, pixel size, colour, length limit and input flags, and
 * passes its text to the engine on the game thread. Each edit sends the whole current text as
 * unfinished; Done, Enter or finishEditing sends it finished, hides the soft keyboard and takes
 * the view out of its parent. mFinished makes finishing happen once and blocks any unfinished
 * report after it. The static msCurrent holds the field built last, which is the one removeForced
 * ends silently.
 */
package com.evriren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The engine's native text field. Every change reaches the engine unfinished through
 * AMTRoot.onTextEntered; finishing reports the text finished once and removes the field.
 * type is the Android input class (InputType.TYPE_CLASS_*), 0 for plain text.
 */
public class MyTextField extends EditText {
    /**
     * Building a new field replaces this, so an older field still on screen can no longer be
     * reached by removeForced.
     */
    private static MyTextField msCurrent = null;

    private final long mCallback;
    private boolean mFinished = false;

    public MyTextField(Context context, Typeface font, int fontSize, int color, String text, int maxChars, long callback,
                       int type, boolean isMultiline, boolean isPassword, boolean isBorderLess) {
        super(context);
        mCallback = callback;

        if (font != null)
            setTypeface(font);
        // With COMPLEX_UNIT_PX the size is taken as raw pixels, with no sp or density scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // Like renderText: the low 24 bits are the colour, always opaque.
        setTextColor(Color.rgb((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff));
        if (maxChars > 0)
            setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });

        // With type 0 the class is plain text, so the password flag below gives a text password
        // field.
        int inputType = type != 0 ? type : InputType.TYPE_CLASS_TEXT;
        if (isMultiline)
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if (isPassword)
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        setInputType(inputType);
        setSingleLine(!isMultiline);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (isBorderLess)
            setBackground(null);

        // Set before the watcher is added, so the starting text is not reported to the engine as
        // an edit.
        setText(text);
        setFocusableInTouchMode(true);

        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                report(s.toString(), false);
            }
        });
        setOnEditorActionListener((view, actionId, event) -> {
            // Some keyboards send a raw Enter key instead of the Done action; only its key-down is
            // acted on.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                finishEditing(false);
                return true;
            }
            return false;
        });

        msCurrent = this;
    }

    /**
     * Ends editing and removes the field. The text is reported finished once, unless silent: the
     * engine itself asked for the removal.
     */
    public void finishEditing(boolean silent) {
        if (mFinished)
            return;
        // Set before anything else, so an edit event raised while the view is being removed is
        // dropped by report.
        mFinished = true;
        if (!silent)
            report(getText().toString(), true);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        // Cleared only when this is still the tracked field, so finishing an older field does not
        // forget a newer one.
        if (msCurrent == this)
            msCurrent = null;
    }

    public static void removeForced() {
        if (msCurrent != null)
            msCurrent.finishEditing(true);
    }

    private void report(final String text, final boolean isFinished) {
        if (mFinished && !isFinished)
            return;
        // With no activity the report is dropped; otherwise onTextEntered runs on the game thread
        // rather than the UI thread that raised the change.
        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            activity.runInGameThread(() -> AMTRoot.onTextEntered(text, mCallback, isFinished));
    }
}
