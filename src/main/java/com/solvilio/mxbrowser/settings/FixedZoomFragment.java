/*
 * Edits the fixed-zoom settings of one browser configuration, chosen by the "configurationID"
 * extra. loadZoomSettings fills selectedSettings before the two switches and three sliders are
 * built from it. Each change updates selectedSettings and then calls saveZoomSettings, which
 * writes the settings back into the configuration and stores it. Slider values are tenths of the
 * seek-bar progress and must keep minimum ≤ initial ≤ maximum; a value that breaks this is refused
 * with a toast and the bar snaps back. When the active tab's URL maps to the edited configuration,
 * the activity result asks the caller to reload that page.
 */
package com.solvilio.mxbrowser.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.SeekBar;
import android.widget.Toast;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.Objects.FixedZoomSettings;
import com.solvilio.mxbrowser.R;
import com.solvilio.mxbrowser.settings.custompreferences.SliderPreference;

public class FixedZoomFragment extends PreferenceFragment {

    /**
     * The in-memory copy that every listener edits and saveZoomSettings stores; loadZoomSettings
     * ensures it is not null before the preferences are built.
     */
    FixedZoomSettings selectedSettings;

    /**
     * The tags are the seek-bar tags read in onProgressChanged and also indexes into
     * settingTitles, whose entries 0 and 4 title the two switches.
     */
    private final static int INIT_SCALE_TAG = 1;
    private final static int MIN_SCALE_TAG = 2;
    private final static int MAX_SCALE_TAG = 3;

    SwitchPreference prefOverwriteDefault;
    SliderPreference prefInitScale;
    SliderPreference prefMinScale;
    SliderPreference prefMaxScale;
    SwitchPreference prefAllowManual;


    /**
     * Read from R.array.fixed_zoom; indexes 0 to 4 are used, so the array needs at least five
     * entries.
     */
    String[] settingTitles;
    SimpleOnSeekBarChangeListener sliderChangeListener;

    /**
     * The last warning toast is kept so a new rejection cancels it instead of queueing another
     * behind it.
     */
    Toast toastObject;

    long configurationID;
    String activeURL;

