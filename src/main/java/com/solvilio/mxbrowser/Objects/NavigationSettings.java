/*
 * Holds the form navigation options that Gson reads from and writes to JSON: the allowed input
 * types, which input gets focus first (a named field or a custom one) and which gets it next,
 * whether focus may change, and whether a form is submitted automatically and with confirmation.
 * Only the custom initial-focus string and the three flags have defaults; the other fields start
 * as null.
 */
package com.solvilio.mxbrowser.Objects;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class NavigationSettings {
    @SerializedName("pref_initially_focused_custom_input")
    private String initiallyFocusedCustomInputField = "";
    @SerializedName("pref_allow_focus_changes")
    private boolean allowFocusChanges = true;
    @SerializedName("pref_auto_submit_form")
    private boolean autoSubmitForm = false;
    /**
     * Defaults to true while autoSubmitForm defaults to false. The two are independent fields, and
     * nothing here ties one to the other.
     */
    @SerializedName("pref_auto_submit_form_confirmation")
    private boolean shouldConfirmAutoSubmit = true;
    /**
     * This set and the two focus-field strings below have no initializer, so they are null after
     * default construction unless the JSON supplies them. Readers must allow for null.
     */
    @SerializedName("pref_allowed_input_types")
    private Set<String> allowedInputTypes;
    @SerializedName("pref_initially_focused_input")
    private String initiallyFocusedInputField;
    @SerializedName("pref_next_focused_input")
    private String nextFocusedInputField;

    public NavigationSettings() {}

    /**
     * Parameter order differs from field order: the set comes first, then the initial, custom
     * initial and next focus strings, then the three flags. The set is kept as the given
     * reference, not a copy.
     */
    public NavigationSettings(Set<String> allowedInputTypes, String initiallyFocusedInputField, String initiallyFocusedCustomInputField, String nextFocusedInputField, boolean allowFocusChanges, boolean autoSubmitForm, boolean shouldConfirmAutoSubmit) {
        this.allowedInputTypes = allowedInputTypes;
        this.initiallyFocusedInputField = initiallyFocusedInputField;
        this.initiallyFocusedCustomInputField = initiallyFocusedCustomInputField;
        this.nextFocusedInputField = nextFocusedInputField;
        this.allowFocusChanges = allowFocusChanges;
        this.autoSubmitForm = autoSubmitForm;
        this.shouldConfirmAutoSubmit = shouldConfirmAutoSubmit;
    }

    /**
     * Returns the stored set itself, so adding or removing elements through the result changes
     * these settings.
     */
    public Set<String> getAllowedInputTypes() {
        return allowedInputTypes;
    }

    public void setAllowedInputTypes(Set<String> allowedInputTypes) {
        this.allowedInputTypes = allowedInputTypes;
    }

    public String getInitiallyFocusedInputField() {
        return initiallyFocusedInputField;
    }

    public void setInitiallyFocusedInputField(String initiallyFocusedInputField) {
        this.initiallyFocusedInputField = initiallyFocusedInputField;
    }

    public String getInitiallyFocusedCustomInputField() {
        return initiallyFocusedCustomInputField;
    }

    public void setInitiallyFocusedCustomInputField(String initiallyFocusedCustomInputField) {
        this.initiallyFocusedCustomInputField = initiallyFocusedCustomInputField;
    }

    public String getNextFocusedInputField() {
        return nextFocusedInputField;
    }

    public void setNextFocusedInputField(String nextFocusedInputField) {
        this.nextFocusedInputField = nextFocusedInputField;
    }

    public boolean getAllowFocusChanges() {
        return allowFocusChanges;
    }

    public void setAllowFocusChanges(boolean allowFocusChanges) {
        this.allowFocusChanges = allowFocusChanges;
    }

    public boolean getAutoSubmitForm() {
        return autoSubmitForm;
    }

    public void setAutoSubmitForm(boolean autoSubmitForm) {
        this.autoSubmitForm = autoSubmitForm;
    }

    public boolean getShouldConfirmAutoSubmit() {
        return shouldConfirmAutoSubmit;
    }

    public void setShouldConfirmAutoSubmit(boolean shouldConfirmAutoSubmit) {
        this.shouldConfirmAutoSubmit = shouldConfirmAutoSubmit;
    }
}
