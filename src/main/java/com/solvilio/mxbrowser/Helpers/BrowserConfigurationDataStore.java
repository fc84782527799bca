/*
 * Keeps the list of BrowserConfiguration entries and touches storage only through two abstract
 * calls: one reads the whole list and one writes the whole list back. Add, update and remove each
 * read the list, edit it in memory and write all of it, and import writes a whole new list, so a
 * subclass only decides where the data lives. Lookups by id or by page URL go through an
 * unmodifiable view. tryMigratingDefaultConfiguration turns flat settings kept in the default
 * SharedPreferences into a first configuration with id 0.
 */
package com.solvilio.mxbrowser.Helpers;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.AdvancedSettings;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.Objects.BrowserSettings;
import com.solvilio.mxbrowser.Objects.FixedZoomSettings;
import com.solvilio.mxbrowser.Objects.NavigationSettings;
import com.solvilio.mxbrowser.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class to define the interface for the local storage of the configurations
 */
public abstract class BrowserConfigurationDataStore {

    /**
     * Regex string that filters the "common" URL prefixes
     */
    public static final String URL_PREFIX_REGEX = "^(http[s]?://www\\.|http[s]?://|www\\.)";
    /**
     * Key of the JSON array in an imported object; when present, its entries replace every saved
     * configuration.
     */
    public static final String CONFIGURATIONS_OBJECT_SERIALIZED_NAME = "configurations";
    protected Gson gson;
    protected Resources resources;

    public BrowserConfigurationDataStore(Gson gson, Resources resources) {
        this.gson = gson;
        this.resources = resources;
    }

    /**
     * Callers here change the returned list: add, update and remove edit it and pass it back to
     * overrideSavedBrowserConfigurations.
     */
    protected abstract List<BrowserConfiguration> getBrowserConfigurations();

    /**
     * Replaces everything saved with the given list; nothing is merged.
     */
    protected abstract void overrideSavedBrowserConfigurations(List<BrowserConfiguration> configurationsList);

    /**
     * If no configurations are saved yet, migrates the old settings into a new default configuration and saves it
     */
    public void tryMigratingDefaultConfiguration() {
        // Runs only on an empty store. With one or more saved configurations, the legacy keys are
        // neither read nor removed.
        int savedConfigurationsCount = getBrowserConfigurationsUnmodifiableCopy().size();
        if (savedConfigurationsCount > 0) {
            return;
        }

        SharedPreferences sharedPreferences = MXBrowserApplication.androidModule.provideDefaultSharedPreferences();

        // Built with an empty URL. addConfiguration gives it id 0 because the store is empty at
        // this point.
        BrowserConfiguration defaultConfig = new BrowserConfiguration("Default", "");

        BrowserSettings browserSettings = new BrowserSettings();
        // Each value falls back to the literal default on its line when the key was never written.
        // For example, an unset lock flag gives false and an unset navigation-buttons flag gives
        // true.
        browserSettings.setUrl(sharedPreferences.getString(resources.getString(R.string.setting_home_url), "www.home-page.example"));
        browserSettings.setLockedToHomeUrl(sharedPreferences.getBoolean(resources.getString(R.string.setting_lock_home_url), false));
        browserSettings.setNavigationButtonsEnabled(sharedPreferences.getBoolean(resources.getString(R.string.setting_enable_nav_btns), true));
        browserSettings.setNavigationBarEnabled(sharedPreferences.getBoolean(resources.getString(R.string.setting_enable_nav), true));

        browserSettings.setFullScreen(sharedPreferences.getBoolean(resources.getString(R.string.setting_hide_nav_toolbar), true));
        browserSettings.setSoftTriggerButtonVisible(sharedPreferences.getBoolean(resources.getString(R.string.setting_soft_trigger), true));
        browserSettings.setKeyboardVisibleForInput(sharedPreferences.getBoolean(resources.getString(R.string.setting_show_keyboard), true));
        // The zoom settings are kept as a JSON string. With no stored string Gson gets null and
        // returns null, which the next check replaces with a new FixedZoomSettings.
        browserSettings.setFixedZoomSettings(
                gson.fromJson(sharedPreferences.getString(resources.getString(R.string.setting_fixed_zoom), null), FixedZoomSettings.class));

        if (browserSettings.getFixedZoomSettings() == null) {
            browserSettings.setFixedZoomSettings(new FixedZoomSettings());
        }

        NavigationSettings navigationSettings = new NavigationSettings();
        navigationSettings.setAllowedInputTypes(
                sharedPreferences.getStringSet(resources.getString(R.string.setting_allowed_input_types), null));

        // No stored set falls back to the input_types_default_enabled resource array.
        if (navigationSettings.getAllowedInputTypes() == null) {
            navigationSettings.setAllowedInputTypes(
                    new HashSet<>(Arrays.asList(resources.getStringArray(R.array.input_types_default_enabled))));
        }

        // The first entry of each focus value array is the default when no focus choice was
        // stored.
        ArrayList<String> initialFocusValues = new ArrayList<>(
                Arrays.asList(resources.getStringArray(R.array.initial_focus_values)));
        navigationSettings.setInitiallyFocusedInputField(
                sharedPreferences.getString(resources.getString(R.string.setting_initial_focus), initialFocusValues.get(0)));
        navigationSettings.setInitiallyFocusedCustomInputField(
                sharedPreferences.getString(resources.getString(R.string.setting_initial_focus_custom_name), ""));

        ArrayList<String> nextFocusValues = new ArrayList<>(
                Arrays.asList(resources.getStringArray(R.array.next_focus_values)));
        navigationSettings.setNextFocusedInputField(
                sharedPreferences.getString(resources.getString(R.string.setting_next_focus), nextFocusValues.get(0)));

        navigationSettings.setAllowFocusChanges(sharedPreferences.getBoolean(resources.getString(R.string.setting_allow_focus_changes), true));

        navigationSettings.setAutoSubmitForm(sharedPreferences.getBoolean(resources.getString(R.string.setting_auto_submit_form), false));
        navigationSettings.setShouldConfirmAutoSubmit(
                sharedPreferences.getBoolean(resources.getString(R.string.setting_auto_submit_form_confirmation), true));

        AdvancedSettings advancedSettings = new AdvancedSettings();
        advancedSettings.setKeyboardWedgeModeEnabled(sharedPreferences.getBoolean(resources.getString(R.string.setting_keyboard_wedge_mode), true));
        advancedSettings.setShouldSendEventForScan(sharedPreferences.getBoolean(resources.getString(R.string.setting_send_event_for_scan), false));
        advancedSettings.setShouldFillInputFieldWithResult(
                sharedPreferences.getBoolean(resources.getString(R.string.setting_fill_input_with_send_event_enabled), true));
        advancedSettings.setShouldSendEventForAvailability(
                sharedPreferences.getBoolean(resources.getString(R.string.setting_send_event_for_availability), false));
        advancedSettings.setShouldSendEventForConnection(
                sharedPreferences.getBoolean(resources.getString(R.string.setting_send_event_for_connection_state), false));

        defaultConfig.setBrowserSettings(browserSettings);
        defaultConfig.setNavigationSettings(navigationSettings);
        defaultConfig.setAdvancedSettings(advancedSettings);

        // The legacy keys are deleted only after the new configuration has been added and written,
        // so their values are read before they go.
        if (addConfiguration(defaultConfig) >= 0) {
            removeLegacyConfigurationValues();
        }
    }

