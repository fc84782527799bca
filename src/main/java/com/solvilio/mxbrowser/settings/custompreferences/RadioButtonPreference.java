package com.solvilio.mxbrowser.settings.custompreferences;

import android.content.Context;
import android.preference.CheckBoxPreference;

import com.solvilio.mxbrowser.R;

/**
 * A checkable preference shown with a radio button. A click checks it; it is unchecked only by
 * code, when another option of its group is chosen.
 */
public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_widget_radio);
    }

    @Override
    protected void onClick() {
        if (!isChecked()) {
            super.onClick();
        }
    }
}
