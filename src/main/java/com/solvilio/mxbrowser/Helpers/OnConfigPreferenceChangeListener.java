/*
 * Copies a changed preference value into one saved configuration, chosen by the id given at
 * construction, and saves it. Each change reads the configuration fresh from the store and matches
 * the preference key against the setting keys in an if-else chain. It then sets the one matching
 * field and writes the configuration back with updateConfiguration. Returning true lets the
 * Preference accept the new value.
 */
package com.solvilio.mxbrowser.Helpers;

import android.content.res.Resources;
import android.preference.Preference;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;

public class OnConfigPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    
    /**
     * Id of the configuration that every change is written to; it stays fixed for this listener's
     * life.
     */
    private long configID;
    private Resources resources;
    
    public OnConfigPreferenceChangeListener(long configID, Resources resources) {
        this.configID = configID;
        this.resources = resources;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Read on each change rather than held, so values saved by earlier changes are already in
        // the object updated here.
        BrowserConfiguration browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configID);

        // Keys are compared with the same resource strings that migration reads. The home URL
        // arrives as a String and also becomes the summary; every other handled key arrives as a
        // Boolean and is unboxed by the cast.
        if (preference.getKey().equals(resources.getString(R.string.setting_home_url))) {
            browserConfiguration.getBrowserSettings().setUrl((String) o);
            preference.setSummary((String) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_lock_home_url))) {
            browserConfiguration.getBrowserSettings().setLockedToHomeUrl((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_enable_nav_btns))) {
            browserConfiguration.getBrowserSettings().setNavigationButtonsEnabled((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_enable_nav))) {
            browserConfiguration.getBrowserSettings().setNavigationBarEnabled((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_hide_nav_toolbar))) {
            browserConfiguration.getBrowserSettings().setFullScreen((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_soft_trigger))) {
            browserConfiguration.getBrowserSettings().setSoftTriggerButtonVisible((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_show_keyboard))) {
            browserConfiguration.getBrowserSettings().setKeyboardVisibleForInput((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_allow_focus_changes))) {
            browserConfiguration.getNavigationSettings().setAllowFocusChanges((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_auto_submit_form))) {
            browserConfiguration.getNavigationSettings().setAutoSubmitForm((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_auto_submit_form_confirmation))) {
            browserConfiguration.getNavigationSettings().setShouldConfirmAutoSubmit((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_keyboard_wedge_mode))) {
            browserConfiguration.getAdvancedSettings().setKeyboardWedgeModeEnabled((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_send_event_for_scan))) {
            browserConfiguration.getAdvancedSettings().setShouldSendEventForScan((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_fill_input_with_send_event_enabled))) {
            browserConfiguration.getAdvancedSettings().setShouldFillInputFieldWithResult((boolean) o);
        } else if (preference.getKey().equals(resources.getString(R.string.setting_send_event_for_connection_state))) {
            browserConfiguration.getAdvancedSettings().setShouldSendEventForConnection((boolean) o);
        }

        // A key that matches none of the branches leaves the configuration unchanged, but it is
        // still written back and the change is still accepted.
        MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().updateConfiguration(browserConfiguration);
        return true;
    }
}
