/*
 * Stores the whole configuration list as one JSON string under a single key in a private
 * SharedPreferences file, using the app's shared Gson. Each read parses that string again. Every
 * call therefore returns a new list with new objects, and callers can change them without touching
 * storage until the list is written back.
 */
package com.solvilio.mxbrowser.Helpers;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the abstract {@link BrowserConfigurationDataStore} to provide a serialized local storage
 * of the target configurations
 */
public class BrowserConfigurationsSharedPrefDataStore extends BrowserConfigurationDataStore {

    private SharedPreferences browserConfigurationPreferences;
    public static final String BROWSER_CONFIGURATION_SHARED_PREFERENCE_NAME = "com.solvilio.mxbrowser_configuration_preference";

    public BrowserConfigurationsSharedPrefDataStore(SharedPreferences browserConfigurationPreferences, Gson gson, Resources resources) {
        super(gson, resources);
        this.browserConfigurationPreferences = browserConfigurationPreferences;
    }

    @Override
    protected List<BrowserConfiguration> getBrowserConfigurations() {
        // Parsed fresh on every call; nothing is cached between reads.
        Gson gson = MXBrowserApplication.androidModule.provideGson();
        List<BrowserConfiguration> browserConfigurationList = gson.fromJson(
                browserConfigurationPreferences.getString(resources.getString(R.string.setting_all_configurations), null),
                new TypeToken<List<BrowserConfiguration>>() {
                }.getType());
        // A missing key gives Gson a null string, which it turns into null. That case becomes an
        // empty list that callers can still add to.
        if (browserConfigurationList == null) {
            return new ArrayList<>();
        }

        return browserConfigurationList;
    }

    @Override
    protected void overrideSavedBrowserConfigurations(List<BrowserConfiguration> configurationsList) {
        Gson gson = MXBrowserApplication.androidModule.provideGson();
        String serializedList = gson.toJson(configurationsList, List.class);

        // apply replaces the stored string in memory at once; the file write happens in the
        // background.
        browserConfigurationPreferences.edit()
                .putString(resources.getString(R.string.setting_all_configurations), serializedList).apply();
    }
}
