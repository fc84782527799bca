/*
 * Runs the browser's main screen once under Robolectric as a console demonstration rather than as
 * a check. It installs a host scanner device and queues the codes from the system property, then
 * launches whichever activity the launcher or the link resolves to. It presses the scan button
 * once for each non-empty code, holding it down until the activity's isScanning flag clears. After
 * the last press it prints the title, requested URL, button visibility, status icon, last
 * evaluated script, clipboard and latest toast, and it draws the window into a PNG file.
 */
package com.solvilio.mxbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mxconnect.service.MXConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: plays the host's part (the MXConnect stand-in, the permissions a user
 * grants, the launcher intent or a link's), presses the soft trigger once for each code and prints what the
 * screen holds. Inputs: -Durl=... for a link another app opens, -Dcodes=a,b for the codes in front of
 * the scanner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        MXConnectService device = MXConnectHost.install(application);
        // Permissions are granted before the activity is built, so the activity sees them as
        // already granted when it is created.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // An unset property gives "", which splits to a single empty string. Both loops skip empty
        // entries, so "a,,b" queues and presses only a and b.
        String[] codes = System.getProperty("codes", "").split(",");
        for (String code : codes) {
            if (!code.isEmpty()) {
                // Every code is queued under the same "C128" label before the activity exists, so
                // the reads are already waiting when the trigger is pressed.
                device.addCode("C128", code);
            }
        }

        // The launcher intent is the default. It is replaced only when a url property is given.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            // Another app hands the browser a link; the manifest's filters pick the activity.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The resolved activity name is set on the intent explicitly, so that getComponent()
            // below returns the class to build for a link as well.
            intent.setClassName(application, application.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        final MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // No press is made until the reader reports Connected. Otherwise the trigger would reach a
        // scanner that is not yet attached.
        MXConnectHost.idleUntil("the scanner is connected", () -> activity.readerDevice.getConnectionState() == ConnectionState.Connected);

        View scanButton = activity.findViewById(R.id.btn_scan);
        for (String code : codes) {
            if (code.isEmpty()) {
                continue;
            }
            // The order is DOWN, then wait for isScanning to be false, then UP. This keeps the
            // trigger held for the whole read of one queued code before the next press starts.
            scanButton.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            MXConnectHost.idleUntil("a read arrives", () -> !activity.isScanning);
            scanButton.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        }
        // The condition always holds, so this call is made only for the idling that idleUntil
        // performs before it checks.
        MXConnectHost.idleUntil("the screen settles", () -> true);

        WebView webView = activity.findViewById(R.id.web_view);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("URL asked to load: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Soft trigger button visible: " + (scanButton.getVisibility() == View.VISIBLE));
        System.out.println("Status icon: " + activity.mxStatusIcon.getTitle());
        System.out.println("Last script sent to the page: " + shadowOf(webView).getLastEvaluatedJavascript());
        // An empty clipboard prints as an empty string rather than failing on getPrimaryClip().
        System.out.println("Clipboard: " + (clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : ""));
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height. NATIVE graphics mode makes
        // draw() render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist, or FileOutputStream throws.
        File screenshot = new File("target/start-screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot);
    }

    /**
     * Down time and event time are both the current uptime, and the position is (0, 0) in the
     * view's own coordinates, its top-left corner.
     */
    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 0, 0, 0);
    }
}
