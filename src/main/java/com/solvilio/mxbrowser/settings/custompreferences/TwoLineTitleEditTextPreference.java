package com.solvilio.mxbrowser.settings.custompreferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An EditTextPreference whose title takes up to two lines. Settings gives it the
 * alert_copy_configuration dialog layout and handles that dialog's fields itself.
 */
public class TwoLineTitleEditTextPreference extends EditTextPreference {

    public TwoLineTitleEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setMaxLines(2);
    }

    /**
     * The dialog layout has no place for the preference's own EditText, which showDialog still
     * focuses, so it is added hidden.
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }
}
