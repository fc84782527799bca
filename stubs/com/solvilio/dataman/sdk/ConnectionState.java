// Stand-in for the scanner vendor SDK's ConnectionState (the SDK is not served by any registry).
package com.solvilio.dataman.sdk;

/**
 * The state of the link to a reader device.
 */
public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected
}
