/*
 * Builds a settings list of four HTML insert points for one browser configuration and opens an
 * editor fragment for whichever row is tapped. onCreate creates the four rows once. Each row is
 * keyed by a string resource and titled from the html_inserts array. onResume reloads the
 * configuration from the data store and shows each stored insert as its row's summary. The editor
 * replaces this fragment on the back stack, so returning from it runs onResume again and values
 * stored in the meantime appear without rebuilding the rows.
 */
package com.solvilio.mxbrowser.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;
import com.solvilio.mxbrowser.settings.custompreferences.TwoLineTitlePreference;

public class HTMLInsertsFragment extends PreferenceFragment
{
    /**
     * Bundle keys under which the tapped row's preference key and its title are handed to
     * HTMLInsertsEditFragment.
     */
    public static final String EDIT_HTML_INSERT_FOR_KEY   = "prefKEY";
    public static final String EDIT_HTML_INSERT_TITLE    = "prefTITLE";

    /**
     * Read from the hosting activity's "configurationID" intent extra; it is 0 when the extra is
     * missing.
     */
    long   configurationID;
    BrowserConfiguration       browserConfiguration;

    TwoLineTitlePreference prefBeginningHead;
    TwoLineTitlePreference prefEndHead;
    TwoLineTitlePreference prefBeginningBody;
    TwoLineTitlePreference prefEndBody;

    String[]                    settingTitles;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The empty resource only supplies a screen, and the rows are added to it in code below.
        addPreferencesFromResource(R.xml.preferences_empty);
        final PreferenceScreen preferenceScreen = this.getPreferenceScreen();

        configurationID = getActivity().getIntent().getLongExtra("configurationID",0);

        // Needs at least four entries. Indices 0 to 3 title the rows in the order they are added
        // below, and a shorter array throws ArrayIndexOutOfBoundsException.
        settingTitles = getActivity().getResources().getStringArray(R.array.html_inserts);

        // One listener serves all four rows; the row's key is what tells the editor which insert
        // it handles.
        Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Bundle  bundle = new Bundle();
                bundle.putString(EDIT_HTML_INSERT_FOR_KEY,preference.getKey());
                bundle.putString(EDIT_HTML_INSERT_TITLE,String.valueOf(preference.getTitle()));
                Fragment htmlInsertsEdit = new HTMLInsertsEditFragment();
                htmlInsertsEdit.setArguments(bundle);

                // Replacing android.R.id.content and adding the transaction to the back stack lets
                // Back return to this list.
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, htmlInsertsEdit)
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        };

        prefBeginningHead = new TwoLineTitlePreference(getActivity());
        prefBeginningHead.setKey(getString(R.string.setting_html_insert_before_head));
        // Non-persistent, so the row writes nothing to shared preferences; the insert values live
        // in the browser configuration instead.
        prefBeginningHead.setPersistent(false);
        prefBeginningHead.setTitle(settingTitles[0]);
        prefBeginningHead.setOnPreferenceClickListener(preferenceClickListener);

        prefEndHead = new TwoLineTitlePreference(getActivity());
        prefEndHead.setKey(getString(R.string.setting_html_insert_after_head));
        prefEndHead.setPersistent(false);
        prefEndHead.setTitle(settingTitles[1]);
        prefEndHead.setOnPreferenceClickListener(preferenceClickListener);

        prefBeginningBody = new TwoLineTitlePreference(getActivity());
        prefBeginningBody.setKey(getString(R.string.setting_html_insert_before_body));
        prefBeginningBody.setPersistent(false);
        prefBeginningBody.setTitle(settingTitles[2]);
        prefBeginningBody.setOnPreferenceClickListener(preferenceClickListener);

        prefEndBody = new TwoLineTitlePreference(getActivity());
        prefEndBody.setKey(getString(R.string.setting_html_insert_after_body));
        prefEndBody.setPersistent(false);
        prefEndBody.setTitle(settingTitles[3]);
        prefEndBody.setOnPreferenceClickListener(preferenceClickListener);

        preferenceScreen.addPreference(prefBeginningHead);
        preferenceScreen.addPreference(prefEndHead);
        preferenceScreen.addPreference(prefBeginningBody);
        preferenceScreen.addPreference(prefEndBody);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume rather than once in onCreate, so an edit stored while the
        // editor was open is reflected when Back pops to this list.
        browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);

        setPrefSummary(prefBeginningHead,browserConfiguration.getAdvancedSettings().getHtmlInsertBeforeHead());
        setPrefSummary(prefEndHead,browserConfiguration.getAdvancedSettings().getHtmlInsertAfterHead());
        setPrefSummary(prefBeginningBody,browserConfiguration.getAdvancedSettings().getHtmlInsertBeforeBody());
        setPrefSummary(prefEndBody,browserConfiguration.getAdvancedSettings().getHtmlInsertAfterBody());
    }

    /**
     * Empty strings show as "N/A". A null value is not equal to "", so it is passed to setSummary
     * as is.
     */
    void setPrefSummary( Preference pref, String value )
    {
        if ( "".equals(value))
        {
            pref.setSummary("N/A");
        }
        else
        {
            pref.setSummary(value);
        }
    }
}
