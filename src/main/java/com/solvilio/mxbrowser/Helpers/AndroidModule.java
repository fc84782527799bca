/*
 * Hands out app-wide objects built from the application Context. It returns the default
 * SharedPreferences on each call, plus one lazily created Gson and one configuration store that
 * later calls reuse. The store is built over its own private preferences file, not the default
 * one.
 */
package com.solvilio.mxbrowser.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

public class AndroidModule {

    private final Context applicationContext;
    private BrowserConfigurationDataStore browserConfigurationDataStore;
    private Gson gson;

    public AndroidModule(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public SharedPreferences provideDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext);
    }

    /**
     * Created on the first call, and the same instance is returned after that.
     */
    public Gson provideGson() {
        if (gson == null) {
            gson = new Gson();
        }

        return gson;
    }

    /**
     * The first call fixes the store for the life of this module.
     */
    public BrowserConfigurationDataStore provideBrowserConfigurationDataStore() {
        if (browserConfigurationDataStore == null) {
            // The store gets the same Gson instance that provideGson returns.
            SharedPreferences browserConfigurationPreferences =
                    applicationContext.getSharedPreferences(
                            BrowserConfigurationsSharedPrefDataStore.BROWSER_CONFIGURATION_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

            browserConfigurationDataStore = new BrowserConfigurationsSharedPrefDataStore(
                    browserConfigurationPreferences, provideGson(), applicationContext.getResources());
        }

        return browserConfigurationDataStore;
    }
}
