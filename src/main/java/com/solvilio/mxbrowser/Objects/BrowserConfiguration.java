package com.solvilio.mxbrowser.Objects;

import com.google.gson.annotations.SerializedName;
import com.solvilio.mxbrowser.Helpers.BrowserConfigurationDataStore;

/**
 * One named set of settings for the pages whose URL starts with url. Stored and exported as JSON
 * through Gson; the settings keys are the ones the flat import format uses too.
 */
public class BrowserConfiguration {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("url")
    private String url;
    @SerializedName("browser_settings")
    private BrowserSettings browserSettings = new BrowserSettings();
    @SerializedName("navigation")
    private NavigationSettings navigationSettings = new NavigationSettings();
    @SerializedName("advanced")
    private AdvancedSettings advancedSettings = new AdvancedSettings();

    /**
     * Gson uses this no-argument constructor, so the settings above stay in place for any key
     * missing from the stored JSON.
     */
    private BrowserConfiguration() {}

    public BrowserConfiguration(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The url without its common prefix, for example "example.com/shop" for
     * "https://www.example.com/shop".
     */
    public String getStrippedUrl() {
        return url.replaceFirst(BrowserConfigurationDataStore.URL_PREFIX_REGEX, "");
    }

    public BrowserSettings getBrowserSettings() {
        return browserSettings;
    }

    public void setBrowserSettings(BrowserSettings browserSettings) {
        this.browserSettings = browserSettings;
    }

    public NavigationSettings getNavigationSettings() {
        return navigationSettings;
    }

    public void setNavigationSettings(NavigationSettings navigationSettings) {
        this.navigationSettings = navigationSettings;
    }

    public AdvancedSettings getAdvancedSettings() {
        return advancedSettings;
    }

    public void setAdvancedSettings(AdvancedSettings advancedSettings) {
        this.advancedSettings = advancedSettings;
    }
}
