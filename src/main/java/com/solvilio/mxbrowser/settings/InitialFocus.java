/*
 * Lets the user choose how a browser configuration picks its initially focused input field: first,
 * last or custom. InitialFocus hosts InitialFocusFragment, which shows three radio rows keyed by
 * the initial_focus_values entries and stores the first two choices straight in the configuration
 * data store. Choosing custom opens InitialFocusCustom for a result through the activity, so the
 * answer arrives in InitialFocus.onActivityResult. That method re-reads the stored value and
 * re-checks the matching row. The custom mode itself is stored only when InitialFocusDefine saves
 * a field.
 */
package com.solvilio.mxbrowser.settings;

import android.content.Intent;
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

public class InitialFocus extends AppCompatActivity
{
    /**
     * Kept so onActivityResult can ask the fragment to refresh its radio state.
     */
    private InitialFocusFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        fragment = new InitialFocusFragment();

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();

        // getSupportActionBar returns null when the theme provides no action bar, hence the check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves like Back, and the item is still passed to super afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class InitialFocusFragment extends PreferenceFragment
    {
        long   configurationID;
        BrowserConfiguration browserConfiguration;

        RadioButtonPreference       prefFocusFirst;
        RadioButtonPreference       prefFocusLast;
        RadioButtonPreference       prefFocusCustom;

        /**
         * Created along with the fragment, before onCreate assigns the three rows. It only runs on
         * clicks, which come after the rows exist.
         */
        Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Checks exactly the tapped row and unchecks the other two, so the three act as
                // one radio group. Example: tapping the last-field row gives false, true, false.
                prefFocusFirst.setChecked(preference == prefFocusFirst);
                prefFocusLast.setChecked(preference == prefFocusLast);
                prefFocusCustom.setChecked(preference == prefFocusCustom);
                if (preference == prefFocusCustom)   // custom selected? create a new activity and get the return results in onActivityResult
                {
                    Intent intent = new Intent(getActivity(),InitialFocusCustom.class);
                    intent.putExtra("configurationID", configurationID);
                    // Started through the activity rather than the fragment, so request code 1234
                    // returns to InitialFocus.onActivityResult. The custom row is already checked
                    // at this point, but nothing has been stored yet.
                    getActivity().startActivityForResult(intent, 1234);
                }
                else
                {
                    // Read again, so a custom field saved meanwhile by InitialFocusDefine or the
                    // web picker is kept. The preference key is the stored value, taken from
                    // initial_focus_values.
                    browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);
                    browserConfiguration.getNavigationSettings()
                            .setInitiallyFocusedInputField(preference.getKey());

                    MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore()
                            .updateConfiguration(browserConfiguration);
                }
                return true;
            }
        };

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_empty);
            final PreferenceScreen preferenceScreen = this.getPreferenceScreen();
            // 0 when the extra is missing.
            configurationID = getActivity().getIntent().getLongExtra("configurationID",0);
            browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);

            // Both arrays need at least three entries. Title i labels the row whose key is value
            // i, and that key is the value that gets stored.
            String[] initialFocusSettingTitles = getActivity().getResources().getStringArray(R.array.initial_focus);
            String[] initialFocusSettingValues = getActivity().getResources().getStringArray(R.array.initial_focus_values);

            prefFocusFirst = new RadioButtonPreference(getActivity());
            prefFocusFirst.setTitle(initialFocusSettingTitles[0]);
            prefFocusFirst.setKey(initialFocusSettingValues[0]);
            prefFocusFirst.setPersistent(false);

            prefFocusLast = new RadioButtonPreference(getActivity());
            prefFocusLast.setTitle(initialFocusSettingTitles[1]);
            prefFocusLast.setKey(initialFocusSettingValues[1]);
            prefFocusLast.setPersistent(false);

            prefFocusCustom = new RadioButtonPreference(getActivity());
            prefFocusCustom.setTitle(initialFocusSettingTitles[2]);
            prefFocusCustom.setKey(initialFocusSettingValues[2]);
            prefFocusCustom.setPersistent(false);

            prefFocusFirst.setOnPreferenceClickListener(preferenceClickListener);
            prefFocusLast.setOnPreferenceClickListener(preferenceClickListener);
            prefFocusCustom.setOnPreferenceClickListener(preferenceClickListener);

            preferenceScreen.addPreference(prefFocusFirst);
            preferenceScreen.addPreference(prefFocusLast);
            preferenceScreen.addPreference(prefFocusCustom);

            // Runs after the rows exist, because it sets their checked state.
            checkCurrentSetting();
        }

        /**
         * Compares the stored value with each row key; a value matching none of them leaves all
         * three rows unchecked. Example: after InitialFocusDefine stores initial_focus_values[2],
         * only the custom row ends up checked.
         */
        void checkCurrentSetting()
        {
            String value = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID).getNavigationSettings().getInitiallyFocusedInputField();
            prefFocusFirst.setChecked(value.equals(prefFocusFirst.getKey()));
            prefFocusLast.setChecked(value.equals(prefFocusLast.getKey()));
            prefFocusCustom.setChecked(value.equals(prefFocusCustom.getKey()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code. If the user left the custom screens without
        // saving, the stored value is unchanged, so the custom row checked on click is unchecked
        // again and the stored choice is re-checked.
        fragment.checkCurrentSetting();
    }

}
