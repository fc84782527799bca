/*
 * Edits the custom initially focused field of a browser configuration, either as an input name or
 * as a DOM attribute name and value. onCreate parses the stored JSON and seeds attName, attValue
 * and the mode from it. It then builds four rows and shows either the name row or the two DOM
 * rows, with the checkbox last. Each edit updates the shared attName or attValue and calls
 * saveSettings. saveSettings writes the JSON and the custom focus mode back to the data store, but
 * only once the fields that mode needs are non-empty.
 */
package com.solvilio.mxbrowser.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialFocusDefine extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new InitialFocusDefineFragment())
                .commit();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class InitialFocusDefineFragment extends PreferenceFragment
    {
        long   configurationID;
        BrowserConfiguration  browserConfiguration;

        /**
         * Shared by both name rows and by saveSettings. They start empty, so a missing or
         * unparsable stored value leaves nothing to save.
         */
        private String     attName = "";
        private String     attValue = "";

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_empty);
            configurationID = getActivity().getIntent().getLongExtra("configurationID",0);
            // Loaded once; every saveSettings call writes this same object back.
            browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);

            final PreferenceScreen screen = this.getPreferenceScreen();

            // The input-name mode is the default when the stored JSON holds neither form.
            boolean useDom = false;

            // Invalid JSON throws JSONException, which is swallowed below, so the empty defaults
            // and the name mode stay in place.
            try
            {
                // Accepted forms are {"name": ...} or {"attribute": ..., "value": ...}, and "name"
                // wins when both are present. Example: {"attribute":"id","value":"login"} gives
                // useDom true, attName "id" and attValue "login".
                JSONObject object = new JSONObject(browserConfiguration.getNavigationSettings().getInitiallyFocusedCustomInputField());
                if ( object.has("name"))
                {
                    useDom = false;
                    attName = object.getString("name");
                    // The parsed values are also copied to shared preferences under the temporary
                    // keys that the rows use as their keys.
                    MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit().putString(getString(R.string.temp_setting_focus_custom_name),attName).apply();
                }
                else if ( object.has("attribute") && object.has("value"))
                {
                    useDom = true;
                    attName = object.getString("attribute");
                    attValue = object.getString("value");
                    MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit().putString(getString(R.string.temp_setting_focus_custom_name),attName).apply();
                    MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit().putString(getString(R.string.temp_setting_focus_custom_value),attValue).apply();
                }
            }
            catch (JSONException e)
            {
            }

            final EditTextPreference prefInputName = new EditTextPreference(getActivity());
            prefInputName.setTitle("Input name");
            prefInputName.setPersistent(false);
            prefInputName.setSummary(attName);
            // Uses the same key as prefDomName. Both rows are non-persistent and are kept in sync
            // by their listeners below.
            prefInputName.setKey(getString(R.string.temp_setting_focus_custom_name));
            prefInputName.setText(attName);
            prefInputName.setDialogTitle(prefInputName.getTitle());

            final EditTextPreference prefDomName = new EditTextPreference(getActivity());
            prefDomName.setTitle("DOM Attribute name");
            prefDomName.setPersistent(false);
            prefDomName.setSummary(attName);
            prefDomName.setKey(getString(R.string.temp_setting_focus_custom_name));
            prefDomName.setText(attName);
            prefDomName.setDialogTitle(prefDomName.getTitle());

            final EditTextPreference prefDomValue = new EditTextPreference(getActivity());
            prefDomValue.setTitle("DOM Attribute value");
            prefDomValue.setPersistent(false);
            prefDomValue.setSummary(attValue);
            prefDomValue.setKey(getString(R.string.temp_setting_focus_custom_value));
            prefDomValue.setText(attValue);
            prefDomValue.setDialogTitle(prefDomValue.getTitle());

            final CheckBoxPreference prefUseDom = new CheckBoxPreference(getActivity());
            prefUseDom.setTitle("Use DOM attribute");
            prefUseDom.setPersistent(false);
            prefUseDom.setChecked(useDom);

            // store the loaded values again and select the custom focus mode
            saveSettings(useDom);

            // Rebuilds the screen instead of toggling single rows, so the checkbox always stays
            // last. Switching saves in the new mode; if that mode's fields are still empty, the
            // stored mode does not change.
            prefUseDom.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    screen.removeAll();
                    // newValue is the checkbox's new checked state.
                    if ((Boolean)newValue)   // selected DOM Attribute
                    {
                        screen.addPreference(prefDomName);
                        screen.addPreference(prefDomValue);
                        saveSettings(true);
                    }
                    else
                    {
                        screen.addPreference(prefInputName);
                        saveSettings(false);
                    }
                    screen.addPreference(prefUseDom);
                    return true;
                }
            });

            prefInputName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Example: entering "q" stores {"name":"q"} and selects the custom focus mode.
                    attName = (String)newValue;
                    prefInputName.setSummary(attName);
                    // Both name fields show and edit the same attName.
                    prefDomName.setSummary(attName);
                    // Only the other row needs setText. For the edited row, the framework sets the
                    // text itself after the listener returns true.
                    prefDomName.setText(attName);
                    saveSettings(false);
                    return true;
                }
            });

            prefDomName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    attName = (String)newValue;
                    prefInputName.setSummary(attName);
                    prefInputName.setText(attName);
                    prefDomName.setSummary(attName);
                    saveSettings(true);
                    return true;
                }
            });

            // Example: with attName "id", entering "login" stores the attribute form. If attName
            // is still empty, saveSettings only logs and stores nothing.
            prefDomValue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    attValue = (String)newValue;
                    prefDomValue.setSummary(attValue);
                    saveSettings(true);
                    return true;
                }
            });

            // All four rows are added first and the unused ones removed afterwards, giving the
            // same order as the checkbox listener's rebuild.
            screen.addPreference(prefInputName);
            screen.addPreference(prefDomName);
            screen.addPreference(prefDomValue);
            screen.addPreference(prefUseDom);

            if ( useDom )
            {
                screen.removePreference(prefInputName);
            }
            else
            {
                screen.removePreference(prefDomName);
                screen.removePreference(prefDomValue);
            }

        }

        /**
         * The early returns leave the stored configuration untouched, focus mode included. DOM
         * mode needs both attName and attValue to be non-empty. Name mode needs only attName and
         * does not write attValue.
         */
        private void saveSettings(boolean useDomAttributes)
        {
            JSONObject object;

            if ( useDomAttributes)
            {
                if ( attName.equals("" ))
                {
                    Log.i("InitialFocusDefine", "Not saving, DOM Name is empty");
                    return;
                }

                if ( attValue.equals("" ))
                {
                    Log.i("InitialFocusDefine", "Not saving, DOM Value is empty");
                    return;
                }

                object = new JSONObject();
                try
                {
                    object.put("attribute", attName);
                    object.put("value", attValue);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                if ( attName.equals("" ))
                {
                    Log.i("InitialFocusDefine", "Not saving, Input Name is empty");
                    return;
                }

                object = new JSONObject();
                try
                {
                    object.put("name", attName);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            String[] initialFocusSettingValues = getResources().getStringArray(R.array.initial_focus_values);
            // Index 2 of initial_focus_values is the key InitialFocus uses for its custom row, so
            // every successful save also switches the configuration to custom focus.
            browserConfiguration.getNavigationSettings().setInitiallyFocusedInputField(initialFocusSettingValues[2]);

            browserConfiguration.getNavigationSettings().setInitiallyFocusedCustomInputField(object.toString());

            // The focus mode and the JSON field are persisted together in a single update of the
            // whole configuration.
            MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().updateConfiguration(browserConfiguration);
            Log.i("InitialFocusDefine","Saved");
        }

    }
}
