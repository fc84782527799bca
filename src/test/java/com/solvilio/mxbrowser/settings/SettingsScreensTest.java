/*
 * Drives the configuration list and each settings screen under Robolectric the way a user reaches
 * them, and checks what they save by reading the configuration store back through
 * MXBrowserApplication.androidModule. Extra configurations are made by cloning configuration 0
 * through Gson. Screens are started with a configuration id and an optional active URL. A screen
 * reached from Settings is built from the very intent Settings started, which is kept in opened so
 * a test can hand that screen's result back to Settings. Every click and preference change is
 * followed by idling the main looper, so posted work and dialogs settle before the assertions.
 */
package com.solvilio.mxbrowser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvilio.mxbrowser.ConfigurationsActivity;
import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.MainActivity;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.Objects.BrowserSettings;
import com.solvilio.mxbrowser.Objects.FixedZoomSettings;
import com.solvilio.mxbrowser.R;
import com.solvilio.mxbrowser.settings.custompreferences.SliderPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** The configuration list and the settings screens, each from where a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** The intent of the last screen opened from a Settings item, to send its result back. */
    private Intent opened;

    // ---- Configurations screen ----

    @Test
    public void configurations_listOpenCopyDeleteExport_andReloadPassedBack() {
        // Configuration 0, Default, already exists, so Shop becomes row 1 and the copy made below
        // becomes row 2.
        long shop = addConfig("Shop", "example.com/shop");
        ConfigurationsActivity a = Robolectric.buildActivity(ConfigurationsActivity.class,
                new Intent().putExtra(MainActivity.KEY_ACTIVE_URL, "http://example.com/shop/1")).setup().get();
        RecyclerView list = a.findViewById(R.id.rvConfigurations);
        assertEquals("Default", text(row(list, 0), R.id.tvName));
        // The default configuration's row hides its delete button.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ibDelete).getVisibility());
        assertEquals("example.com/shop", text(row(list, 1), R.id.tvURL));

        row(list, 1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.class.getName(), open.getComponent().getClassName());
        assertEquals(shop, open.getLongExtra(Settings.KEY_CONFIGURATION_ID, -1));
        assertEquals("http://example.com/shop/1", open.getStringExtra("activeURL"));
        // The list passes Settings' reloadActiveURL result on as its own RESULT_OK result,
        // carrying the same flag.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("reloadActiveURL", true));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(MainActivity.KEY_RELOAD_ACTIVE_URL, false));

        AlertDialog copy = openCopyDialog(list, 1);
        submit(copy, "Shop 2", "  ");
        assertEquals(a.getString(R.string.alert_copy_configuration_inputs_warning), ShadowToast.getTextOfLatestToast());
        submit(copy, "Shop 2", "https://www.example.com/shop/");
        assertEquals(a.getString(R.string.alert_copy_configuration_url_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.isShowing());
        submit(copy, "Shop 2", "example.com/shop2");
        assertFalse(copy.isShowing());
        assertEquals("Shop 2", text(row(list, 2), R.id.tvName));
        // The copy is looked up by its URL. It keeps the source's home URL, so the browser
        // settings went across with it.
        BrowserConfiguration copied = store().getConfiguration("example.com/shop2");
        assertEquals("Shop 2", copied.getName());
        assertEquals(config(shop).getBrowserSettings().getUrl(), copied.getBrowserSettings().getUrl());

        // Deleting row 1 (Shop) leaves Default and Shop 2, hence a count of 2.
        row(list, 1).findViewById(R.id.ibDelete).performClick();
        assertNull(config(shop));
        assertEquals(2, list.getAdapter().getItemCount());

        shadowOf(a).clickMenuItem(R.id.mxb_export);
        assertEquals(ExportActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- Settings of one configuration ----

    @Test
    public void settings_nameAndUrl_disabledForDefault_validatedAndSavedForAnother() {
        long shop = addConfig("Shop", "example.com/shop");
        addConfig("Other", "other.example");
        // For configuration 0, Default, the name and URL item is disabled.
        assertFalse(pref(start(Settings.class, 0, null), R.string.setting_all_configurations).isEnabled());

        Settings s = start(Settings.class, shop, null);
        DialogPreference name = (DialogPreference) pref(s, R.string.setting_all_configurations);
        assertEquals("Shop", name.getTitle());
        click(s, name);
        Dialog d = name.getDialog();
        assertEquals("example.com/shop", ((EditText) d.findViewById(R.id.txtURL)).getText().toString());
        // An empty name gives the inputs warning, even though the URL is fine.
        submit(d, "", "example.com/store");
        assertEquals(s.getString(R.string.alert_copy_configuration_inputs_warning), ShadowToast.getTextOfLatestToast());
        submit(d, "Store", "www.other.example");
        assertEquals(s.getString(R.string.alert_copy_configuration_url_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // Surrounding spaces are trimmed, so " Store " is saved as "Store" and the item's title
        // follows it.
        submit(d, " Store ", "example.com/store");
        assertFalse(d.isShowing());
        assertEquals("Store", config(shop).getName());
        assertEquals("example.com/store", config(shop).getUrl());
        assertEquals("Store", name.getTitle());
    }

    @Test
    public void settings_eachChangeIsSavedAtOnce_andWedgeAndAutoSubmitDriveTheirDependents() {
        // Two switches start off, so the loop below turns some on and some off. Each expected
        // value is read from the store before the click rather than assumed.
        long shop = addConfig("Shop", "example.com/shop");
        BrowserConfiguration c = config(shop);
        c.getBrowserSettings().setNavigationBarEnabled(false);
        c.getBrowserSettings().setSoftTriggerButtonVisible(false);
        store().updateConfiguration(c);
        Settings s = start(Settings.class, shop, null);
        Preference home = pref(s, R.string.setting_home_url);
        // The home URL is changed through the change listener, and the summary shows the new
        // value.
        change(home, "www.shop-home.example");
        assertEquals("www.shop-home.example", home.getSummary());
        // A LinkedHashMap keeps insertion order, which fixes the order of the clicks.
        Map<Integer, Function<BrowserSettings, Boolean>> switches = new LinkedHashMap<>();
        switches.put(R.string.setting_lock_home_url, BrowserSettings::getLockedToHomeUrl);
        switches.put(R.string.setting_enable_nav_btns, BrowserSettings::getNavigationButtonsEnabled);
        switches.put(R.string.setting_enable_nav, BrowserSettings::getNavigationBarEnabled);
        switches.put(R.string.setting_hide_nav_toolbar, BrowserSettings::getFullScreen);
        switches.put(R.string.setting_soft_trigger, BrowserSettings::getSoftTriggerButtonVisible);
        switches.put(R.string.setting_show_keyboard, BrowserSettings::getKeyboardVisibleForInput);
        for (Map.Entry<Integer, Function<BrowserSettings, Boolean>> e : switches.entrySet()) {
            TwoStatePreference p = (TwoStatePreference) pref(s, e.getKey());
            boolean before = e.getValue().apply(config(shop).getBrowserSettings());
            click(s, p);
            // The key is the assertion message, so a failure names the switch. Both the stored
            // value and the checkbox must flip.
            assertEquals(p.getKey(), !before, e.getValue().apply(config(shop).getBrowserSettings()));
            assertEquals(p.getKey(), !before, p.isChecked());
        }
        // The home URL survives the six switch saves, so each save keeps the other fields.
        assertEquals("www.shop-home.example", config(shop).getBrowserSettings().getUrl());

        // These five items are enabled only while keyboard wedge mode is off. The confirmation
        // item also needs auto submit on.
        int[] focusKeys = {R.string.setting_allowed_input_types, R.string.setting_initial_focus,
                R.string.setting_next_focus, R.string.setting_allow_focus_changes, R.string.setting_auto_submit_form};
        Preference confirm = pref(s, R.string.setting_auto_submit_form_confirmation);
        assertEnabled(s, focusKeys, false);
        // Wedge mode starts on for a new configuration, so this first click turns it off.
        click(s, pref(s, R.string.setting_keyboard_wedge_mode));
        assertFalse(config(shop).getAdvancedSettings().getKeyboardWedgeModeEnabled());
        assertEnabled(s, focusKeys, true);
        assertFalse(confirm.isEnabled());
        click(s, pref(s, R.string.setting_auto_submit_form));
        assertTrue(config(shop).getNavigationSettings().getAutoSubmitForm());
        assertTrue(confirm.isEnabled());
        // Turning wedge mode back on disables the confirmation item too, even though auto submit
        // is still saved as on.
        click(s, pref(s, R.string.setting_keyboard_wedge_mode));
        assertEnabled(s, focusKeys, false);
        assertFalse(confirm.isEnabled());

        shadowOf(s).clickMenuItem(R.id.mxb_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsLockedAfterImport_disableEveryPreferenceHelpAndTheListButtons() {
        long shop = addConfig("Shop", "example.com/shop");
        // The flag lives in the default shared preferences under a string-resource key. It is set
        // before Settings starts, so the screen reads it on creation.
        MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.disable_preferences_changes), true).commit();
        Settings s = start(Settings.class, shop, null);
        PreferenceScreen screen = fragment(s).getPreferenceScreen();
        // Every top-level preference must be disabled, and the key is used as the failure message.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            assertFalse(screen.getPreference(i).getKey(), screen.getPreference(i).isEnabled());
        }
        // A PopupMenu supplies an empty Menu, so onCreateOptionsMenu can be called directly and
        // its help item inspected.
        android.view.Menu menu = new android.widget.PopupMenu(s, s.getWindow().getDecorView()).getMenu();
        s.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.mxb_help).isEnabled());

        // The list is built while the flag is still set, so row 1 (Shop) shows disabled copy and
        // delete buttons.
        ActivityController<ConfigurationsActivity> list = Robolectric.buildActivity(ConfigurationsActivity.class).setup();
        View row = row(list.get().findViewById(R.id.rvConfigurations), 1);
        assertFalse(row.findViewById(R.id.ibCopy).isEnabled());
        assertFalse(row.findViewById(R.id.ibDelete).isEnabled());

        // A bad config file at the next start clears the flag; the rows, bound again, are usable.
        MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.disable_preferences_changes), false).commit();
        // The row is fetched again after resume, because the rows are bound anew once the flag is
        // cleared.
        list.pause().resume();
        row = row(list.get().findViewById(R.id.rvConfigurations), 1);
        assertTrue(row.findViewById(R.id.ibCopy).isEnabled());
        assertTrue(row.findViewById(R.id.ibDelete).isEnabled());
    }

    // ---- Fixed zoom screen ----

    @Test
    public void fixedZoom_overwriteEnablesSliders_sliderRulesAndManualZoomAreSaved_reloadRequested() {
        long shop = addConfig("Shop", "example.com/shop");
        Settings s = start(Settings.class, shop, "https://www.example.com/shop/cart");
        FixedZoomActivity a = openFromSettings(s, R.string.setting_fixed_zoom, FixedZoomActivity.class);
        FixedZoomFragment f = (FixedZoomFragment) fragment(a);
        // The sliders and manual zoom stay disabled until overwriting the default zoom is checked.
        assertFalse(f.prefInitScale.isEnabled() || f.prefAllowManual.isEnabled());
        click(a, f.prefOverwriteDefault);
        assertTrue(f.prefInitScale.isEnabled() && f.prefMinScale.isEnabled() && f.prefMaxScale.isEnabled() && f.prefAllowManual.isEnabled());
        assertTrue(zoom(shop).isShouldOverwriteDefaultZoomSettings());

        // Progress counts tenths: 15 becomes a scale of 1.5, and the summary shows "1.5".
        bar(f.prefInitScale).setProgress(15);
        assertEquals(1.5f, zoom(shop).getInitialZoomScale(), 0f);
        assertEquals("1.5", f.prefInitScale.getSummary());
        SeekBar max = bar(f.prefMaxScale);
        // A maximum of 12 (1.2) falls below the initial 1.5, so it is refused with a warning. The
        // slider returns to 20 and the stored maximum stays 2.0.
        max.setProgress(12);
        assertEquals(MAX_WARNING, ShadowToast.getTextOfLatestToast());
        assertEquals(20, max.getProgress());
        assertEquals(2f, zoom(shop).getMaximumZoomScale(), 0f);

        // Manual zoom starts allowed, so this click saves false.
        click(a, f.prefAllowManual);
        assertFalse(zoom(shop).isShouldAllowManualZoom());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("reloadActiveURL", false));
        // Handing the zoom screen's result back to Settings makes Settings carry the reload flag
        // in its own result.
        shadowOf(s).receiveResult(opened, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("reloadActiveURL", false));
    }

    // ---- Input types screen ----

    @Test
    public void inputTypes_checkingAndUncheckingSaveTheAllowedSet() {
        // The screen lists 13 input types. Index 0 is text, checked by default, and index 8 is
        // date, unchecked.
        InputTypes a = openFromSettings(wedgeOff(), R.string.setting_allowed_input_types, InputTypes.class);
        assertEquals(13, fragment(a).getPreferenceScreen().getPreferenceCount());
        CheckBoxPreference text = (CheckBoxPreference) at(a, 0), date = (CheckBoxPreference) at(a, 8);
        assertEquals("date", date.getTitle());
        assertTrue(text.isChecked());
        assertFalse(date.isChecked());
        click(a, date);
        click(a, text);
        // The expected set is the default set minus text plus date. So the other seven here are
        // the ones checked by default.
        Set<String> expected = new HashSet<>(Arrays.asList("textarea", "password", "email", "number", "tel", "url", "search", "date"));
        assertEquals(expected, config(0).getNavigationSettings().getAllowedInputTypes());
    }

    // ---- Initial focus screens ----

    @Test
    public void initialFocus_firstLastSaved_customOpensDefine_byNameOrDomAttribute() {
        // Wedge mode must be off, or the focus items cannot be clicked.
        Settings s = wedgeOff();
        InitialFocus a = openFromSettings(s, R.string.setting_initial_focus, InitialFocus.class);
        // The three items at indices 0, 1 and 2 are first, last and custom, and checking one
        // unchecks the others.
        TwoStatePreference first = (TwoStatePreference) at(a, 0), last = (TwoStatePreference) at(a, 1);
        assertTrue(first.isChecked());
        click(a, last);
        assertEquals("last", focus(0));
        assertFalse(first.isChecked());
        // Clicking custom only opens InitialFocusCustom. The saved value stays "last" until a
        // custom field is actually defined.
        click(a, at(a, 2));
        Intent custom = shadowOf(a).getNextStartedActivity();
        assertEquals(InitialFocusCustom.class.getName(), custom.getComponent().getClassName());
        assertEquals("last", focus(0));

        // This screen is started directly with id 0, and its item at index 1 leads to defining a
        // field by name or DOM attribute.
        InitialFocusCustom c = start(InitialFocusCustom.class, 0, null);
        click(c, at(c, 1));
        assertEquals(InitialFocusDefine.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        InitialFocusDefine d = start(InitialFocusDefine.class, 0, null);
        // A name is saved as JSON {"name":"user"}, and the initial focus switches to "custom".
        change(at(d, 0), "user");
        assertEquals("custom", focus(0));
        assertEquals("{\"name\":\"user\"}", config(0).getNavigationSettings().getInitiallyFocusedCustomInputField());
        click(d, at(d, 1));
        // The DOM name dialog opens with the name just typed.
        assertEquals("user", ((EditTextPreference) at(d, 0)).getText());
        // In attribute mode, index 0 holds the attribute and index 1 its value, saved as
        // {"attribute":"id","value":"scan"}.
        change(at(d, 0), "id");
        change(at(d, 1), "scan");
        assertEquals("{\"attribute\":\"id\",\"value\":\"scan\"}", config(0).getNavigationSettings().getInitiallyFocusedCustomInputField());

        // Even a cancelled result makes the focus screen re-read the store: custom becomes checked
        // and last unchecked.
        shadowOf(a).receiveResult(custom, Activity.RESULT_CANCELED, null);
        assertTrue(((TwoStatePreference) at(a, 2)).isChecked());
        assertFalse(last.isChecked());
        // On return, Settings' summary describes the saved custom choice.
        shadowOf(s).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals("Custom input field", pref(s, R.string.setting_initial_focus).getSummary());

        // Choosing "first" afterwards keeps the custom field saved meanwhile.
        click(a, first);
        assertEquals("first", focus(0));
        assertEquals("{\"attribute\":\"id\",\"value\":\"scan\"}", config(0).getNavigationSettings().getInitiallyFocusedCustomInputField());
    }

    @Test
    public void initialFocus_webPagePicker_loadsThePage_listsItsInputs_andSavesThePick() {
        // Index 0 of the custom screen leads to picking a field from a web page.
        InitialFocusCustom c = start(InitialFocusCustom.class, 0, null);
        click(c, at(c, 0));
        assertEquals(InitialFocusWeb.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        InitialFocusWeb w = start(InitialFocusWeb.class, 0, null);
        assertEquals("www.home-page.example", at(w, 0).getSummary());
        change(at(w, 0), "shop.example/form");
        click(w, at(w, 2));
        Intent pick = shadowOf(w).getNextStartedActivity();
        assertEquals("http://shop.example/form", pick.getStringExtra("url"));

        InitialFocusWebPicker p = Robolectric.buildActivity(InitialFocusWebPicker.class, pick).setup().get();
        idle();
        ShadowWebView web = shadowOf(p.webView);
        assertEquals("http://shop.example/form", web.getLastLoadedUrl());
        // The page load is finished by calling the client's onPageFinished directly. The list of
        // inputs then arrives as a JSON array through the last evaluate callback.
        web.getWebViewClient().onPageFinished(p.webView, "http://shop.example/form");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("[" + input(0, "sku", "text") + ","
                + input(1, "token", "hidden") + "," + input(2, "qty", "number") + "]");
        idle();
        assertTrue(fragment(p) instanceof InitialFocusWebPicker.InitialFocusWebPickerFragment);
        // Three inputs are reported but only two are listed, so the hidden "token" field is left
        // out.
        assertEquals(2, fragment(p).getPreferenceScreen().getPreferenceCount());
        assertEquals("sku", at(p, 0).getTitle());
        // Picking qty saves {"name":"qty"} as the custom field, and sku is unchecked.
        click(p, at(p, 1));
        assertEquals("custom", focus(0));
        assertEquals("{\"name\":\"qty\"}", config(0).getNavigationSettings().getInitiallyFocusedCustomInputField());
        assertFalse(((TwoStatePreference) at(p, 0)).isChecked());
    }

    // ---- Move focus screen ----

    @Test
    public void moveFocus_nextPreviousOrNothing_oneCheckedAndSaved() {
        Settings s = wedgeOff();
        MoveFocus a = openFromSettings(s, R.string.setting_next_focus, MoveFocus.class);
        TwoStatePreference next = (TwoStatePreference) at(a, 0), previous = (TwoStatePreference) at(a, 1),
                nothing = (TwoStatePreference) at(a, 2);
        // "next" is checked by default, and exactly one of the three stays checked after each
        // click.
        assertTrue(next.isChecked());
        click(a, previous);
        assertEquals("focus_previous", config(0).getNavigationSettings().getNextFocusedInputField());
        click(a, nothing);
        assertEquals("focus_none", config(0).getNavigationSettings().getNextFocusedInputField());
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(next.isChecked(), previous.isChecked(), nothing.isChecked()));
        shadowOf(s).receiveResult(opened, Activity.RESULT_CANCELED, null);
        // Settings' summary follows the saved "focus_none" value once the screen returns.
        assertEquals("Stay on the same input field", pref(s, R.string.setting_next_focus).getSummary());
    }

    // ---- HTML inserts screen ----

    @Test
    public void htmlInserts_editAndSaveOneSlot_summaryShowsIt_reloadRequested() {
        long shop = addConfig("Shop", "example.com/shop");
        Settings s = start(Settings.class, shop, "http://example.com/shop/");
        HTMLInsertsActivity a = openFromSettings(s, R.string.setting_html_inserts, HTMLInsertsActivity.class);
        // The screen has four insert slots. An empty slot's summary reads "N/A", and index 1 is
        // "End of head".
        assertEquals(4, fragment(a).getPreferenceScreen().getPreferenceCount());
        assertEquals("N/A", at(a, 1).getSummary());
        // Clicking a slot replaces the list in android.R.id.content with the edit fragment for
        // that slot.
        click(a, at(a, 1));
        HTMLInsertsEditFragment edit = (HTMLInsertsEditFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("End of head", text(edit.getView(), R.id.txtHtmlInsertEditTitle));
        ((EditText) edit.getView().findViewById(R.id.observation_text)).setText("  <meta name=\"mx\">  ");
        // clickMenuItem returns true only when the save item was handled.
        assertTrue(shadowOf(a).clickMenuItem(R.id.mxb_save));
        idle();
        assertEquals("<meta name=\"mx\">", config(shop).getAdvancedSettings().getHtmlInsertAfterHead());
        assertEquals("<meta name=\"mx\">", at(a, 1).getSummary());
        // Slot 0 stays empty, so saving one slot writes only that slot.
        assertEquals("N/A", at(a, 0).getSummary());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("reloadActiveURL", false));
    }

    // ---- Export screen ----

    @Test
    public void export_saveAs_writesConfigurationsToThePickedDocument() throws Exception {
        // The export holds Default at index 0 and Shop at index 1.
        addConfig("Shop", "example.com/shop");
        JSONObject json = new JSONObject(saveAs());
        assertEquals(2, json.getJSONArray("configurations").length());
        assertEquals("Shop", json.getJSONArray("configurations").getJSONObject(1).getString("name"));
        assertEquals("File saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void export_share_writesTheFileAndOffersItThroughTheFileProvider() throws Exception {
        // Index 1 writes the file under the external storage root and then offers it in a chooser.
        ExportActivity a = start(ExportActivity.class, 0, null);
        click(a, at(a, 1));
        File file = new File(Environment.getExternalStorageDirectory(), "com.solvilio.mxbrowser/MX_Browser_Config.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Default", json.getJSONArray("configurations").getJSONObject(0).getString("name"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider authority, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.solvilio.mxbrowser.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/MX_Browser_Config.json"));
    }

    @Test
    public void export_withoutAWritableStorageRoot_savesThroughThePickerAndSharesNothing() throws Exception {
        // The storage root is moved to a cache subdirectory that the test never creates.
        ShadowEnvironment.setExternalStorageDirectory(new File(RuntimeEnvironment.getApplication().getCacheDir(), "unmounted").toPath());
        // Saving through the picker still works, because it writes to the picked URI rather than
        // to the storage root.
        assertEquals("Default", new JSONObject(saveAs()).getJSONArray("configurations").getJSONObject(0).getString("name"));
        assertEquals("File saved!", ShadowToast.getTextOfLatestToast());

        ExportActivity a = start(ExportActivity.class, 0, null);
        click(a, at(a, 1));
        // Sharing starts nothing, and the exportingSetting flag ends false.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.exportingSetting);
    }

    // ---- Rules the screens rest on ----

    @Test
    public void urlRule_refusesAnotherConfigurationsUrlInAnyForm_butNotALongerPathOrTheOwnUrl() {
        // The stored URL carries www, while the variants below drop it, add a scheme and slash, or
        // change case; each must still be refused.
        long shop = addConfig("Shop", "www.example.com/shop");
        ConfigurationsActivity a = Robolectric.buildActivity(ConfigurationsActivity.class).setup().get();
        AlertDialog copy = openCopyDialog(a.findViewById(R.id.rvConfigurations), 0);
        for (String used : new String[]{"example.com/shop", "https://example.com/shop/", "http://www.EXAMPLE.com/Shop"}) {
            // Toasts are reset before each try, so each assertion sees only its own warning.
            ShadowToast.reset();
            submit(copy, "Copy", used);
            assertEquals(used, a.getString(R.string.alert_copy_configuration_url_warning), ShadowToast.getTextOfLatestToast());
        }
        // A longer path under the same URL counts as a different URL, so the dialog accepts it and
        // closes.
        submit(copy, "Copy", "example.com/shop/admin");
        assertFalse(copy.isShowing());

        Settings s = start(Settings.class, shop, null);
        DialogPreference name = (DialogPreference) pref(s, R.string.setting_all_configurations);
        click(s, name);
        ShadowToast.reset();
        // A configuration may re-save its own URL in another form without a warning, and the new
        // form is stored as typed.
        submit(name.getDialog(), "Shop", "https://www.example.com/shop/");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.example.com/shop/", config(shop).getUrl());
    }

    @Test
    public void zoomSliderRules_acceptEqualValues_refuseOneTenthBeyond_andKeepTheLastAllowedValue() {
        // Default zoom is 1, 0 and 2, which is progress 10, 0 and 20. Each refused move below is
        // one tenth past a bound: max 9 is under initial 10, min 11 is over initial, and initial
        // 21 is over max.
        FixedZoomActivity a = start(FixedZoomActivity.class, 0, null);
        FixedZoomFragment f = (FixedZoomFragment) fragment(a);
        click(a, f.prefOverwriteDefault);
        SeekBar init = bar(f.prefInitScale), min = bar(f.prefMinScale), max = bar(f.prefMaxScale);
        assertZoom(1f, 0f, 2f);
        move(max, 9, MAX_WARNING);
        move(min, 11, MIN_WARNING);
        move(init, 21, INIT_WARNING);
        // Equal values are accepted: initial 20 equals max, and min 20 equals initial. After that,
        // initial 19 is refused because it is under min 20.
        move(init, 20, null);
        move(min, 20, null);
        move(init, 19, INIT_WARNING);
        move(max, 30, null);
        move(max, 20, null);
        move(min, 10, null);
        move(init, 10, null);
        // The last accepted moves leave 1, 1 and 2, so the store holds the final accepted values,
        // not any refused ones.
        assertZoom(1f, 1f, 2f);
        assertEquals(Arrays.asList(10, 10, 20), Arrays.asList(init.getProgress(), min.getProgress(), max.getProgress()));
    }

    @Test
    public void reloadIsRequestedOnlyWhenTheActiveUrlBestFitsTheEditedConfiguration() {
        addConfig("Shop", "example.com/shop");
        // Default is being edited, but the active URL best fits Shop, so no result intent is set.
        FixedZoomActivity other = start(FixedZoomActivity.class, 0, "http://www.example.com/shop/cart");
        click(other, ((FixedZoomFragment) fragment(other)).prefOverwriteDefault);
        assertNull(shadowOf(other).getResultIntent());
        HTMLInsertsActivity fallback = start(HTMLInsertsActivity.class, 0, "https://unlisted.example/");
        click(fallback, at(fallback, 0));
        shadowOf(fallback).clickMenuItem(R.id.mxb_save);
        assertTrue(shadowOf(fallback).getResultIntent().getBooleanExtra("reloadActiveURL", false));
    }

    // ---- Helpers ----

    private static final String INIT_WARNING = "Initial scale must be between Minimum and Maximum scale";
    private static final String MIN_WARNING = "Minimum must not be more than Initial and Maximum scale";
    private static final String MAX_WARNING = "Maximum scale must be more than Initial and Minimum scale";

    /** Moves a slider as a user would; a refused move shows the warning and puts the slider back. */
    private static void move(SeekBar bar, int progress, String warning) {
        // A null warning means the move must be accepted. Otherwise the slider must be back at its
        // earlier progress.
        int before = bar.getProgress();
        // After the reset, no toast reads as null.
        ShadowToast.reset();
        bar.setProgress(progress);
        assertEquals("to " + progress, warning, ShadowToast.getTextOfLatestToast());
        assertEquals(warning == null ? progress : before, bar.getProgress());
    }

    private static com.solvilio.mxbrowser.Helpers.BrowserConfigurationDataStore store() {
        return MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore();
    }

    private static BrowserConfiguration config(long id) {
        return store().getConfiguration(id);
    }

    private static FixedZoomSettings zoom(long id) {
        return config(id).getBrowserSettings().getFixedZoomSettings();
    }

    private static String focus(long id) {
        return config(id).getNavigationSettings().getInitiallyFocusedInputField();
    }

    private static void assertZoom(float initial, float minimum, float maximum) {
        FixedZoomSettings z = zoom(0);
        assertEquals(Arrays.asList(initial, minimum, maximum),
                Arrays.asList(z.getInitialZoomScale(), z.getMinimumZoomScale(), z.getMaximumZoomScale()));
    }

    /** Adds a copy of the default configuration the way the copy dialog does. */
    private static long addConfig(String name, String url) {
        // Serialising configuration 0 and parsing it back gives a separate object, so setting the
        // name and URL leaves the stored default untouched.
        Gson gson = MXBrowserApplication.androidModule.provideGson();
        BrowserConfiguration c = gson.fromJson(gson.toJson(config(0)), BrowserConfiguration.class);
        c.setName(name);
        c.setUrl(url);
        // The returned value is the id the store assigns, which tests pass to start() and
        // config().
        return store().addConfiguration(c);
    }

    private static <T extends Activity> T start(Class<T> screen, long id, String activeURL) {
        // A null activeURL is put as a null extra, the same as passing no active URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(Settings.KEY_CONFIGURATION_ID, id).putExtra("activeURL", activeURL);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks a Settings item and starts the screen it opens, with the intent Settings built. */
    private <T extends Activity> T openFromSettings(Settings s, int key, Class<T> screen) {
        click(s, pref(s, key));
        // The started intent is kept so that the screen's result can later be handed back to
        // Settings.
        opened = shadowOf(s).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, opened).setup().get();
        idle();
        return activity;
    }

    /** Settings of the default configuration with keyboard wedge mode turned off, so the focus items open. */
    private static Settings wedgeOff() {
        Settings s = start(Settings.class, 0, null);
        // Wedge mode starts on, so one click turns it off.
        click(s, pref(s, R.string.setting_keyboard_wedge_mode));
        return s;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted work and dialog showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment fragment(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(Activity a, int key) {
        return fragment(a).findPreference(a.getString(key));
    }

    private static Preference at(Activity a, int index) {
        return fragment(a).getPreferenceScreen().getPreference(index);
    }

    private static void click(Activity a, Preference p) {
        // android.preference items take the preference screen as the argument of performClick.
        p.performClick(fragment(a).getPreferenceScreen());
        idle();
    }

    /** What Android does with a new value before it keeps it. */
    private static void change(Preference p, Object value) {
        // Only the listener runs here, and the assertion requires it to accept the value. The
        // preference does not store the value itself.
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
        idle();
    }

    private static void assertEnabled(Activity a, int[] keys, boolean enabled) {
        for (int key : keys) {
            assertEquals(a.getString(key), enabled, pref(a, key).isEnabled());
        }
    }

    private static SeekBar bar(SliderPreference p) {
        // The slider is taken from the view the preference builds, and setProgress on it drives
        // the preference's rules.
        return p.getView(null, null).findViewById(R.id.seekbar);
    }

    private static View row(RecyclerView list, int position) {
        // Without measure and layout, a RecyclerView under Robolectric creates no view holders.
        // 480 by 1600 is tall enough for the rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder, meaning no row at that position, fails with the row number in the
        // message.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog openCopyDialog(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.ibCopy).performClick();
        idle();
        // The copy dialog is found as the latest dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the name and URL fields of a copy or rename dialog and presses its positive button. */
    private static void submit(Dialog d, String name, String url) {
        ((EditText) d.findViewById(R.id.txtName)).setText(name);
        ((EditText) d.findViewById(R.id.txtURL)).setText(url);
        // android.R.id.button1 is the positive button. A refused pair leaves the dialog open.
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Export screen, "Save config file as", and a document picked in the system picker. */
    private static String saveAs() throws Exception {
        ExportActivity a = start(ExportActivity.class, 0, null);
        // Index 0 is "save as", which asks the system for a document to create.
        click(a, at(a, 0));
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/json", create.getType());
        assertEquals("MX_Browser_Config.json", create.getStringExtra(Intent.EXTRA_TITLE));
        // The picked URI is registered with an in-memory stream, so whatever the screen writes to
        // it is captured.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMX_Browser_Config.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(picked, out);
        // Delivering the picker's result with the URI triggers the write.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The captured bytes are decoded as UTF-8 and returned as the exported JSON.
        return out.toString("UTF-8");
    }

    /**
     * Builds one input object the way the page script reports it. The tag is the index and name
     * joined by "_", and every input shares one form tag.
     */
    private static String input(int i, String name, String type) {
        return "{\"mxBrowserTag\":\"" + i + "_" + name + "\",\"mxBrowserFormTag\":\"form_0_sku\",\"name\":\""
                + name + "\",\"type\":\"" + type + "\"}";
    }
}
