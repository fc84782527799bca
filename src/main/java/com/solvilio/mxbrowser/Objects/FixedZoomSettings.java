/*
 * Carries the zoom configuration nested inside BrowserSettings. It holds a flag for whether these
 * values replace the default zoom behaviour, the initial, minimum and maximum scale factors, and
 * whether manual zoom is allowed. Gson maps it through its pref_ keys, and the field initializers
 * give its defaults when the no-argument constructor is used.
 */
package com.solvilio.mxbrowser.Objects;

import com.google.gson.annotations.SerializedName;

public class FixedZoomSettings {
    @SerializedName("pref_overwrite_zoom_settings")
    private boolean shouldOverwriteDefaultZoomSettings = false;
    /**
     * By default the initial scale is 1.0 within a range of 0 to 2. Values are stored as given,
     * and nothing in this class keeps minimum, initial and maximum in order.
     */
    @SerializedName("pref_initial_zoom_scale")
    private float initialZoomScale = 1.0f;
    @SerializedName("pref_minimum_zoom_scale")
    private float minimumZoomScale = 0f;
    @SerializedName("pref_maximum_zoom_scale")
    private float maximumZoomScale = 2f;
    @SerializedName("pref_allow_manual_zoom")
    private boolean shouldAllowManualZoom = true;

    public FixedZoomSettings() {}

    public FixedZoomSettings(boolean shouldOverwriteDefaultZoomSettings, float initialZoomScale, float minimumZoomScale, float maximumZoomScale, boolean shouldAllowManualZoom) {
        this.shouldOverwriteDefaultZoomSettings = shouldOverwriteDefaultZoomSettings;
        this.initialZoomScale = initialZoomScale;
        this.minimumZoomScale = minimumZoomScale;
        this.maximumZoomScale = maximumZoomScale;
        this.shouldAllowManualZoom = shouldAllowManualZoom;
    }

    /**
     * The boolean getters in this class use an is prefix before the full field name, unlike the
     * get prefix used by the other settings classes.
     */
    public boolean isShouldOverwriteDefaultZoomSettings() {
        return shouldOverwriteDefaultZoomSettings;
    }

    public void setShouldOverwriteDefaultZoomSettings(boolean shouldOverwriteDefaultZoomSettings) {
        this.shouldOverwriteDefaultZoomSettings = shouldOverwriteDefaultZoomSettings;
    }

    public float getInitialZoomScale() {
        return initialZoomScale;
    }

    public void setInitialZoomScale(float initialZoomScale) {
        this.initialZoomScale = initialZoomScale;
    }

    public float getMinimumZoomScale() {
        return minimumZoomScale;
    }

    public void setMinimumZoomScale(float minimumZoomScale) {
        this.minimumZoomScale = minimumZoomScale;
    }

    public float getMaximumZoomScale() {
        return maximumZoomScale;
    }

    public void setMaximumZoomScale(float maximumZoomScale) {
        this.maximumZoomScale = maximumZoomScale;
    }

    public boolean isShouldAllowManualZoom() {
        return shouldAllowManualZoom;
    }

    public void setShouldAllowManualZoom(boolean shouldAllowManualZoom) {
        this.shouldAllowManualZoom = shouldAllowManualZoom;
    }
}
