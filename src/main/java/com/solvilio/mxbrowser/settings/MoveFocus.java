/*
 * Lets the user choose one of three values for a stored browser configuration's
 * next-focused-input-field setting. The activity hosts a preference fragment that loads the
 * configuration by the ID in the launching intent. The fragment builds three radio preferences
 * from two parallel string arrays and checks the one whose key matches the stored value. A click
 * on any of them rechecks the group and writes the clicked key back through the configuration data
 * store.
 */
package com.solvilio.mxbrowser.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;
import com.solvilio.mxbrowser.settings.custompreferences.RadioButtonPreference;

public class MoveFocus extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Replacing android.R.id.content puts the fragment over the whole content area rather than
        // inside a view of the inflated layout.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new MoveFocusFragment()).commit();

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back, but the call still falls through to super.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    public static class MoveFocusFragment extends PreferenceFragment {
        RadioButtonPreference prefMoveNext;
        RadioButtonPreference prefMovePrevious;
        RadioButtonPreference prefDoNothing;

        BrowserConfiguration browserConfiguration;
        long configurationID;

        // Keeps only the clicked option checked and stores its key in the configuration
        Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only the clicked option ends up checked; clicking prefDoNothing, for example,
                // unchecks the other two.
                prefMoveNext.setChecked(preference == prefMoveNext);
                prefMovePrevious.setChecked(preference == prefMovePrevious);
                prefDoNothing.setChecked(preference == prefDoNothing);

                // The stored key comes from next_focus_values, so it is the same value onCreate
                // compares against when it reopens.
                browserConfiguration.getNavigationSettings().setNextFocusedInputField(preference.getKey());
                // The configuration is saved on every click, including a click on the option that
                // is already checked.
                MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().updateConfiguration(browserConfiguration);

                return true;
            }
        };

        /**
         * The framework re-creates fragments through this public no-argument constructor, so it
         * must stay.
         */
        public MoveFocusFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_empty);
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // If the intent has no configurationID extra, 0 is used as the ID.
            configurationID = getActivity().getIntent().getLongExtra("configurationID", 0);

            browserConfiguration = MXBrowserApplication.androidModule.
                    provideBrowserConfigurationDataStore().getConfiguration(configurationID);

            // These arrays are parallel: the title at index i pairs with the key at index i, and
            // each needs at least three entries.
            String[] focus = getActivity().getResources().getStringArray(R.array.next_focus);
            String[] focusValues = getActivity().getResources().getStringArray(R.array.next_focus_values);
            // The stored value must be non-null because equals is called on it; if it matches no
            // key, no option starts checked.
            String currentFocusSetting = browserConfiguration.getNavigationSettings().getNextFocusedInputField();

            prefMoveNext = new RadioButtonPreference(getActivity());
            prefMoveNext.setTitle(focus[0]);
            // Keeps the choice out of SharedPreferences, so the configuration data store is its
            // only store.
            prefMoveNext.setPersistent(false);
            prefMoveNext.setKey(focusValues[0]);
            prefMoveNext.setChecked(currentFocusSetting.equals(prefMoveNext.getKey()));

            prefMovePrevious = new RadioButtonPreference(getActivity());
            prefMovePrevious.setTitle(focus[1]);
            prefMovePrevious.setPersistent(false);
            prefMovePrevious.setKey(focusValues[1]);
            prefMovePrevious.setChecked(currentFocusSetting.equals(prefMovePrevious.getKey()));

            prefDoNothing = new RadioButtonPreference(getActivity());
            prefDoNothing.setTitle(focus[2]);
            prefDoNothing.setPersistent(false);
            prefDoNothing.setKey(focusValues[2]);
            prefDoNothing.setChecked(currentFocusSetting.equals(prefDoNothing.getKey()));

            prefMoveNext.setOnPreferenceClickListener(preferenceClickListener);
            prefMovePrevious.setOnPreferenceClickListener(preferenceClickListener);
            prefDoNothing.setOnPreferenceClickListener(preferenceClickListener);

            // The order of these calls sets the on-screen order of the options.
            preferenceScreen.addPreference(prefMoveNext);
            preferenceScreen.addPreference(prefMovePrevious);
            preferenceScreen.addPreference(prefDoNothing);
        }
    }
}
