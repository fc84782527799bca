package com.solvilio.mxbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.solvilio.dataman.sdk.MXHelper;
import com.solvilio.mxconnect.service.MXConnectService;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the MXConnect stand-in: installs the MXConnect app and its service,
 * and runs the main looper until something has happened.
 */
public final class MXConnectHost {
    public static final String VERSION = "2.4.1";
    public static final ComponentName SERVICE = new ComponentName(MXHelper.MXCONNECT_PACKAGE, MXConnectService.class.getName());

    private MXConnectHost() {
    }

    /**
     * Installs the package (with VERSION) and makes bindService reach a new service. The service
     * is the MX device: set it up and look at it through its public state.
     */
    public static MXConnectService install(Application application) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = MXHelper.MXCONNECT_PACKAGE;
        packageInfo.versionName = VERSION;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = MXHelper.MXCONNECT_PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);

        MXConnectService service = Robolectric.setupService(MXConnectService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, service.onBind(new Intent().setComponent(SERVICE)));
        return service;
    }

    /**
     * Runs the main looper (the SDK connects on a background thread, so this also waits a little
     * between rounds) until the condition holds; fails after 10 seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting until " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