    /**
     * Removes old configuration values when the configurations are migrated into the configurations storage
     */
    private void removeLegacyConfigurationValues() {
        // Removes from the default preferences the same twenty keys that migration reads.
        SharedPreferences.Editor sharedPrefEditor = MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit();
        sharedPrefEditor.remove(resources.getString(R.string.setting_home_url));
        sharedPrefEditor.remove(resources.getString(R.string.setting_lock_home_url));
        sharedPrefEditor.remove(resources.getString(R.string.setting_enable_nav_btns));
        sharedPrefEditor.remove(resources.getString(R.string.setting_enable_nav));
        sharedPrefEditor.remove(resources.getString(R.string.setting_hide_nav_toolbar));
        sharedPrefEditor.remove(resources.getString(R.string.setting_soft_trigger));
        sharedPrefEditor.remove(resources.getString(R.string.setting_show_keyboard));
        sharedPrefEditor.remove(resources.getString(R.string.setting_fixed_zoom));
        sharedPrefEditor.remove(resources.getString(R.string.setting_allowed_input_types));
        sharedPrefEditor.remove(resources.getString(R.string.setting_initial_focus));
        sharedPrefEditor.remove(resources.getString(R.string.setting_initial_focus_custom_name));
        sharedPrefEditor.remove(resources.getString(R.string.setting_next_focus));
        sharedPrefEditor.remove(resources.getString(R.string.setting_allow_focus_changes));
        sharedPrefEditor.remove(resources.getString(R.string.setting_auto_submit_form));
        sharedPrefEditor.remove(resources.getString(R.string.setting_auto_submit_form_confirmation));
        sharedPrefEditor.remove(resources.getString(R.string.setting_keyboard_wedge_mode));
        sharedPrefEditor.remove(resources.getString(R.string.setting_send_event_for_scan));
        sharedPrefEditor.remove(resources.getString(R.string.setting_fill_input_with_send_event_enabled));
        sharedPrefEditor.remove(resources.getString(R.string.setting_send_event_for_availability));
        sharedPrefEditor.remove(resources.getString(R.string.setting_send_event_for_connection_state));
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sharedPrefEditor.apply();
    }

