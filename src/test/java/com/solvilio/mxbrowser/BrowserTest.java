package com.solvilio.mxbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.*;
import android.widget.EditText;
import android.widget.TextView;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.mxbrowser.Helpers.BrowserConfigurationDataStore;
import com.solvilio.mxbrowser.Helpers.BrowserConfigurationsSharedPrefDataStore;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.Objects.FixedZoomSettings;
import com.solvilio.mxconnect.service.MXConnectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowserTest.PageShadow.class, BrowserTest.ChooserShadow.class})
public class BrowserTest {
    /** The page: keeps every script MainActivity sends, with the callback that takes the page's answer. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        static final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The WebView provider's part the host lacks: a picked file's Uri, none when cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserShadow {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    static final String FIELDS_QUERY = "querySelectorAll('input,textarea')";
    static final String ACTIVE_QUERY = "document.activeElement.hasAttribute('mxBrowserTag')";
    static final String SUBMIT = "').submit()";
    static final String BLOCKED = "URL outside of 'Home URL' is not allowed";
    static final String HOME = "http://www.home-page.example";
    /** user and pass in form f0; q and a date field (a type not allowed by default) in form f2. */
    static final String FIELDS = "[" + field(0, "user", "f0", "text") + "," + field(1, "pass", "f0", "password") + ","
            + field(2, "q", "f2", "search") + "," + field(3, "day", "f2", "date") + "]";

    BrowserConfigurationDataStore store;
    MainActivity activity;
    WebView web;
    ShadowWebView page;
    MXConnectService device;

    static String field(int i, String name, String form, String type) {
        return String.format("{'mxBrowserTag':'%d_%s','mxBrowserFormTag':'%s','name':'%s','type':'%s','tabindex':null}",
                i, name, form, name, type).replace('\'', '"');
    }

    @Before
    public void setUp() {
        store = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore();
        PageShadow.scripts.clear();
        PageShadow.callbacks.clear();
    }

    /** Changes the Default configuration and saves it. */
    static void change(Consumer<BrowserConfiguration> change) {
        BrowserConfigurationDataStore store = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore();
        BrowserConfiguration configuration = store.getConfiguration(0);
        change.accept(configuration);
        store.updateConfiguration(configuration);
    }

    void start(String intentUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (intentUrl != null) {
            intent.setData(Uri.parse(intentUrl));
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.web_view);
        page = shadowOf(web);
    }

    /** Starts with the MX device connected; scans then come from it. */
    void startConnected() {
        device = MXConnectHost.install(RuntimeEnvironment.getApplication());
        start(null);
        MXConnectHost.idleUntil("connected", () -> activity.readerDevice.getConnectionState() == ConnectionState.Connected);
    }

