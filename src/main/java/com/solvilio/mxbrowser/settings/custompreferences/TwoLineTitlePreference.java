package com.solvilio.mxbrowser.settings.custompreferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A Preference whose title takes up to two lines.
 */
public class TwoLineTitlePreference extends Preference {

    public TwoLineTitlePreference(Context context) {
        super(context);
    }

    public TwoLineTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setMaxLines(2);
    }
}
