/*
 * Holds the browser's advanced options as a plain data object that Gson maps to and from JSON,
 * with each field bound to a pref_ key by its SerializedName annotation. Five flags cover
 * keyboard-wedge input, filling an input field with a result, and whether events are sent for
 * scans, availability and connection. Four strings carry HTML to insert before and after the head
 * and the body. Field initializers supply the defaults, and each accessor reads or writes one
 * field with no checks.
 */
package com.solvilio.mxbrowser.Objects;

import com.google.gson.annotations.SerializedName;

public class AdvancedSettings {
    /**
     * Gson reads and writes the JSON key in each SerializedName, not the Java field name. Renaming
     * a field therefore keeps stored data readable, but changing a key string makes Gson ignore
     * that option in existing JSON.
     */
    @SerializedName("pref_keyboard_wedge_mode")
    private boolean isKeyboardWedgeModeEnabled = true;
    @SerializedName("pref_event_for_scan")
    private boolean shouldSendEventForScan = false;
    @SerializedName("pref_fill_input_with_send_event_enabled")
    private boolean shouldFillInputFieldWithResult = true;
    @SerializedName("pref_event_for_availability")
    private boolean shouldSendEventForAvailability = false;
    @SerializedName("pref_event_for_connection")
    private boolean shouldSendEventForConnection = false;
    /**
     * The four HTML insert strings default to an empty string rather than null, so code reading
     * them after default construction gets a string and not null.
     */
    @SerializedName("pref_insert_before_head")
    private String htmlInsertBeforeHead = "";
    @SerializedName("pref_insert_after_head")
    private String htmlInsertAfterHead = "";
    @SerializedName("pref_insert_before_body")
    private String htmlInsertBeforeBody = "";
    @SerializedName("pref_insert_after_body")
    private String htmlInsertAfterBody = "";

    /**
     * Gson uses a no-argument constructor when one exists, so the initializers above become the
     * defaults for any key missing from the JSON. Because another constructor is declared,
     * removing this one would leave no implicit default, and Gson would then create instances with
     * those fields at false or null.
     */
    public AdvancedSettings() {}

    /**
     * Parameter order differs from field order: the four HTML strings come right after the wedge
     * flag and before the remaining four flags. Positional callers must follow this signature, not
     * the declarations above. Strings are stored as passed, null included.
     */
    public AdvancedSettings(boolean isKeyboardWedgeModeEnabled, String htmlInsertBeforeHead, String htmlInsertAfterHead, String htmlInsertBeforeBody, String htmlInsertAfterBody, boolean shouldSendEventForScan, boolean shouldFillInputFieldWithResult, boolean shouldSendEventForAvailability, boolean shouldSendEventForConnection) {
        this.isKeyboardWedgeModeEnabled = isKeyboardWedgeModeEnabled;
        this.htmlInsertBeforeHead = htmlInsertBeforeHead;
        this.htmlInsertAfterHead = htmlInsertAfterHead;
        this.htmlInsertBeforeBody = htmlInsertBeforeBody;
        this.htmlInsertAfterBody = htmlInsertAfterBody;
        this.shouldSendEventForScan = shouldSendEventForScan;
        this.shouldFillInputFieldWithResult = shouldFillInputFieldWithResult;
        this.shouldSendEventForAvailability = shouldSendEventForAvailability;
        this.shouldSendEventForConnection = shouldSendEventForConnection;
    }

    public boolean getKeyboardWedgeModeEnabled() {
        return isKeyboardWedgeModeEnabled;
    }

    public void setKeyboardWedgeModeEnabled(boolean keyboardWedgeModeEnabled) {
        isKeyboardWedgeModeEnabled = keyboardWedgeModeEnabled;
    }

    public boolean getShouldSendEventForScan() {
        return shouldSendEventForScan;
    }

    public void setShouldSendEventForScan(boolean shouldSendEventForScan) {
        this.shouldSendEventForScan = shouldSendEventForScan;
    }

    public boolean getShouldFillInputFieldWithResult() {
        return shouldFillInputFieldWithResult;
    }

    public void setShouldFillInputFieldWithResult(boolean shouldFillInputFieldWithResult) {
        this.shouldFillInputFieldWithResult = shouldFillInputFieldWithResult;
    }

    public boolean getShouldSendEventForAvailability() {
        return shouldSendEventForAvailability;
    }

    public void setShouldSendEventForAvailability(boolean shouldSendEventForAvailability) {
        this.shouldSendEventForAvailability = shouldSendEventForAvailability;
    }

    public boolean getShouldSendEventForConnection() {
        return shouldSendEventForConnection;
    }

    public void setShouldSendEventForConnection(boolean shouldSendEventForConnection) {
        this.shouldSendEventForConnection = shouldSendEventForConnection;
    }

    public String getHtmlInsertBeforeHead() {
        return htmlInsertBeforeHead;
    }

    public void setHtmlInsertBeforeHead(String htmlInsertBeforeHead) {
        this.htmlInsertBeforeHead = htmlInsertBeforeHead;
    }

    public String getHtmlInsertAfterHead() {
        return htmlInsertAfterHead;
    }

    public void setHtmlInsertAfterHead(String htmlInsertAfterHead) {
        this.htmlInsertAfterHead = htmlInsertAfterHead;
    }

    public String getHtmlInsertBeforeBody() {
        return htmlInsertBeforeBody;
    }

    public void setHtmlInsertBeforeBody(String htmlInsertBeforeBody) {
        this.htmlInsertBeforeBody = htmlInsertBeforeBody;
    }

    public String getHtmlInsertAfterBody() {
        return htmlInsertAfterBody;
    }

    public void setHtmlInsertAfterBody(String htmlInsertAfterBody) {
        this.htmlInsertAfterBody = htmlInsertAfterBody;
    }
}
