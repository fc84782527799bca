/*
 * Drives MainActivity and AboutActivity under Robolectric against the device service that
 * MXConnectHost installs. Most tests start through startBrowser, which stores that service in
 * device and waits until the status icon shows the battery. A test then queues codes on the device
 * and calls pressTrigger so the device reads one. The SDK connects and answers on a background
 * thread, so every wait goes through MXConnectHost.idleUntil instead of a single looper idle.
 * Effects on the page are read from the last script the WebView shadow evaluated.
 */
package com.solvilio.mxbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.exceptions.MXConnectException;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mobile.barcode.sdk.Symbology;
import com.solvilio.mxconnect.service.MXConnectService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The scanner parts of the browser and the About screen, with the MXConnect stand-in as the device,
 * and the rules of the scanner SDK itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The single field the page's field-collecting script reports, tagged "0_q". playPage feeds it
     * back as that script's answer.
     */
    private static final String FIELD_Q = "[{\"mxBrowserTag\":\"0_q\",\"mxBrowserFormTag\":\"n/a\",\"name\":\"q\",\"type\":\"text\",\"tabindex\":null}]";

    private Application app;
    /**
     * Set by MXConnectHost.install. Tests configure it and read its public state (battery, codes,
     * scanning, button actions, user events, client) to see what the app did to the device.
     */
    private MXConnectService device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    // Scanner connection

    @Test
    public void statusIconDialogAndSoftTriggerFollowTheConnection() {
        // After startBrowser the icon already reflects the connected device's battery, and the
        // soft trigger is shown.
        MainActivity activity = startBrowser().get();
        MenuItem status = statusItem(activity);
        assertEquals(R.drawable.mx_status_battery_100, shadowOf(status.getIcon()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_scan).getVisibility());

        // The level is changed after connecting, and the dialog shows 42%, so the dialog asks for
        // the level when tapped rather than showing the connect-time value.
        device.batteryLevel = 42;
        assertEquals("MX Connected\nBattery: 42%", tapStatus(activity, "MX Connected"));

        // The device drops the app's client on its own, so the test must wait for the app to
        // notice through the status title.
        device.dropClient();
        MXConnectHost.idleUntil("the icon shows no device", () -> "No MX Device".equals(statusItem(activity).getTitle().toString()));
        assertEquals(R.drawable.mx_status_disconnected, shadowOf(statusItem(activity).getIcon()).getCreatedFromResId());
        // With no device the soft trigger is hidden. Only "not VISIBLE" is asserted, so both GONE
        // and INVISIBLE pass.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.btn_scan).getVisibility());
        assertEquals("MX Disconnected", tapStatus(activity, "MX Disconnected"));
    }

    @Test
    public void missingMXConnectAlertsAndFailsTheConnect() {
        // The service is never installed here, so setup itself raises the missing-MXConnect alert.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.mxconnect_missing_title), shadowOf(alert).getTitle().toString());

        ReaderDevice reader = ReaderDevice.getMXDevice(activity);
        List<ConnectionState> states = new ArrayList<>();
        reader.setReaderDeviceListener(new Listener(r -> states.add(r.getConnectionState())));
        List<Throwable> errors = new ArrayList<>();
        // The listener records states, so a failed connect must report Connecting and then
        // Disconnected, and complete with an MXConnectException.
        reader.connect((r, error) -> errors.add(error));
        MXConnectHost.idleUntil("the connect has failed", () -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof MXConnectException);
        assertEquals(Arrays.asList(ConnectionState.Connecting, ConnectionState.Disconnected), states);
        assertEquals("No MX Device", statusItem(activity).getTitle().toString());
    }

    // Scan

    @Test
    public void goodReadFillsTheSelectedInputOrGoesToTheClipboard() {
        // Wedge mode is off, so the code is written into the page rather than typed into whatever
        // has focus.
        BrowserTest.change(c -> c.getAdvancedSettings().setKeyboardWedgeModeEnabled(false));
        MainActivity activity = startBrowser().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));

        playPage(activity, FIELD_Q);
        // The page answers which input is active.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0_q\"");
        device.addCode("QR", "ABC-123");
        pressTrigger(activity);
        MXConnectHost.idleUntil("the input is filled", () -> web.getLastEvaluatedJavascript().contains("element.value"));
        // The fill script finds the element by its mxBrowserTag attribute, and the device stops
        // scanning once it has delivered the code.
        assertTrue(web.getLastEvaluatedJavascript().contains("document.querySelector('[mxBrowserTag=\"0_q\"]')"));
        assertTrue(web.getLastEvaluatedJavascript().contains("element.value = 'ABC-123';"));
        assertFalse(device.scanning);

        // A page with no fields gives no target, so the code goes to the clipboard unchanged,
        // quotes and apostrophe included.
        playPage(activity, "[]");
        device.addCode("C128", "O'Neil \"7\"");
        pressTrigger(activity);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        MXConnectHost.idleUntil("the code is on the clipboard", clipboard::hasPrimaryClip);
        assertEquals("O'Neil \"7\"", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void scanEventCarriesTheResultsAsJson() throws Exception {
        BrowserTest.change(c -> c.getAdvancedSettings().setShouldSendEventForScan(true));
        MainActivity activity = startBrowser().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));

        device.addCode("QR", "ABC \"123\"");
        pressTrigger(activity);
        MXConnectHost.idleUntil("the event is sent", () -> web.getLastEvaluatedJavascript() != null);
        // Inside the XML the quotes are escaped as &quot;. A single read has no sub-results.
        JSONObject detail = eventDetail(web.getLastEvaluatedJavascript());
        assertTrue(detail.getString("xml").contains("<string>ABC &quot;123&quot;</string>"));
        assertEquals(0, detail.getJSONArray("subReadResults").length());
        JSONObject read = detail.getJSONArray("readResults").getJSONObject(0);
        assertTrue(read.getBoolean("goodRead"));
        assertEquals("ABC \"123\"", read.getString("readString"));
        assertEquals(Symbology.QR.ordinal(), read.getInt("symbology"));
        assertEquals("QR Code", read.getString("symbologyString"));
        // Sending events turns on the picture and the drawing; the app drops the drawing's title.
        assertFalse(read.getString("image").isEmpty());
        assertTrue(read.getString("imageGraphics").startsWith("<svg"));
        assertFalse(read.getString("imageGraphics").contains("<title"));

        // No code is queued, so this trigger ends in a no-read: goodRead is false and the read
        // string is empty.
        pressTrigger(activity);
        MXConnectHost.idleUntil("the no-read event is sent", () -> web.getLastEvaluatedJavascript().contains("NO READ"));
        read = eventDetail(web.getLastEvaluatedJavascript()).getJSONArray("readResults").getJSONObject(0);
        assertFalse(read.getBoolean("goodRead"));
        assertEquals("", read.getString("readString"));
    }

    @Test
    public void keyboardWedgeModeTypesTheCodeIntoTheFocusedAddressField() {
        MainActivity activity = startBrowser().get();
        EditText url = activity.findViewById(R.id.toolbar_url);
        // Clicking the title reveals the address field with focus. Wedge mode is on by default, so
        // the code is typed into it.
        activity.findViewById(R.id.toolbar_title).performClick();
        assertTrue(url.hasFocus());

        device.addCode("C39", "mx42");
        pressTrigger(activity);
        MXConnectHost.idleUntil("the code is typed", () -> "mx42".equals(url.getText().toString()));

        // With wedge mode off, the code still ends up in the focused address field, written
        // directly instead of typed.
        BrowserTest.change(c -> c.getAdvancedSettings().setKeyboardWedgeModeEnabled(false));
        device.addCode("C39", "mx43");
        pressTrigger(activity);
        MXConnectHost.idleUntil("the code is set", () -> "mx43".equals(url.getText().toString()));
    }

    // Page bridge

    @Test
    public void pageBridgeTriggersTheDeviceAndSetsItsButtons() {
        MainActivity activity = startBrowser().get();
        // The page reaches the app through the JavaScript interface registered as "cmbSDK".
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("cmbSDK");

        // Only two buttons are set. The expected array {3, 1, 5} shows the other slot keeps 1.
        bridge.setLeftButtonAction(3);
        bridge.setGripButtonAction(5);
        bridge.sendUserEvent(2);
        device.addCode("QR", "from the page");
        bridge.startScanning();
        // The wait covers both effects: the queued code has been consumed by the read, and exactly
        // one user event has arrived.
        MXConnectHost.idleUntil("the device has read", () -> device.codes.isEmpty() && device.userEvents.size() == 1);
        assertArrayEquals(new int[] {3, 1, 5}, device.buttonActions);
        assertEquals(Arrays.asList(2), device.userEvents);
    }

    // Page events

    @Test
    public void connectionStateChangedEventGoesToThePage() {
        BrowserTest.change(c -> c.getAdvancedSettings().setShouldSendEventForConnection(true));
        MainActivity activity = startBrowser().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
        // The connect at startup already emitted the event with Connected. The match includes the
        // script's double space exactly.
        assertTrue(web.getLastEvaluatedJavascript().contains("new CustomEvent(\"connectionStateChanged\",  {detail:" + ConnectionState.Connected.ordinal() + "})"));

        device.dropClient();
        MXConnectHost.idleUntil("the page hears of the disconnect",
                () -> web.getLastEvaluatedJavascript().contains("{detail:" + ConnectionState.Disconnected.ordinal() + "}"));
    }

    // Leaving the screen

    @Test
    public void leavingTheScreenResetsTheButtonsAndDisconnects() {
        ActivityController<MainActivity> controller = startBrowser();
        // Every slot is set to 4 first, so the later reset to 1 can be seen.
        Arrays.fill(device.buttonActions, 4);

        // Pausing and stopping the screen must reset the buttons, drop the device's client and
        // unbind the service.
        controller.pause().stop();
        MXConnectHost.idleUntil("the device is released", () -> device.client == null);
        assertArrayEquals(new int[] {1, 1, 1}, device.buttonActions);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    // About screen

    @Test
    public void aboutShowsTheDeviceAndTheMXConnectVersion() {
        // The browser is not started here. The name view stays hidden until the device's answers
        // arrive.
        device = MXConnectHost.install(app);
        device.deviceName = "Dock 7";
        device.batteryLevel = 64;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView name = about.findViewById(R.id.tvMXName);
        MXConnectHost.idleUntil("the device is shown", () -> name.getVisibility() == View.VISIBLE);

        assertEquals("Name: Dock 7", name.getText().toString());
        // The type and firmware come from the device's own values, which are not set in this test.
        assertEquals("Type: MX-1502", text(about, R.id.tvMXType));
        assertEquals("Firmware Version: 5.7.2", text(about, R.id.tvMXFirmware));
        assertEquals("Battery: 64%", text(about, R.id.tvMXBattery));
        assertEquals("MXConnect version: " + MXConnectHost.VERSION, text(about, R.id.tvMXConnectVersion));
    }

    // The SDK's rules

    @Test
    public void oneConnectionAndEachReplyToItsOwnCommandOnTheMainThread() {
        device = MXConnectHost.install(app);
        device.deviceName = "Dock 7";
        ReaderDevice reader = ReaderDevice.getMXDevice(app);
        List<Throwable> completions = new ArrayList<>();
        // Two overlapping connects must both complete without error while sharing one bound
        // service connection.
        reader.connect((r, error) -> completions.add(error));
        reader.connect((r, error) -> completions.add(error));
        MXConnectHost.idleUntil("both connects have completed", () -> completions.size() == 2);
        assertEquals(Arrays.asList(null, null), completions);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        Map<String, String> answers = new HashMap<>();
        DataManSystem system = reader.getDataManSystem();
        // The first command has no callback. Each later reply must still reach its own callback,
        // and onMain fails if one runs off the main thread.
        system.sendCommand("GET DEVICE.NAME");
        system.sendCommand("GET DEVICE.TYPE", (s, response) -> answers.put("type", onMain(response.getPayLoad())));
        system.sendCommand("GET NOTHING", (s, response) -> answers.put("error", onMain(String.valueOf(response.getError()))));
        system.sendCommand("GET DEVICE.FIRMWARE-VER", (s, response) -> answers.put("firmware", onMain(response.getPayLoad())));
        reader.getDeviceBatteryLevel((r, level, error) -> answers.put("battery", onMain(level + " " + error)));
        MXConnectHost.idleUntil("all answers are in", () -> answers.size() == 4);
        assertEquals("MX-1502", answers.get("type"));
        // An unknown command reaches its callback as an error, not as a payload.
        assertEquals("java.lang.Exception: Unknown command: GET NOTHING", answers.get("error"));
        assertEquals("5.7.2", answers.get("firmware"));
        assertEquals("85 null", answers.get("battery"));

        // The DataManSystem kept from before the disconnect answers a new command with a "Not
        // connected" error.
        reader.disconnect();
        MXConnectHost.idleUntil("the device is released", () -> device.client == null);
        List<String> afterDisconnect = new ArrayList<>();
        system.sendCommand("GET DEVICE.NAME", (s, response) -> afterDisconnect.add(response.getError().getMessage()));
        MXConnectHost.idleUntil("the command is refused", () -> !afterDisconnect.isEmpty());
        assertEquals("Not connected", afterDisconnect.get(0));
    }

    @Test
    public void aConnectInterruptedWhileWaitingForTheServiceFails() throws Exception {
        device = MXConnectHost.install(app);
        ReaderDevice reader = ReaderDevice.getMXDevice(app);
        List<Throwable> completions = new ArrayList<>();
        // Threads are snapshotted before connecting, so only a thread that connect starts can be
        // picked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        reader.connect((r, error) -> completions.add(error));
        Thread waiting = null;
        // This loop keeps polling, with no deadline, for a new thread parked in wait whose top
        // three frames include MXConnectServiceConnector.connectImpl.
        while (waiting == null) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = thread.getValue();
                if (!before.contains(thread.getKey()) && stack.length > 2 && stack[0].getMethodName().equals("wait")
                        && Arrays.toString(Arrays.copyOf(stack, 3)).contains("MXConnectServiceConnector.connectImpl")) {
                    waiting = thread.getKey();
                }
            }
        }
        // Interrupting the thread while it waits for the service must fail the connect instead of
        // leaving it hung.
        waiting.interrupt();
        // The connecting thread ends without the main looper; only then may the service's replies run.
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        MXConnectHost.idleUntil("the connect has completed", () -> completions.size() == 1);
        // The completion's text is the assertion message, so an unexpected error shows up in the
        // failure.
        assertTrue(String.valueOf(completions.get(0)), completions.get(0) instanceof MXConnectException);
        assertEquals(ConnectionState.Disconnected, reader.getConnectionState());
    }

    // Helpers

    /**
     * Installs the device and starts the browser; returns once the status icon shows the battery.
     */
    private ActivityController<MainActivity> startBrowser() {
        device = MXConnectHost.install(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The expected title is built from the device's battery level at start, which the icon
        // must show before the browser counts as ready.
        String title = "MX Battery status: " + device.batteryLevel + "%";
        MXConnectHost.idleUntil("the icon shows the battery",
                () -> statusItem(activity) != null && title.equals(statusItem(activity).getTitle().toString()));
        return controller;
    }

    private static MenuItem statusItem(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mx_status);
    }

    /**
     * Taps the status icon and returns the texts of the dialog with the given title, one a line.
     */
    private static String tapStatus(MainActivity activity, String title) {
        shadowOf(activity).clickMenuItem(R.id.mx_status);
        // A dismissed earlier dialog may still be the latest, so the wait also needs isShowing and
        // a text starting with the wanted title.
        MXConnectHost.idleUntil("the dialog shows", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && dialogText(ShadowDialog.getLatestDialog()).startsWith(title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is dismissed before returning, so the next tap waits for a new dialog to
        // show.
        dialog.dismiss();
        return dialogText(dialog);
    }

    private static String dialogText(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden subtrees are skipped. Buttons and empty texts are left out, and the texts are
        // collected depth-first, one per line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof android.widget.Button) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Plays the page's load and answers the script that collects its fields.
     */
    private static void playPage(MainActivity activity, String fields) {
        WebView webView = activity.findViewById(R.id.web_view);
        // Page-load client callbacks are enabled first, so the following loadUrl and idle make the
        // app run its field script. The test then answers that script's callback.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("http://shop.example/");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(fields);
    }

    /**
     * Presses and releases the soft trigger.
     */
    private static void pressTrigger(MainActivity activity) {
        View button = activity.findViewById(R.id.btn_scan);
        // Down at time 0 and up at time 10, at the same point, make one full press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static JSONObject eventDetail(String script) throws Exception {
        assertTrue(script, script.contains("new CustomEvent(\"readResultReceived\""));
        // The detail object is cut out between the first "{detail:" and the last "});" of the
        // event script.
        return new JSONObject(script.substring(script.indexOf("{detail:") + "{detail:".length(), script.lastIndexOf("});")));
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    private static String onMain(String value) {
        // Called inside SDK callbacks, this fails when a reply is delivered off the main thread.
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        return value;
    }

    /**
     * A device listener that hears only the connection state.
     */
    private static class Listener implements ReaderDevice.ReaderDeviceListener {
        /**
         * Only connection state changes are forwarded. Read results and availability changes are
         * ignored.
         */
        private final Consumer<ReaderDevice> onState;

        Listener(Consumer<ReaderDevice> onState) {
            this.onState = onState;
        }

        @Override
        public void onConnectionStateChanged(ReaderDevice readerDevice) {
            onState.accept(readerDevice);
        }

        @Override
        public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
        }

        @Override
        public void onAvailabilityChanged(ReaderDevice readerDevice) {
        }
    }
}
