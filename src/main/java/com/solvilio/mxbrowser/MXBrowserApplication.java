package com.solvilio.mxbrowser;

import android.app.Application;

import com.solvilio.mxbrowser.Helpers.AndroidModule;

/**
 * Creates the app-wide AndroidModule and makes sure the "Default" configuration exists before any
 * screen asks the data store for a configuration.
 */
public class MXBrowserApplication extends Application {

    public static AndroidModule androidModule;

    @Override
    public void onCreate() {
        super.onCreate();
        androidModule = new AndroidModule(this);
        androidModule.provideBrowserConfigurationDataStore().tryMigratingDefaultConfiguration();
    }
}