    /** The page at url starts and finishes loading; only the scripts sent from now on are kept. */
    void pageLoads(String url) {
        PageShadow.scripts.clear();
        PageShadow.callbacks.clear();
        WebViewClient client = page.getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /** The last script sent that contains the text, or null. */
    String script(String text) {
        for (int i = PageShadow.scripts.size() - 1; i >= 0; i--) {
            if (PageShadow.scripts.get(i).contains(text)) {
                return PageShadow.scripts.get(i);
            }
        }
        return null;
    }

    /** The page answers the first script sent that contains the text. */
    void answer(String text, String value) {
        for (int i = 0; i < PageShadow.scripts.size(); i++) {
            if (PageShadow.scripts.get(i).contains(text)) {
                PageShadow.callbacks.get(i).onReceiveValue(value);
                return;
            }
        }
        fail("No script with " + text);
    }

    /** Starts locked to the home URL, on the home page. */
    void lockTo(String home) {
        change(c -> {
            c.getBrowserSettings().setUrl(home);
            c.getBrowserSettings().setLockedToHomeUrl(true);
        });
        start(null);
        pageLoads("http://" + home + "/");
    }

    void typeUrl(String text) {
        EditText url = activity.findViewById(R.id.toolbar_url);
        url.setText(text);
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    Dialog menu() {
        shadowOf(activity).clickMenuItem(R.id.mxb_menu);
        return ShadowDialog.getLatestDialog();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void scan(String text) {
        device.addCode("QR", text);
        ((WebAppInterface) page.getJavascriptInterface("cmbSDK")).startScanning();
        MXConnectHost.idleUntil("scan of " + text, () -> script("element.value = '" + text + "'") != null);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether settings changes are locked after an import. */
    boolean locked() {
        return MXBrowserApplication.androidModule.provideDefaultSharedPreferences().getBoolean(activity.getString(R.string.disable_preferences_changes), false);
    }

    static void writeConfigFile(String json) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.solvilio.mxbrowser");
        dir.mkdirs();
        Files.write(new File(dir, "MX_Browser_Config.json").toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    // Start
    @Test
    public void startLoadsHomeUrlOrIntentUrlAndMigratesLegacySettings() {
        start(null);
        assertEquals(HOME, page.getLastLoadedUrl());
        start("https://shop.example/list");
        assertEquals("https://shop.example/list", page.getLastLoadedUrl());
        // Other apps' links reach the browser.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/list")), 0).activityInfo.name);

        SharedPreferences legacy = MXBrowserApplication.androidModule.provideDefaultSharedPreferences();
        legacy.edit().putString("pref_url", "legacy.example").putBoolean("pref_lock_url", true)
                .putBoolean("pref_enable_nav_btns", false).putBoolean("pref_enable_nav", false)
                .putBoolean("pref_keyboard_wedge_mode", false).putString("pref_next_focused_input", "focus_previous")
                .putString("pref_fixed_zoom_settings", "{\"pref_overwrite_zoom_settings\":true}").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences(
                BrowserConfigurationsSharedPrefDataStore.BROWSER_CONFIGURATION_SHARED_PREFERENCE_NAME, 0).edit().clear().commit();
        store.tryMigratingDefaultConfiguration();
        start(null);
        assertEquals("http://legacy.example", page.getLastLoadedUrl());
        BrowserConfiguration migrated = store.getConfiguration(0);
        assertEquals("Default", migrated.getName());
        assertTrue(migrated.getBrowserSettings().getLockedToHomeUrl());
        assertFalse(migrated.getBrowserSettings().getNavigationButtonsEnabled());
        assertFalse(migrated.getBrowserSettings().getNavigationBarEnabled());
        assertTrue(migrated.getBrowserSettings().getFixedZoomSettings().isShouldOverwriteDefaultZoomSettings());
        assertFalse(migrated.getAdvancedSettings().getKeyboardWedgeModeEnabled());
        assertEquals("focus_previous", migrated.getNavigationSettings().getNextFocusedInputField());
        assertFalse(legacy.contains("pref_url"));
    }

    // Address bar
    @Test
    public void addressBarOpensOnTitleTapAndLoadsTypedText() {
        start(null);
        EditText url = activity.findViewById(R.id.toolbar_url);
        activity.findViewById(R.id.toolbar_title).performClick();
        assertEquals(View.VISIBLE, url.getVisibility());
        typeUrl("shop.example/list");
        assertEquals("http://shop.example/list", page.getLastLoadedUrl());
        assertEquals(View.GONE, url.getVisibility());
        typeUrl("pens");
        assertEquals("https://www.google.com/search?q=pens", page.getLastLoadedUrl());

        change(c -> c.getBrowserSettings().setNavigationBarEnabled(false));
        start(null);
        url = activity.findViewById(R.id.toolbar_url);
        activity.findViewById(R.id.toolbar_title).performClick();
        assertEquals(View.GONE, url.getVisibility());
    }

    // Lock to home URL
    @Test
    public void lockedHomeUrlRefusesOtherUrls() {
        lockTo("shop.example");
        typeUrl("other.example");
        assertEquals(BLOCKED, toast());
        assertEquals("http://shop.example", page.getLastLoadedUrl());
        typeUrl("shop.example/cart");
        assertEquals("http://shop.example/cart", page.getLastLoadedUrl());
    }

    // Navigation menu
    @Test
    public void navigationMenuGoesBackForwardHomeRefreshAndOpensScreens() {
        start(null);
        page.pushEntryToHistory("http://a.example/");
        page.pushEntryToHistory("http://b.example/");
        click(menu().findViewById(R.id.btnNavigateBack));
        assertEquals("http://a.example/", web.getUrl());
        click(menu().findViewById(R.id.btnNavigateForward));
        assertEquals("http://b.example/", web.getUrl());
        click(menu().findViewById(R.id.btnNavigateRefresh));
        assertEquals(1, page.getReloadInvocations());
        web.loadUrl("http://c.example/");
        click(menu().findViewById(R.id.btnNavigateHome));
        assertEquals(HOME, page.getLastLoadedUrl());

        click(menu().findViewById(R.id.btnAbout));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(menu().findViewById(R.id.btnSettings));
        assertEquals(ConfigurationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        change(c -> c.getBrowserSettings().setNavigationButtonsEnabled(false));
        Dialog menu = menu();
        assertEquals(View.GONE, menu.findViewById(R.id.btnNavigateBack).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnNavigateForward).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnNavigateHome).getVisibility());
    }

    // HTML inserts
    @Test
    public void htmlInsertsAreInjectedOnPageStartAndFinish() {
        change(c -> {
            c.getAdvancedSettings().setHtmlInsertBeforeHead("<meta name='a'>");
            c.getAdvancedSettings().setHtmlInsertAfterHead("<style>p{}</style>");
            c.getAdvancedSettings().setHtmlInsertBeforeBody("<p>top</p>");
            c.getAdvancedSettings().setHtmlInsertAfterBody("<p>end</p>");
        });
        start(null);
        pageLoads(HOME);
        String beforeHead = script("<meta name=\\'a\\'>");
        assertTrue(beforeHead.contains("document.head") && beforeHead.contains("insertBefore"));
        assertTrue(script("<p>top</p>").contains("document.body"));
        assertTrue(script("<style>p{}</style>").contains("document.head") && script("<style>").contains("appendChild"));
        assertTrue(script("<p>end</p>").contains("document.body"));

        // Before the head exists the script answers false, and the insert is tried again.
        int sent = PageShadow.scripts.size();
        answer("<meta name=", "false");
        assertEquals(sent + 1, PageShadow.scripts.size());
        assertEquals(beforeHead, script("<meta name="));
    }

    // Fixed zoom
    @Test
    public void fixedZoomSetsViewportAndScrollsToTheFocusedInput() {
        start(null);
        pageLoads(HOME);
        assertNull(script("meta[name=viewport]"));

        change(c -> c.getBrowserSettings().setFixedZoomSettings(new FixedZoomSettings(true, 1.5f, 0.5f, 3f, false)));
        pageLoads(HOME);
        assertTrue(script("meta[name=viewport]").contains(
                "'width=device-width, initial-scale=1.5, minimum-scale=0.5, maximum-scale=3.0, user-scalable=no'"));
        answer(FIELDS_QUERY, FIELDS);
        assertNotNull(script("[mxBrowserTag=\"0_user\"]').scrollIntoView()"));
    }

    // Form fields
    @Test
    public void formFieldsOfAllowedTypesTakeInitialFocusAndFollowClicks() {
        change(c -> {
            c.getAdvancedSettings().setKeyboardWedgeModeEnabled(false);
            c.getNavigationSettings().setInitiallyFocusedInputField("last");
        });
        start(null);
        pageLoads(HOME);
        answer(FIELDS_QUERY, FIELDS);
        assertEquals("Focused q", toast());

        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        answer(ACTIVE_QUERY, "\"1_pass\"");
        assertEquals("Focused pass", toast());

        change(c -> c.getNavigationSettings().setAllowFocusChanges(false));
        PageShadow.scripts.clear();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(script(ACTIVE_QUERY));
    }

    // Web dialogs
    @Test
    public void sslErrorAndSignInDialogsAnswerTheirHandlers() {
        start(null);
        List<String> calls = new ArrayList<>();
        page.getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("bad.example", "ca", new Date(), new Date()), "https://bad.example/"));
        Dialog ssl = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ssl.findViewById(R.id.tvMessage)).getText().toString().startsWith("The certificate has expired."));
        TextView proceed = ssl.findViewById(R.id.btnProceed);
        assertEquals("Proceed to https://bad.example/ (unsafe)", proceed.getText().toString());
        click(proceed);
        assertFalse(ssl.isShowing());

        page.getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                calls.add(user + ":" + password);
            }
        }, "intra.example", "staff");
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> boxes = signIn.getWindow().getDecorView().getFocusables(View.FOCUS_DOWN).stream()
                .filter(v -> v instanceof EditText).collect(Collectors.toList());
        ((EditText) boxes.get(0)).setText(" ann ");
        ((EditText) boxes.get(1)).setText("pw");
        click(signIn.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("[proceed, ann:pw]", calls.toString());
    }

    // Web dialogs
    @Test
    public void fileChooserResultReachesThePageAndOtherLinksGoToOtherApps() {
        start(null);
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(page.getWebChromeClient().onShowFileChooser(web, chosen::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), chosen.get(0)[0]);

        WebViewClient client = page.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.shop.example/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("tel:+15550100"), call.getData());
        assertTrue(call.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    // Import at start
    @Test
    public void configFileIsImportedAtStartAndLocksSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        writeConfigFile("{'browser_settings':{'pref_url':'flat.example'},'advanced':{'pref_event_for_scan':true}}");
        start(null);
        assertEquals("http://flat.example", page.getLastLoadedUrl());
        assertTrue(store.getConfiguration(0).getAdvancedSettings().getShouldSendEventForScan());
        assertTrue(locked());

        writeConfigFile("{'configurations':[{'id':0,'name':'Default','url':'','browser_settings':{'pref_url':'list.example'},'navigation':{},'advanced':{}},"
                + "{'id':1,'name':'Shop','url':'shop.example','browser_settings':{},'navigation':{},'advanced':{}}]}");
        start(null);
        assertEquals("http://list.example", page.getLastLoadedUrl());
        assertEquals("Shop", store.getConfiguration(1).getName());
        assertTrue(locked());
    }

    // Per-URL configuration
    @Test
    public void settingsComeFromTheConfigurationWhoseUrlBestFitsThePage() {
        BrowserConfiguration shop = new BrowserConfiguration("Shop", "https://shop.example");
        shop.getBrowserSettings().setUrl("shop.example");
        shop.getBrowserSettings().setLockedToHomeUrl(true);
        shop.getAdvancedSettings().setHtmlInsertAfterBody("<p>shop</p>");
        store.addConfiguration(shop);
        start(null);
        pageLoads("http://other.example/");
        assertNull(script("<p>shop</p>"));
        typeUrl("far.example");
        assertEquals("http://far.example", page.getLastLoadedUrl());

        pageLoads("http://www.shop.example/cart");
        assertNotNull(script("<p>shop</p>"));
        typeUrl("away.example");
        assertEquals(BLOCKED, toast());
        assertEquals("http://far.example", page.getLastLoadedUrl());
    }

    @Test
    public void checkHttpKeepsWebUrlsPrefixesBareHostsAndSearchesOtherText() {
        start(null);
        assertEquals("https://shop.example/a", activity.checkHttp("https://shop.example/a"));
        assertEquals("http://shop.example/a", activity.checkHttp("http://shop.example/a"));
        assertEquals("http://shop.example/a", activity.checkHttp("shop.example/a"));
        assertEquals("about:blank", activity.checkHttp(null));
        // The search text is a query parameter, so it must reach the search page whole.
        assertEquals("https://www.google.com/search?q=" + Uri.encode("fish & chips"), activity.checkHttp("fish & chips"));
    }

    @Test
    public void lockIgnoresSchemeAndWww() {
        lockTo("www.shop.example");
        activity.loadUrl("https://shop.example/list");
        activity.loadUrl("www.shop.example/list?x=1");
        assertNull(toast());
        assertEquals("www.shop.example/list?x=1", page.getLastLoadedUrl());
    }

    @Test
    public void linkOutsideTheLockedHomeUrlIsNotLoaded() {
        lockTo("www.shop.example");
        WebViewClient client = page.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://shop.example/list"));
        // Returning false would let the WebView load the refused link.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals(BLOCKED, toast());
    }

    @Test
    public void autoSubmitFollowsOnlyTheLastFieldOfAFormAndAsksWhenSet() {
        change(c -> {
            c.getAdvancedSettings().setKeyboardWedgeModeEnabled(false);
            c.getNavigationSettings().setAutoSubmitForm(true);
            c.getNavigationSettings().setShouldConfirmAutoSubmit(false);
        });
        startConnected();
        pageLoads(HOME);
        answer(FIELDS_QUERY, FIELDS);
        scan("ann");
        assertNull(script(SUBMIT));
        scan("pw");
        assertEquals(1, PageShadow.scripts.stream().filter(s -> s.contains("[mxBrowserFormTag=\"f0\"]" + SUBMIT)).count());

        change(c -> c.getNavigationSettings().setShouldConfirmAutoSubmit(true));
        scan("pens");
        assertNull(script("f2\"]" + SUBMIT));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotNull(script("[mxBrowserFormTag=\"f2\"]" + SUBMIT));
    }

    @Test
    public void focusMovesAfterAScanAndWrapsAround() {
        change(c -> {
            c.getAdvancedSettings().setKeyboardWedgeModeEnabled(false);
            c.getNavigationSettings().setNextFocusedInputField("focus_previous");
        });
        startConnected();
        pageLoads(HOME);
        answer(FIELDS_QUERY, FIELDS);
        scan("ann");
        assertTrue(script("element.value = 'ann'").contains("[mxBrowserTag=\"0_user\"]"));
        assertEquals("Focused q", toast());

        change(c -> c.getNavigationSettings().setNextFocusedInputField("focus_next"));
        scan("pens");
        assertTrue(script("element.value = 'pens'").contains("[mxBrowserTag=\"2_q\"]"));
        assertEquals("Focused user", toast());
    }

    @Test
    public void initialFocusCustomFindsTheFieldByNameOrByDomAttribute() {
        change(c -> {
            c.getNavigationSettings().setInitiallyFocusedInputField("custom");
            c.getNavigationSettings().setInitiallyFocusedCustomInputField("{\"name\":\"pass\"}");
        });
        start(null);
        pageLoads(HOME);
        answer(FIELDS_QUERY, FIELDS);
        assertEquals("Focused pass", toast());

        change(c -> c.getNavigationSettings().setInitiallyFocusedCustomInputField("{\"attribute\":\"id\",\"value\":\"search\"}"));
        pageLoads(HOME);
        answer(FIELDS_QUERY, FIELDS);
        answer("document.querySelector('[id=\"search\"]')", "\"2_q\"");
        assertEquals("Focused q", toast());
    }

    @Test
    public void configFileWaitsForStoragePermissionAndBadFilesLeaveSettingsOpen() throws Exception {
        writeConfigFile("{'browser_settings':{'pref_url':'flat.example'}}");
        start(null);
        assertEquals(HOME, page.getLastLoadedUrl());
        assertFalse(locked());
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("flat.example", store.getConfiguration(0).getBrowserSettings().getUrl());
        assertTrue(locked());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        writeConfigFile("{'browser_settings':");
        start(null);
        assertFalse(locked());
    }

    @Test
    public void reloadRequestFromSettingsIsConfirmedFirst() {
        start(null);
        click(menu().findViewById(R.id.btnSettings));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra(MainActivity.KEY_RELOAD_ACTIVE_URL, true));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, page.getReloadInvocations());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, page.getReloadInvocations());
    }
}
