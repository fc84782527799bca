// Stand-in for the scanner vendor SDK's MXHelper (the SDK is not served by any registry).
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class MXHelper {
    /**
     * The package of the MXConnect app, whose service links the phone to the MX device.
     */
    public static final String MXCONNECT_PACKAGE = "com.solvilio.mxconnect";

    public static boolean isMXConnectInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MXCONNECT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
