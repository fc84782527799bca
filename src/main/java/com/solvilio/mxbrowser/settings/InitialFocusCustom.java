/*
 * Offers two ways to set a custom initially focused field: from a web page, or by defining the
 * field by hand. Each row starts its activity and forwards the configurationID extra this screen
 * received, so the chosen screen edits the same configuration. Both activities are started without
 * requesting a result. When this screen finishes, InitialFocus, which opened it for a result,
 * refreshes from the store.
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

import com.solvilio.mxbrowser.R;

public class InitialFocusCustom extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new InitialFocusCustomFragment())
                .commit();

        // Null when the theme provides no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes back like the Back key, then the item is still passed to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class InitialFocusCustomFragment extends PreferenceFragment
    {
        long   configurationID;
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_empty);
            final PreferenceScreen preferenceScreen = this.getPreferenceScreen();
            // 0 when the extra is missing; it is forwarded unchanged to both child screens.
            configurationID = getActivity().getIntent().getLongExtra("configurationID",0);

            Preference prefWebUrl = new Preference(getActivity());
            prefWebUrl.setTitle("Web Page URL");
            // An action-only row: it is non-persistent and stores no value of its own.
            prefWebUrl.setPersistent(false);
            prefWebUrl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), InitialFocusWeb.class);
                    intent.putExtra("configurationID", configurationID);
                    // Plain startActivity, so this screen never learns what was chosen on the web
                    // page.
                    getActivity().startActivity(intent);
                    return true;
                }
            });

            Preference prefDefineField = new Preference(getActivity());
            prefDefineField.setTitle("Define focused input field");
            prefDefineField.setPersistent(false);
            prefDefineField.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), InitialFocusDefine.class);
                    intent.putExtra("configurationID", configurationID);
                    // InitialFocusDefine writes its field and the custom focus mode straight into
                    // the configuration, which is how the choice reaches InitialFocus.
                    getActivity().startActivity(intent);
                    return true;
                }
            });

            preferenceScreen.addPreference(prefWebUrl);
            preferenceScreen.addPreference(prefDefineField);
        }
    }
}
