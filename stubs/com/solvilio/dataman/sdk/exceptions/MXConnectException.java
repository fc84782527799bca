// Stand-in for the scanner vendor SDK's MXConnectException (the SDK is not served by any registry).
package com.solvilio.dataman.sdk.exceptions;

/**
 * A failure to reach the MX device through the MXConnect app: the app is missing, its service
 * did not answer, or the device is busy or offline.
 */
public class MXConnectException extends Exception {
    public MXConnectException(String message) {
        super(message);
    }
}
