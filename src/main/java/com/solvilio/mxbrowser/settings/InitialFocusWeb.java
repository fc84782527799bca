/*
 * Lets the user choose a web page whose input fields will be offered as initial-focus targets,
 * then hands that page to InitialFocusWebPicker. The activity only hosts InitialFocusWebFragment,
 * which reads the saved custom URL from default shared preferences and the home URL from the
 * browser configuration named by the "configurationID" extra. The URL field writes straight back
 * to shared preferences, and the "Use Home URL" box switches which URL is shown and used.
 * "Continue" normalises the chosen URL and starts the picker with that URL and the same
 * configuration ID.
 */
package com.solvilio.mxbrowser.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.R;

public class InitialFocusWeb extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The fragment reads the configuration ID from this activity's intent, so the extra must
        // be set by whoever starts this activity.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new InitialFocusWebFragment())
                .commit();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow behaves like the back key; the event is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class InitialFocusWebFragment extends PreferenceFragment {
        /**
         * Taken from the hosting activity's intent, 0 when the extra is absent, and passed
         * unchanged to the picker.
         */
        long configurationID;

        /**
         * Current custom URL; kept in step with the edit field by its change listener and read by
         * Continue.
         */
        private String url = "";
        /**
         * Home URL of the configuration, read once in onCreate and not refreshed while the screen
         * stays open.
         */
        private String homeUrl = "";

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_empty);
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            configurationID = getActivity().getIntent().getLongExtra("configurationID", 0);

            // Load saved values
            SharedPreferences sharedPreferences = MXBrowserApplication.androidModule.provideDefaultSharedPreferences();
            // The edit field below uses this same key but is not persistent, so this value is
            // written only by the field's change listener.
            url = sharedPreferences.getString(getResources().getString(R.string.setting_initial_focus_custom_url), "");
            homeUrl = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID).getBrowserSettings().getUrl();

            // With no saved custom URL the field starts with the home URL, so Continue has a
            // candidate before the user types anything.
            if (url.equals("")) {
                url = homeUrl;
            }

            // Now start the preferences
            final EditTextPreference prefWebPage = new EditTextPreference(getActivity());
            prefWebPage.setTitle("Enter web page URL");
            // Persistence is off for all three preferences; their state lives in the fields and is
            // saved by hand where needed.
            prefWebPage.setPersistent(false);
            prefWebPage.setSummary(url);
            prefWebPage.setKey(getResources().getString(R.string.setting_initial_focus_custom_url));
            prefWebPage.setText(url);
            prefWebPage.setDialogTitle(prefWebPage.getTitle());
            // Not persistent and never set, so the box starts unchecked each time the screen opens
            // and the edit field starts enabled.
            final CheckBoxPreference prefHome = new CheckBoxPreference(getActivity());
            prefHome.setTitle("Use Home URL");
            prefHome.setPersistent(false);
            final Preference continuePref = new Preference(getActivity());
            continuePref.setTitle("Continue");
            continuePref.setPersistent(false);

            prefWebPage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Returning true lets the field keep the new text; the summary and stored
                    // value are updated here because persistence is off.
                    url = (String) o;
                    prefWebPage.setSummary(url);
                    MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit()
                            .putString(getResources().getString(R.string.setting_initial_focus_custom_url), url).apply();
                    return true;
                }
            });

            prefHome.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean useHome = (Boolean)o;
                    // While the box is checked the custom URL is kept but the summary shows the
                    // home URL, so unchecking brings the custom one back.
                    prefWebPage.setEnabled(!useHome);
                    if (prefWebPage.isEnabled())
                        prefWebPage.setSummary(url);
                    else
                        prefWebPage.setSummary(homeUrl);
                    return true;
                }
            });

            continuePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (prefHome.isChecked()) {
                        // Use the home URL
                        if (homeUrl.startsWith("http://") || homeUrl.startsWith("https://")) {
                            // Valid URL, use it
                            openPickerForURL(homeUrl);

                        } else if (Patterns.WEB_URL.matcher("http://"+homeUrl).matches()) {
                            // Invalid URL, but we can prepend http:// and try
                            openPickerForURL("http://"+homeUrl);

                        } else {
                            // Invalid URL and we can't do anything
                            showMessage("Invalid Home URL");
                        }

                    } else {
                        // Not using the home URL
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            // Valid URL, use it
                            openPickerForURL(url);

                        } else if (Patterns.WEB_URL.matcher("http://"+url).matches()) {
                            // Invalid URL, but we can prepend http:// and try
                            openPickerForURL("http://"+url);

                        } else {
                            // Invalid URL and we can't do anything
                            showMessage("Invalid URL");
                        }

                    }
                    // The click is reported as handled whether or not the picker was started.
                    return true;
                }
            });

            preferenceScreen.addPreference(prefWebPage);
            preferenceScreen.addPreference(prefHome);
            preferenceScreen.addPreference(continuePref);
        }

        /**
         * Shows a one-button error dialog; dismissing it leaves the user on this screen.
         */
        private void showMessage(String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog alert = builder.setTitle(R.string.alert_error)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dismiss, null)
                    .create();
            alert.show();
        }

        /**
         * The picker reads both extras: the page to load and the configuration whose settings it
         * filters by and updates.
         */
        private void openPickerForURL(String url) {
            Intent intent = new Intent(getActivity(), InitialFocusWebPicker.class);
            intent.putExtra("url", url);
            intent.putExtra("configurationID", configurationID);
            getActivity().startActivity(intent);
        }
    }
}
