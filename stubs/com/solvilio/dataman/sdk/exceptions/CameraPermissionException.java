// Stand-in for the scanner vendor SDK's CameraPermissionException (the SDK is not served by any
// registry).
package com.solvilio.dataman.sdk.exceptions;

/**
 * Reported by a device that scans with the phone's camera when the camera permission is missing.
 * The MX device of this SDK never needs the camera, so nothing here throws it; callers only test
 * for it.
 */
public class CameraPermissionException extends Exception {
}