    /**
     * @return unmodifiable copy of BrowserConfiguration objects list to prevent accidental manipulation outside the class
     */
    public List<BrowserConfiguration> getBrowserConfigurationsUnmodifiableCopy() {
        // Blocks changes to the list itself but not to the BrowserConfiguration objects it holds.
        // Changes to those objects are kept only once a write such as updateConfiguration saves
        // them.
        return Collections.unmodifiableList(getBrowserConfigurations());
    }

    /**
     * @param configurationId is used to retrieve and return a single {@link BrowserConfiguration} based on its id
     * @return {@link BrowserConfiguration} that matches the specified {@code configurationId}, or {@code null} if none match
     */
    public BrowserConfiguration getConfiguration(long configurationId) {
        // Linear scan where the first match wins; null is returned when no id matches.
        for (BrowserConfiguration configuration : getBrowserConfigurationsUnmodifiableCopy()) {
            if (configuration.getId() == configurationId) {
                return configuration;
            }
        }

        return null;
    }

    public BrowserConfiguration getConfiguration(String fullUrl) {
        String urlWithoutPrefix = fullUrl.replaceFirst(URL_PREFIX_REGEX, "");

        // The first saved entry is the fallback when no stripped URL is a prefix, so the list must
        // hold at least one configuration.
        BrowserConfiguration bestFitConfiguration = getBrowserConfigurationsUnmodifiableCopy().get(0);
        int bestFitUrlMaxLength = 0;
        for (BrowserConfiguration configuration : getBrowserConfigurationsUnmodifiableCopy()) {
            // Strict greater-than keeps the earlier entry when lengths are equal. An empty
            // stripped URL has length 0 and is never chosen by this loop.
            if (urlWithoutPrefix.startsWith(configuration.getStrippedUrl()) &&
                    configuration.getStrippedUrl().length() > bestFitUrlMaxLength) {
                bestFitUrlMaxLength = configuration.getStrippedUrl().length();
                bestFitConfiguration = configuration;
            }
        }

        return bestFitConfiguration;
    }

    /**
     * Saves the passed updated BrowserConfiguration to the list of the existing configurations (by matching the id's)
     *
     * @param configuration BrowserConfiguration that needs to be updated
     * @return the updated configuration, or null if a configuration with that id doesn't exist
     */
    @SuppressWarnings("UnusedReturnValue")
    public BrowserConfiguration updateConfiguration(BrowserConfiguration configuration) {
        // Works on the raw list, not the unmodifiable view, so set can replace the entry in place
        // before the whole list is written back.
        List<BrowserConfiguration> browserConfigurations = getBrowserConfigurations();
        for (int i = 0; i < browserConfigurations.size(); i++) {
            if (browserConfigurations.get(i).getId() == configuration.getId()) {
                // Only the first entry with a matching id is replaced; when none matches, nothing
                // is written and null is returned.
                browserConfigurations.set(i, configuration);
                overrideSavedBrowserConfigurations(browserConfigurations);

                return configuration;
            }
        }

        return null;
    }

    /**
     * Adds the passed configuration and triggers local storage on the configurations
     *
     * @param browserConfiguration the new browser configuration that needs to be added
     * @return The new ID of the added configurations
     */
    public long addConfiguration(BrowserConfiguration browserConfiguration) {
        // Ids are assigned here, overwriting any id the caller set.
        List<BrowserConfiguration> browserConfigurations = getBrowserConfigurations();

        if (browserConfigurations.size() > 0) {
            // The next id is the largest saved id plus one. For example, saved ids 0, 3 and 5 give
            // 6, and after 5 is removed the next add gets 4.
            browserConfiguration.setId(getLastUsedBrowserConfigurationId() + 1);
        } else {
            // An empty store starts at 0. The other branch cannot produce 0, because
            // getLastUsedBrowserConfigurationId never returns less than 0.
            browserConfiguration.setId(0L);
        }

        browserConfigurations.add(browserConfiguration);
        overrideSavedBrowserConfigurations(browserConfigurations);

        return browserConfiguration.getId();
    }

    /**
     * Removes the first entry with the id and writes the list; an unknown id leaves storage
     * untouched.
     */
    public void removeConfigurationWithId(long id) {
        List<BrowserConfiguration> configurationsList = getBrowserConfigurations();
        for (int i = 0; i < configurationsList.size(); i++) {
            if (configurationsList.get(i).getId() == id) {
                // Returning right after the removal stops the loop from skipping the shifted next
                // element and avoids a second write.
                configurationsList.remove(i);

                overrideSavedBrowserConfigurations(configurationsList);
                return;
            }
        }
    }

    /**
     * Starts from 0, so negative ids never raise the result; with only id 0 saved it returns 0.
     */
    private long getLastUsedBrowserConfigurationId() {
        long result = 0L;
        for (BrowserConfiguration configuration : getBrowserConfigurationsUnmodifiableCopy()) {
            if (configuration.getId() > result) {
                result = configuration.getId();
            }
        }

        return result;
    }

