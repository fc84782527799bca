/*
 * Groups the browser's page and screen options into one Gson-mapped object with pref_ JSON keys:
 * the start URL, whether browsing stays locked to it, navigation buttons and bar, full screen, the
 * soft trigger button and keyboard display. Zoom options are nested as a FixedZoomSettings object
 * under their own key rather than flattened into this class. Each accessor reads or writes a
 * single field.
 */
package com.solvilio.mxbrowser.Objects;

import com.google.gson.annotations.SerializedName;

public class BrowserSettings {
    @SerializedName("pref_url")
    private String url = "www.scanner-vendor.example";
    @SerializedName("pref_lock_url")
    private boolean isLockedToHomeUrl = false;
    @SerializedName("pref_enable_nav_btns")
    private boolean areNavigationButtonsEnabled = true;
    @SerializedName("pref_enable_nav")
    private boolean isNavigationBarEnabled = true;
    @SerializedName("pref_hide_nav_toolbar")
    private boolean isFullScreen = true;
    @SerializedName("pref_soft_trigger")
    private boolean isSoftTriggerButtonVisible = true;
    @SerializedName("pref_keyboard")
    private boolean isKeyboardVisibleForInput = true;
    /**
     * This is the only field here without an initializer. After the no-argument constructor it is
     * null until it is set or read from JSON, so callers of getFixedZoomSettings must handle null.
     */
    @SerializedName("pref_fixed_zoom_settings")
    private FixedZoomSettings fixedZoomSettings;

    /**
     * Gson calls this constructor, so the field initializers serve as defaults for options the
     * JSON lacks.
     */
    public BrowserSettings() {}

    /**
     * Takes every option in declaration order. The zoom object is stored as the same reference,
     * not a copy, so later changes to it show through this instance.
     */
    public BrowserSettings(String url, boolean isLockedToHomeUrl, boolean areNavigationButtonsEnabled, boolean isNavigationBarEnabled, boolean isFullScreen, boolean isSoftTriggerButtonVisible, boolean isKeyboardVisibleForInput, FixedZoomSettings fixedZoomSettings) {
        this.url = url;
        this.isLockedToHomeUrl = isLockedToHomeUrl;
        this.areNavigationButtonsEnabled = areNavigationButtonsEnabled;
        this.isNavigationBarEnabled = isNavigationBarEnabled;
        this.isFullScreen = isFullScreen;
        this.isSoftTriggerButtonVisible = isSoftTriggerButtonVisible;
        this.isKeyboardVisibleForInput = isKeyboardVisibleForInput;
        this.fixedZoomSettings = fixedZoomSettings;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getLockedToHomeUrl() {
        return isLockedToHomeUrl;
    }

    public void setLockedToHomeUrl(boolean lockedToHomeUrl) {
        isLockedToHomeUrl = lockedToHomeUrl;
    }

    public boolean getNavigationButtonsEnabled() {
        return areNavigationButtonsEnabled;
    }

    public void setNavigationButtonsEnabled(boolean navigationButtonsEnabled) {
        areNavigationButtonsEnabled = navigationButtonsEnabled;
    }

    public boolean getNavigationBarEnabled() {
        return isNavigationBarEnabled;
    }

    public void setNavigationBarEnabled(boolean navigationBarEnabled) {
        isNavigationBarEnabled = navigationBarEnabled;
    }

    public boolean getFullScreen() {
        return isFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }

    public boolean getSoftTriggerButtonVisible() {
        return isSoftTriggerButtonVisible;
    }

    public void setSoftTriggerButtonVisible(boolean softTriggerButtonVisible) {
        isSoftTriggerButtonVisible = softTriggerButtonVisible;
    }

    public boolean getKeyboardVisibleForInput() {
        return isKeyboardVisibleForInput;
    }

    public void setKeyboardVisibleForInput(boolean keyboardVisibleForInput) {
        isKeyboardVisibleForInput = keyboardVisibleForInput;
    }

    /**
     * Returns the stored reference, so mutating the result changes these settings directly.
     */
    public FixedZoomSettings getFixedZoomSettings() {
        return fixedZoomSettings;
    }

    public void setFixedZoomSettings(FixedZoomSettings fixedZoomSettings) {
        this.fixedZoomSettings = fixedZoomSettings;
    }
}