    /**
     * One intent is reused for every save, so the reload flag stays set once any change asks for
     * it.
     */
    Intent resultIntent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_empty);

        PreferenceScreen screen = getPreferenceScreen();


        resultIntent = new Intent();
        activeURL = getActivity().getIntent().getStringExtra("activeURL");
        // Without the extra the ID falls back to 0.
        configurationID = getActivity().getIntent().getLongExtra("configurationID", 0);
        settingTitles = getActivity().getResources().getStringArray(R.array.fixed_zoom);

        // Must run before the preferences below are created, since they read their initial values
        // from selectedSettings.
        loadZoomSettings();
        /**
         * This listener keeps the 'enable' properties of the sliders bound to "Overwrite Default Zoom Settings".
         * 'saveZoomSettings' gets notified that zoom changed so, if URL on active tab has the same configuration,
         * it flags that tab page for reloading.
         */
        Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Compared by identity with the fields assigned further down; those assignments
                // happen before the screen shows, so any change event sees them set.
                if (preference == prefOverwriteDefault) {
                    selectedSettings.setShouldOverwriteDefaultZoomSettings((boolean)newValue);
                    // The sliders and the manual-zoom switch are enabled only while default
                    // settings are overwritten.
                    refreshUI();
                }
                else if (preference == prefAllowManual) {
                    selectedSettings.setShouldAllowManualZoom((boolean)newValue);
                }
                // Every switch change is saved at once, with no separate save step.
                saveZoomSettings();
                return true;

            }
        };

        /**
         * New value is understood as allowed only if it does not conflict with other sliders' values.
         * If new value is rejected, a toast explains why and the slider is set back to its previous value.
         */
        sliderChangeListener = new SimpleOnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress is in tenths of a zoom step: progress 15 gives 1.5.
                float newValue = (float)progress / 10;

                // The tag string is parsed back to one of the three constants; a tag matching none
                // of them skips the checks but still reaches the save.
                switch(Integer.valueOf(seekBar.getTag().toString()))
                {
                    case INIT_SCALE_TAG:
                        // With minimum 0.5 and maximum 3.0, progress 40 gives 4.0, which is
                        // refused, and the bar returns to the current initial scale.
                        if (newValue >= selectedSettings.getMinimumZoomScale() &&
                                newValue <= selectedSettings.getMaximumZoomScale())
                            acceptSliderNewValue(INIT_SCALE_TAG, prefInitScale, newValue);
                        else
                            rejectSliderNewValue(
                                    prefInitScale,
                                    seekBar,
                                    selectedSettings.getInitialZoomScale(),
                                    "Initial scale must be between Minimum and Maximum scale");
                        break;
                    case MIN_SCALE_TAG:
                        // The minimum may not exceed the initial scale, which in turn may not
                        // exceed the maximum.
                        if (newValue <= selectedSettings.getInitialZoomScale() &&
                                newValue <= selectedSettings.getMaximumZoomScale())
                            acceptSliderNewValue(MIN_SCALE_TAG, prefMinScale, newValue);
                        else
                            rejectSliderNewValue(
                                    prefMinScale,
                                    seekBar,
                                    selectedSettings.getMinimumZoomScale(),
                                    "Minimum must not be more than Initial and Maximum scale");
                        break;
                    case MAX_SCALE_TAG:
                        if (newValue >= selectedSettings.getMinimumZoomScale() &&
                                newValue >= selectedSettings.getInitialZoomScale() &&
                                newValue <= seekBar.getMax())
                            acceptSliderNewValue(MAX_SCALE_TAG, prefMaxScale, newValue);
                        else
                            rejectSliderNewValue(
                                    prefMaxScale,
                                    seekBar,
                                    selectedSettings.getMaximumZoomScale(),
                                    "Maximum scale must be more than Initial and Minimum scale");
                        break;
                }
                // Runs after a refusal too, storing the unchanged values. The snap-back
                // setProgress in rejectSliderNewValue changes the progress and so calls this
                // listener again with the restored value.
                saveZoomSettings();
            }
        };

        prefOverwriteDefault = new SwitchPreference(getActivity());
        prefOverwriteDefault.setTitle(settingTitles[0]);
        prefOverwriteDefault.setPersistent(false);
        // The switch shows the stored value; the sliders and the manual-zoom switch copy its state
        // as their enabled state.
        prefOverwriteDefault.setChecked(selectedSettings.isShouldOverwriteDefaultZoomSettings());
        prefOverwriteDefault.setOnPreferenceChangeListener(onPreferenceChangeListener);

        prefInitScale = new SliderPreference(getActivity(), INIT_SCALE_TAG, selectedSettings.getInitialZoomScale(),
                0, 10);
        configureSliderPref(INIT_SCALE_TAG, prefInitScale);

        prefMinScale = new SliderPreference(getActivity(), MIN_SCALE_TAG, selectedSettings.getMinimumZoomScale(),
                0, 10);
        configureSliderPref(MIN_SCALE_TAG, prefMinScale);

        prefMaxScale = new SliderPreference(getActivity(), MAX_SCALE_TAG, selectedSettings.getMaximumZoomScale(),
                0, 10);
        configureSliderPref(MAX_SCALE_TAG, prefMaxScale);

        prefAllowManual = new SwitchPreference(getActivity());
        prefAllowManual.setTitle(settingTitles[4]);
        prefAllowManual.setPersistent(false);
        prefAllowManual.setChecked(selectedSettings.isShouldAllowManualZoom());
        prefAllowManual.setEnabled(selectedSettings.isShouldOverwriteDefaultZoomSettings());
        prefAllowManual.setOnPreferenceChangeListener(onPreferenceChangeListener);

        screen.addPreference(prefOverwriteDefault);
        screen.addPreference(prefInitScale);
        screen.addPreference(prefMinScale);
        screen.addPreference(prefMaxScale);
        screen.addPreference(prefAllowManual);
    }

    /**
     * The title is picked by tag, so the tag constants must stay aligned with the order of
     * R.array.fixed_zoom.
     */
    void configureSliderPref(int settingTag, @NonNull SliderPreference aPref) {
        aPref.setTitle(settingTitles[settingTag]);
        aPref.setPersistent(false);
        aPref.setEnabled(selectedSettings.isShouldOverwriteDefaultZoomSettings());
        aPref.setSliderListener(sliderChangeListener);
    }

    /**
     * Change settings after change of relative slider. Should be called when new slider value is allowed.
     * @param forSetting - tag of the slider
     * @param sliderIncoming - slider instance, handler of SeekBar
     * @param value - new value
     */
    void acceptSliderNewValue(int forSetting, @NonNull SliderPreference sliderIncoming, float value) {
        // Only the field named by the tag is changed; the other two limits keep their values.
        switch (forSetting) {
            case INIT_SCALE_TAG:
                selectedSettings.setInitialZoomScale(value);
                break;
            case MIN_SCALE_TAG:
                selectedSettings.setMinimumZoomScale(value);
                break;
            case MAX_SCALE_TAG:
                selectedSettings.setMaximumZoomScale(value);
                break;
        }

        // The title is set again and the accepted value is handed to the slider so it can show it.
        sliderIncoming.setTitle(settingTitles[forSetting]);
        sliderIncoming.setSeekBarInitValue(value);

    }

    /**
     * When a slider new value is rejected, this method displays a warning and sets the seek bar
     * back to the latest allowed value.
     * @param sliderIncoming - slider instance, handler of SeekBar
     * @param seekBar - seek bar of the slider
     * @param initValue - latest allowed value of the slider
     * @param aMessage - warning displayed
     */
    void rejectSliderNewValue(@NonNull SliderPreference sliderIncoming, @NonNull SeekBar seekBar, float initValue, String aMessage) {

        if (toastObject!=null)
            toastObject.cancel();

        toastObject = Toast.makeText(getActivity(),
                aMessage,
                Toast.LENGTH_SHORT);
        toastObject.show();

        // Reverses the division in the listener: 1.5 becomes progress 15, with rounding absorbing
        // float error.
        seekBar.setProgress(Math.round(initValue * 10));
        sliderIncoming.setSeekBarInitValue(initValue);
    }

    /**
     * Loads current settings from persistent storage to the memory
     */
    void loadZoomSettings() {
        // Reads the stored configuration by ID; if it has no fixed-zoom settings, a new
        // FixedZoomSettings is used and is stored on the first save.
        selectedSettings = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore()
                .getConfiguration(configurationID).getBrowserSettings().getFixedZoomSettings();
        if(selectedSettings == null) {
            selectedSettings = new FixedZoomSettings();
        }
    }

    /**
     * Saves current settings to persistent storage.
     */
    void saveZoomSettings() {

        // With no active URL the reload flag is never set, but the settings are still saved.
        if (this.activeURL!=null && !"".equals(this.activeURL)) {
            BrowserConfiguration config = MXBrowserApplication.androidModule
                    .provideBrowserConfigurationDataStore().getConfiguration(this.activeURL);
            // Only when the active tab's URL maps to the configuration being edited does the
            // caller get RESULT_OK with reloadActiveURL, so it reloads that page.
            if(config.getId() == configurationID) {
                resultIntent.putExtra("reloadActiveURL", true);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
            }
        }

        // The configuration is fetched fresh on each save, its fixed-zoom settings are replaced by
        // selectedSettings, and the whole object is written back.
        BrowserConfiguration config = MXBrowserApplication.androidModule
                    .provideBrowserConfigurationDataStore().getConfiguration(configurationID);
        config.getBrowserSettings().setFixedZoomSettings(selectedSettings);

        MXBrowserApplication.androidModule
                .provideBrowserConfigurationDataStore().updateConfiguration(config);
    }

    /**
     * The four dependent controls all follow the overwrite switch, so turning it off disables each
     * of them together.
     */
    void refreshUI() {
        prefInitScale.setEnabled(selectedSettings.isShouldOverwriteDefaultZoomSettings());
        prefMinScale.setEnabled(selectedSettings.isShouldOverwriteDefaultZoomSettings());
        prefMaxScale.setEnabled(selectedSettings.isShouldOverwriteDefaultZoomSettings());
        prefAllowManual.setEnabled(selectedSettings.isShouldOverwriteDefaultZoomSettings());
    }
}
