// Stand-in for the scanner vendor SDK's DmccResponse (the SDK is not served by any registry).
package com.solvilio.dataman.sdk;

/**
 * The device's answer to one command: an error, or null and the answer's text.
 */
public class DmccResponse {
    private final Exception error;
    private final String payLoad;

    DmccResponse(Exception error, String payLoad) {
        this.error = error;
        this.payLoad = payLoad;
    }

    /**
     * Null when the command succeeded.
     */
    public Exception getError() {
        return error;
    }

    public String getPayLoad() {
        return payLoad;
    }
}