    /**
     * Checks if the passed URL would violate the unique url rule enforced on multiple configurations
     *
     * @param url                         url to check
     * @param currentConfigurationBeingModifiedID if matches any existing configuration ignores it
     * @return true if a configuration with that URL already exists
     */
    public boolean checkURLViolation(String url, long currentConfigurationBeingModifiedID) {

        String currentConfigurationStrippedUrl = url.replaceFirst(URL_PREFIX_REGEX, "");
        if (currentConfigurationStrippedUrl.endsWith("/")) {
            currentConfigurationStrippedUrl = currentConfigurationStrippedUrl.substring(0, currentConfigurationStrippedUrl.length() - 1);
        }

        for (BrowserConfiguration browserConfiguration : getBrowserConfigurationsUnmodifiableCopy()) {
            // Skips the configuration being edited, so saving it with its own URL unchanged is not
            // a violation. An id that no configuration has checks against all of them.
            if (browserConfiguration.getId() == currentConfigurationBeingModifiedID) {
                continue;
            }

            String existingConfigurationStrippedUrl = browserConfiguration.getStrippedUrl();
            if (existingConfigurationStrippedUrl.endsWith("/")) {
                existingConfigurationStrippedUrl = existingConfigurationStrippedUrl.substring(0, existingConfigurationStrippedUrl.length() - 1);
            }

            // Only whole-URL equality counts, so example.com/shop does not clash with example.com.
            if (currentConfigurationStrippedUrl.equalsIgnoreCase(existingConfigurationStrippedUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used for reading the configurations and exporting them to an external source
     * @return a string of the serialized list of all configurations
     */
    public String getBrowserConfigurationsSerialized() {
        // Produces a JSON array with one object per configuration.
        return MXBrowserApplication.androidModule.provideGson()
                .toJson(getBrowserConfigurationsUnmodifiableCopy(), List.class);
    }

    /**
     * @param serializedJson the serialized imported Json string as a JSONObject
     */
    public void saveSettingsFromImport(JSONObject serializedJson) throws JSONException {
        // Filled either from the configurations array or with the default configuration alone.
        List<BrowserConfiguration> importedConfigurations = new ArrayList<>();

        // Keys from the older flat import format are applied onto the configuration with id 0,
        // or onto the first one, the fallback for every page, when an earlier import left no id 0.
        BrowserConfiguration defaultConfiguration = getConfiguration(0);
        // getConfiguration(0) returns null when no id 0 exists, and get(0) then needs at least one
        // saved configuration.
        if (defaultConfiguration == null) {
            defaultConfiguration = getBrowserConfigurationsUnmodifiableCopy().get(0);
        }

        // Each flat section replaces the whole matching settings object on the default
        // configuration. Sections missing from the import leave the current one in place.
        if (serializedJson.has("browser_settings")) {
            BrowserSettings browserSettings = gson.fromJson(
                    serializedJson.getJSONObject("browser_settings").toString(), BrowserSettings.class);

            // Same fallback as migration, so this section never leaves the configuration with null
            // zoom settings.
            if (browserSettings.getFixedZoomSettings() == null) {
                browserSettings.setFixedZoomSettings(new FixedZoomSettings());
            }

            defaultConfiguration.setBrowserSettings(browserSettings);
        }

        if (serializedJson.has("navigation")) {
            defaultConfiguration.setNavigationSettings(
                    gson.fromJson(serializedJson.getJSONObject("navigation").toString(), NavigationSettings.class));
        }

        if (serializedJson.has("advanced")) {
            defaultConfiguration.setAdvancedSettings(
                    gson.fromJson(serializedJson.getJSONObject("advanced").toString(), AdvancedSettings.class));
        }

        // When the array is present it alone is saved, and the edits made above to
        // defaultConfiguration are not part of it. Ids and all other fields come from the import
        // as they are.
        if (serializedJson.has(CONFIGURATIONS_OBJECT_SERIALIZED_NAME)) {
            String configurationsString = serializedJson.getJSONArray(CONFIGURATIONS_OBJECT_SERIALIZED_NAME).toString();

            // The anonymous TypeToken subclass keeps the element type, so Gson builds
            // BrowserConfiguration objects instead of maps.
            importedConfigurations = gson.fromJson(configurationsString, new TypeToken<List<BrowserConfiguration>>() {
            }.getType());
        } else { // The import has no separate configurations so just set the default configuration as the only one
            importedConfigurations.add(defaultConfiguration);
        }

        // Replaces every saved configuration. Nothing from the earlier list survives unless it is
        // in the imported array or is the default configuration added in the else branch.
        overrideSavedBrowserConfigurations(importedConfigurations);
    }
}
