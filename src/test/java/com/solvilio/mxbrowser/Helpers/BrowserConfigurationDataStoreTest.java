/*
 * Exercises the browser configuration store that the application module provides. Before any test
 * adds anything, the store already holds a configuration named "Default" under id 0, filled from
 * migrated defaults. The tests add entries through add and read them back in stored order through
 * names(). Together they check migration, id allocation, best-fit lookup by page URL, URL
 * uniqueness, JSON serialization and the two shapes of settings import.
 */
package com.solvilio.mxbrowser.Helpers;

import static org.junit.Assert.*;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BrowserConfigurationDataStoreTest {
    /**
     * Reassigned by setUp before every test, so each test works on the store the module hands out
     * at that point.
     */
    BrowserConfigurationDataStore store;

    @Before
    public void setUp() {
        store = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore();
    }

    /**
     * Returns the id the store assigns, and later calls use that value as the id.
     */
    long add(String name, String url) {
        return store.addConfiguration(new BrowserConfiguration(name, url));
    }

    /**
     * Names in the order the store's copy lists them, so the order assertions also check that the
     * store keeps insertion order.
     */
    List<String> names() {
        return store.getBrowserConfigurationsUnmodifiableCopy().stream().map(BrowserConfiguration::getName).collect(Collectors.toList());
    }

    @Test
    public void firstRunMigratesDefaultsIntoDefaultOnlyOnce() {
        // No add has happened yet, so id 0 is the migrated default. Its own URL is empty, while
        // the home page sits in its browser settings.
        BrowserConfiguration migrated = store.getConfiguration(0);
        assertEquals("Default", migrated.getName());
        assertEquals("", migrated.getUrl());
        assertEquals("www.home-page.example", migrated.getBrowserSettings().getUrl());
        assertFalse(migrated.getBrowserSettings().getFixedZoomSettings().isShouldOverwriteDefaultZoomSettings());
        // The migrated default allows exactly these eight input types, compared as a set, so order
        // does not matter.
        assertEquals(new HashSet<>(Arrays.asList("text", "textarea", "password", "email", "number", "tel", "url", "search")),
                migrated.getNavigationSettings().getAllowedInputTypes());
        assertEquals("first", migrated.getNavigationSettings().getInitiallyFocusedInputField());
        assertEquals("focus_next", migrated.getNavigationSettings().getNextFocusedInputField());

        // A second migration after an add must neither add another Default nor drop Shop.
        add("Shop", "shop.example");
        store.tryMigratingDefaultConfiguration();
        assertEquals(Arrays.asList("Default", "Shop"), names());
    }

    @Test
    public void idsAreZeroThenHighestPlusOneAndUpdateAndRemoveMatchTheId() {
        // With only Default at id 0, the next id is 0+1=1, then 2. After 1 is removed, the highest
        // id is 2, so C gets 3 and id 1 is not reused.
        assertEquals(1, add("A", "a.example"));
        assertEquals(2, add("B", "b.example"));
        store.removeConfigurationWithId(1);
        assertEquals(3, add("C", "c.example"));
        BrowserConfiguration b = store.getConfiguration(2);
        b.setName("B2");
        // An update whose id is stored returns that same instance. One with an unknown id (9)
        // returns null and leaves the list unchanged.
        assertSame(b, store.updateConfiguration(b));
        BrowserConfiguration unknown = new BrowserConfiguration("X", "x.example");
        unknown.setId(9);
        assertNull(store.updateConfiguration(unknown));
        assertEquals(Arrays.asList("Default", "B2", "C"), names());

        // Once every configuration is removed, the store is empty and the next id starts again at
        // 0.
        for (long id : new long[]{0, 2, 3}) {
            store.removeConfigurationWithId(id);
        }
        assertEquals(0, add("First", ""));
    }

    @Test
    public void bestFitIsTheLongestStoredUrlThePageStartsWith() {
        add("Shop", "https://www.shop.example");
        add("Admin", "shop.example/admin");
        assertEquals("Admin", store.getConfiguration("http://shop.example/admin/users").getName());
        assertEquals("Shop", store.getConfiguration("www.shop.example/cart").getName());
        assertEquals("Default", store.getConfiguration("https://other.example/").getName());
    }

    @Test
    public void urlIsUniqueIgnoringPrefixTrailingSlashAndCaseButNotForItself() {
        long shop = add("Shop", "shop.example/");
        assertTrue(store.checkURLViolation("https://www.Shop.Example", 9));
        assertTrue(store.checkURLViolation("shop.example/", 9));
        assertFalse(store.checkURLViolation("shop.example", shop));
        assertFalse(store.checkURLViolation("shop.example/cart", 9));
    }

    @Test
    public void serializedConfigurationsAreAJsonArrayOfConfigurations() throws Exception {
        // Default plus Shop gives two entries. Shop, at index 1, carries id 1 and an advanced
        // section where keyboard wedge mode is on by default.
        add("Shop", "shop.example");
        JSONArray all = new JSONArray(store.getBrowserConfigurationsSerialized());
        assertEquals(2, all.length());
        JSONObject shop = all.getJSONObject(1);
        assertEquals(1, shop.getLong("id"));
        assertEquals("shop.example", shop.getString("url"));
        assertTrue(shop.getJSONObject("advanced").getBoolean("pref_keyboard_wedge_mode"));
    }

    @Test
    public void flatImportChangesTheDefaultAndConfigurationsReplaceAll() throws Exception {
        add("Shop", "shop.example");
        // An import without a "configurations" key leaves only the default configuration, which
        // takes the imported values. Sections the file omits, such as zoom and navigation, are
        // still filled with defaults.
        store.saveSettingsFromImport(new JSONObject("{'browser_settings':{'pref_url':'flat.example'},'advanced':{'pref_event_for_scan':true}}"));
        BrowserConfiguration imported = store.getConfiguration(0);
        assertEquals(Arrays.asList("Default"), names());
        assertEquals("flat.example", imported.getBrowserSettings().getUrl());
        assertNotNull(imported.getBrowserSettings().getFixedZoomSettings());
        assertTrue(imported.getAdvancedSettings().getShouldSendEventForScan());
        assertEquals("first", imported.getNavigationSettings().getInitiallyFocusedInputField());

        // A "configurations" import replaces the whole list and keeps the ids given in the file,
        // here 0 and 4.
        store.saveSettingsFromImport(new JSONObject("{'configurations':[{'id':0,'name':'Main','url':''},{'id':4,'name':'Shop','url':'shop.example'}]}"));
        assertEquals(Arrays.asList("Main", "Shop"), names());
        // A section the file leaves out must get its defaults, as a new configuration has.
        assertNotNull(store.getConfiguration(4).getAdvancedSettings());

        // With no id 0 left, a flat file changes the first configuration, the fallback.
        store.saveSettingsFromImport(new JSONObject("{'configurations':[{'id':4,'name':'Shop','url':'shop.example'},{'id':5,'name':'Till','url':'till.example'}]}"));
        // No id 0 remains, so this import writes into Shop (id 4), the first entry, and Till is
        // dropped.
        store.saveSettingsFromImport(new JSONObject("{'navigation':{'pref_auto_submit_form':true}}"));
        assertEquals(Arrays.asList("Shop"), names());
        assertTrue(store.getConfiguration(4).getNavigationSettings().getAutoSubmitForm());
    }
}
