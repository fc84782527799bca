package com.solvilio.mxbrowser.settings.custompreferences;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A SwitchPreference whose title wraps onto more lines instead of being cut.
 */
public class MultiLineSwitchPreference extends SwitchPreference {

    public MultiLineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((TextView) view.findViewById(android.R.id.title)).setSingleLine(false);
    }
}
