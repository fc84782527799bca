/*
 * Shows one checkbox per input type from the input_types resource and saves the checked set as the
 * allowed input types of the configuration named by the "configurationID" extra.
 * InputTypesFragment starts from the configuration's stored set, or from
 * input_types_default_enabled when none is stored, and writes the full set back after every
 * change. InitialFocusWebPicker uses this set to decide which page fields can be chosen.
 */
package com.solvilio.mxbrowser.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class InputTypes extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new InputTypesFragment())
                .commit();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class InputTypesFragment extends PreferenceFragment {
        BrowserConfiguration browserConfiguration;
        Set<String> selectedTypes;
        long configurationID;


        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_empty);
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            configurationID = getActivity().getIntent().getLongExtra("configurationID", 0);
            browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);

            // A null result means no set has been stored; the defaults below are shown but saved
            // only once a box is toggled.
            selectedTypes = browserConfiguration.getNavigationSettings().getAllowedInputTypes();

            // Handle the defaults
            if (selectedTypes == null) {
                String[] defaultTypes = getResources().getStringArray(R.array.input_types_default_enabled);
                selectedTypes = new HashSet<>(Arrays.asList(defaultTypes));
            } else {
                // Working on a new set keeps edits out of the set returned by the configuration
                // until setAllowedInputTypes hands it back.
                selectedTypes = new HashSet<>(selectedTypes);
            }

            // Build the checkboxes
            String[] keys = getResources().getStringArray(R.array.input_types);
            // For each input type, create and add the preference
            for (final String type : keys) {
                CheckBoxPreference preference = new CheckBoxPreference(getActivity());
                preference.setTitle(type);
                preference.setPersistent(false);
                // A stored type missing from input_types gets no checkbox but stays in the set and
                // is saved back unchanged.
                preference.setChecked(selectedTypes.contains(type));

                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean checked = (boolean) o;
                        // The contains checks mean adding a type already present or removing one
                        // already absent changes nothing.
                        if (checked && !selectedTypes.contains(type)) {
                            selectedTypes.add(type);

                        } else if (!checked && selectedTypes.contains(type)) {
                            selectedTypes.remove(type);
                        }

                        // The same set object is stored each time and the whole configuration
                        // updated, so every toggle is saved at once.
                        browserConfiguration.getNavigationSettings().setAllowedInputTypes(selectedTypes);
                        MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().updateConfiguration(browserConfiguration);
                        return true;
                    }
                });

                preferenceScreen.addPreference(preference);
            }
        }
    }
}
