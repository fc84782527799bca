/*
 * Shows and edits one browser configuration, chosen by the configuration ID extra the activity is
 * started with. The activity hosts a preference fragment that loads the preference XML, reads that
 * configuration from the data store, and walks the screen's preferences by key to set switch
 * states, summaries and click handlers that open sub-screens for the same ID. Switches that other
 * settings depend on get change listeners that enable or disable those settings before delegating
 * to the shared config change listener. Sub-screens opened for a result either refresh the two
 * focus summaries or report whether the active page should reload, which the fragment passes back
 * as this activity's result. A flag in the default shared preferences disables the preferences and
 * dims the help menu item.
 */
package com.solvilio.mxbrowser.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvilio.mxbrowser.Helpers.OnConfigPreferenceChangeListener;
import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.MainActivity;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;
import com.solvilio.mxbrowser.settings.custompreferences.MultiLinePreference;
import com.solvilio.mxbrowser.settings.custompreferences.MultiLineSwitchPreference;
import com.solvilio.mxbrowser.settings.custompreferences.TwoLineTitleEditTextPreference;

import java.util.ArrayList;
import java.util.Arrays;

public class Settings extends AppCompatActivity
{
	/**
	 * Intent extra key carrying the configuration ID into this screen and into every sub-screen it
	 * opens.
	 */
	public static final String KEY_CONFIGURATION_ID = "configurationID";
	public static final String configFileName = "MX_Browser_Config.json";
	public static final int IMPORT_FILE_SIZE_LIMIT = 10000;

	/**
	 * Request code for sub-screens whose return must refresh the initial and next focus summaries.
	 */
	public static final int RESULT_UPDATE_SETTING_SUMMARY = 5718;

	/**
	 * Kept so the options menu can read the fragment's changesDisabled flag.
	 */
	MainPreferenceFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The fragment goes into the window's content root; all preference logic lives in it.
		fragment = new MainPreferenceFragment();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment).commit();
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		// When changes are locked, the help item is disabled and its icon alpha is lowered from
		// the full 255 to 130 to show it greyed out.
		if(fragment.changesDisabled)
		{
			menu.findItem(R.id.mxb_help).setEnabled(false);
			menu.findItem(R.id.mxb_help).getIcon().setAlpha(130);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Activity buttons and menu events, use appropriate menu actions above and links to different pages
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			// The action bar Up arrow behaves exactly like the back button.
			onBackPressed();
		}
		else if(id == R.id.mxb_help)
		{
			Intent intent = new Intent(Settings.this, HelpActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	public static class MainPreferenceFragment extends PreferenceFragment
	{
		/**
		 * Snapshot of the configuration loaded in onCreate; the name/URL dialog reloads it on each
		 * click before editing.
		 */
		BrowserConfiguration browserConfiguration;
		long configurationID;
		/**
		 * Read once in onCreate from default shared preferences; when true, every preference the
		 * loop visits is disabled.
		 */
		boolean changesDisabled;

		/**
		 * Set by the loop when the matching keys are found, and used by updatePrefSummary; they
		 * stay null if those keys are absent.
		 */
		Preference prefInitialInput;
		Preference prefNextInput;
		/**
		 * Latches to true once any sub-screen reports that the active page needs reloading.
		 */
		private boolean reloadActiveURL = false;
		/**
		 * One intent reused for every setResult call, so the reload extra is carried back when
		 * this screen closes.
		 */
		Intent resultIntent;

		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			resultIntent = new Intent();

			// Defaults to 0 when no ID was passed; only IDs above 0 allow renaming the
			// configuration below.
			configurationID = getActivity().getIntent().getLongExtra(KEY_CONFIGURATION_ID, 0);

			addPreferencesFromResource(R.xml.preferences);

			changesDisabled = MXBrowserApplication.androidModule.provideDefaultSharedPreferences().getBoolean(getResources().getString(R.string.disable_preferences_changes), false);

			browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);

			// Iterates only the screen's direct children; PreferenceCategory entries are skipped,
			// so preferences nested inside a category are not visited here.
			for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
			{
				if(!(getPreferenceScreen().getPreference(i) instanceof PreferenceCategory))
				{
					// Every visited preference first gets the generic listener; some branches
					// below replace it with a subclass that updates dependent preferences and then
					// calls super.
					getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(new OnConfigPreferenceChangeListener(configurationID, getResources()));
					if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_all_configurations)))
					{
						// This entry shows the configuration's name as title and its URL as
						// summary, and edits both through a custom dialog layout.
						final TwoLineTitleEditTextPreference selectedPreference = ((TwoLineTitleEditTextPreference) getPreferenceScreen().getPreference(i));
						selectedPreference.setTitle(browserConfiguration.getName());
						selectedPreference.setSummary(browserConfiguration.getUrl());
						selectedPreference.setDialogTitle(selectedPreference.getTitle());
						selectedPreference.setDialogLayoutResource(R.layout.alert_copy_configuration);
						// An ID of 0 (no ID passed) leaves this entry disabled, so the rename
						// dialog cannot open.
						selectedPreference.setEnabled(configurationID > 0);
						selectedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								// Reloaded on every click so the dialog starts from the latest
								// saved name and URL, with the cursor placed at the end of each
								// field.
								browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);
								((EditText) selectedPreference.getDialog().findViewById(R.id.txtName)).setText(browserConfiguration.getName());
								((EditText) selectedPreference.getDialog().findViewById(R.id.txtName)).setSelection(browserConfiguration.getName().length());
								((EditText) selectedPreference.getDialog().findViewById(R.id.txtURL)).setText(browserConfiguration.getUrl());
								((EditText) selectedPreference.getDialog().findViewById(R.id.txtURL)).setSelection(browserConfiguration.getUrl().length());
								// Replacing the positive button's click listener bypasses the
								// dialog's automatic dismiss, so a failed check can return and
								// leave the dialog open for correction.
								selectedPreference.getDialog().findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{
										if(configurationID > 0)
										{
											String updatedConfigName = ((EditText) selectedPreference.getDialog().findViewById(R.id.txtName)).getText().toString().trim();
											String updatedConfigURL = ((EditText) selectedPreference.getDialog().findViewById(R.id.txtURL)).getText().toString().trim();
											// Inputs are trimmed first, so a name of only spaces
											// counts as empty and shows the warning toast.
											if("".equals(updatedConfigName) || "".equals(updatedConfigURL))
											{
												Toast.makeText(getActivity(), R.string.alert_copy_configuration_inputs_warning, Toast.LENGTH_SHORT).show();
												return;
											}
											// If the data store reports a URL violation for this
											// URL and configuration ID, a warning is shown and
											// nothing is saved.
											if(MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().checkURLViolation(updatedConfigURL, configurationID))
											{
												Toast.makeText(getActivity(), R.string.alert_copy_configuration_url_warning, Toast.LENGTH_SHORT).show();
												return;
											}
											// The visible title, summary and dialog title are
											// updated first, then the same values are written to
											// the configuration and saved through the data store.
											selectedPreference.setTitle(updatedConfigName);
											selectedPreference.setSummary(updatedConfigURL);
											selectedPreference.setDialogTitle(updatedConfigName);

											browserConfiguration.setName(updatedConfigName);
											browserConfiguration.setUrl(updatedConfigURL);
											MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().updateConfiguration(browserConfiguration);
										}
										// Reached after a successful save, and also when the ID is
										// not positive, in which case the dialog closes without
										// saving.
										selectedPreference.getDialog().dismiss();
									}
								});
								return true;
							}
						});
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_home_url)))
					{
						// Both the summary and the edit dialog's text start from the
						// configuration's home URL.
						EditTextPreference prefHomeURL = ((EditTextPreference) getPreferenceScreen().getPreference(i));
						prefHomeURL.setSummary(browserConfiguration.getBrowserSettings().getUrl());
						prefHomeURL.setText(browserConfiguration.getBrowserSettings().getUrl());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_lock_home_url)))
					{
						((MultiLineSwitchPreference) getPreferenceScreen().getPreference(i)).setChecked(browserConfiguration.getBrowserSettings().getLockedToHomeUrl());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_enable_nav_btns)))
					{
						((MultiLineSwitchPreference) getPreferenceScreen().getPreference(i)).setChecked(browserConfiguration.getBrowserSettings().getNavigationButtonsEnabled());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_enable_nav)))
					{
						((MultiLineSwitchPreference) getPreferenceScreen().getPreference(i)).setChecked(browserConfiguration.getBrowserSettings().getNavigationBarEnabled());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_hide_nav_toolbar)))
					{
						((MultiLineSwitchPreference) getPreferenceScreen().getPreference(i)).setChecked(browserConfiguration.getBrowserSettings().getFullScreen());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_soft_trigger)))
					{
						((MultiLineSwitchPreference) getPreferenceScreen().getPreference(i)).setChecked(browserConfiguration.getBrowserSettings().getSoftTriggerButtonVisible());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_show_keyboard)))
					{
						((MultiLineSwitchPreference) getPreferenceScreen().getPreference(i)).setChecked(browserConfiguration.getBrowserSettings().getKeyboardVisibleForInput());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_fixed_zoom)))
					{
						((MultiLinePreference) getPreferenceScreen().getPreference(i)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								// Opens the zoom sub-screen for this configuration.
								Intent intent = new Intent(getActivity(), FixedZoomActivity.class);
								intent.putExtra(KEY_CONFIGURATION_ID, configurationID);
								// Forwards the page URL this screen was opened with. Request code
								// RESULT_RELOAD_ACTIVE_URL lets the result carry reloadActiveURL back.
								intent.putExtra("activeURL", getActivity().getIntent().getStringExtra("activeURL"));
								startActivityForResult(intent, MainActivity.RESULT_RELOAD_ACTIVE_URL);
								return true;
							}
						});
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_allowed_input_types)))
					{
						// Opened with startActivity, so returning from it does not trigger
						// onActivityResult or refresh any summary.
						final MultiLinePreference typesPreference = (MultiLinePreference) getPreferenceScreen().getPreference(i);
						typesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								Intent intent = new Intent(getActivity(), InputTypes.class);
								intent.putExtra(KEY_CONFIGURATION_ID, configurationID);
								startActivity(intent);
								return true;
							}
						});
						// Input type selection is unavailable while keyboard wedge mode is on; the
						// wedge-mode listener below keeps this in sync when the switch changes.
						typesPreference.setEnabled(!browserConfiguration.getAdvancedSettings().getKeyboardWedgeModeEnabled());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_initial_focus)))
					{
						prefInitialInput = getPreferenceScreen().getPreference(i);
						prefInitialInput.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								Intent intent = new Intent(getActivity(), InitialFocus.class);
								intent.putExtra(KEY_CONFIGURATION_ID, configurationID);
								// This request code makes onActivityResult refresh the focus
								// summaries after the sub-screen closes.
								startActivityForResult(intent, RESULT_UPDATE_SETTING_SUMMARY);
								return true;
							}
						});
						// Like the other focus-related settings, disabled while keyboard wedge
						// mode is on.
						prefInitialInput.setEnabled(!browserConfiguration.getAdvancedSettings().getKeyboardWedgeModeEnabled());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_next_focus)))
					{
						prefNextInput = getPreferenceScreen().getPreference(i);
						prefNextInput.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								Intent intent = new Intent(getActivity(), MoveFocus.class);
								intent.putExtra(KEY_CONFIGURATION_ID, configurationID);
								// Same summary refresh on return as the initial focus screen.
								startActivityForResult(intent, RESULT_UPDATE_SETTING_SUMMARY);
								return true;
							}
						});
						prefNextInput.setEnabled(!browserConfiguration.getAdvancedSettings().getKeyboardWedgeModeEnabled());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_allow_focus_changes)))
					{
						MultiLineSwitchPreference allowFocusChanges = (MultiLineSwitchPreference) getPreferenceScreen().getPreference(i);
						allowFocusChanges.setChecked(browserConfiguration.getNavigationSettings().getAllowFocusChanges());
						allowFocusChanges.setEnabled(!browserConfiguration.getAdvancedSettings().getKeyboardWedgeModeEnabled());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_auto_submit_form)))
					{
						final MultiLineSwitchPreference prefAutoSubmit = (MultiLineSwitchPreference) getPreferenceScreen().getPreference(i);
						prefAutoSubmit.setChecked(browserConfiguration.getNavigationSettings().getAutoSubmitForm());
						// Replaces the generic listener so the confirmation switch follows this
						// switch before the change is handled by super.
						prefAutoSubmit.setOnPreferenceChangeListener(new OnConfigPreferenceChangeListener(configurationID, getResources())
						{
							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue)
							{
								// The confirmation switch is enabled exactly when auto-submit is
								// being turned on.
								findPreference(getString(R.string.setting_auto_submit_form_confirmation)).setEnabled((Boolean) newValue);
								return super.onPreferenceChange(preference, newValue);
							}
						});
						prefAutoSubmit.setEnabled(!browserConfiguration.getAdvancedSettings().getKeyboardWedgeModeEnabled());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_auto_submit_form_confirmation)))
					{
						MultiLineSwitchPreference prefAutoSubmitConfirmation = (MultiLineSwitchPreference) getPreferenceScreen().getPreference(i);
						prefAutoSubmitConfirmation.setChecked(browserConfiguration.getNavigationSettings().getShouldConfirmAutoSubmit());
						// Enabled only when wedge mode is off and auto-submit is on, e.g. wedge
						// false and auto-submit true gives enabled, while wedge true disables it
						// whatever auto-submit is.
						prefAutoSubmitConfirmation.setEnabled(!browserConfiguration.getAdvancedSettings().getKeyboardWedgeModeEnabled() && browserConfiguration.getNavigationSettings().getAutoSubmitForm());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_keyboard_wedge_mode)))
					{
						final MultiLineSwitchPreference prefKeyboardWedgeMode = (MultiLineSwitchPreference) getPreferenceScreen().getPreference(i);
						prefKeyboardWedgeMode.setChecked(browserConfiguration.getAdvancedSettings().getKeyboardWedgeModeEnabled());
						prefKeyboardWedgeMode.setOnPreferenceChangeListener(new OnConfigPreferenceChangeListener(configurationID, getResources())
						{
							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue)
							{
								// Turning wedge mode on disables the six focus and input settings;
								// turning it off re-enables them.
								findPreference(getString(R.string.setting_allowed_input_types)).setEnabled(!((Boolean) newValue));

								findPreference(getString(R.string.setting_initial_focus)).setEnabled(!((Boolean) newValue));
								findPreference(getString(R.string.setting_next_focus)).setEnabled(!((Boolean) newValue));
								findPreference(getString(R.string.setting_allow_focus_changes)).setEnabled(!((Boolean) newValue));
								findPreference(getString(R.string.setting_auto_submit_form)).setEnabled(!((Boolean) newValue));
								// The confirmation switch is re-enabled only if the auto-submit
								// switch is currently checked in the UI, matching the rule used
								// when the screen loads.
								findPreference(getString(R.string.setting_auto_submit_form_confirmation)).setEnabled(!((Boolean) newValue) && ((MultiLineSwitchPreference) findPreference(getString(R.string.setting_auto_submit_form))).isChecked());
								return super.onPreferenceChange(preference, newValue);
							}
						});
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_html_inserts)))
					{
						getPreferenceScreen().getPreference(i).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								Intent intent = new Intent(getActivity(), HTMLInsertsActivity.class);
								intent.putExtra(KEY_CONFIGURATION_ID, configurationID);
								intent.putExtra("activeURL", getActivity().getIntent().getStringExtra("activeURL"));
								// Same reload round trip as the zoom screen: the active URL goes
								// out, and the reload flag may come back.
								startActivityForResult(intent, MainActivity.RESULT_RELOAD_ACTIVE_URL);
								return true;
							}
						});
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_send_event_for_scan)))
					{
						MultiLineSwitchPreference onScanEventPreference = (MultiLineSwitchPreference) getPreferenceScreen().getPreference(i);
						onScanEventPreference.setChecked(browserConfiguration.getAdvancedSettings().getShouldSendEventForScan());
						onScanEventPreference.setOnPreferenceChangeListener(new OnConfigPreferenceChangeListener(configurationID, getResources())
						{
							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue)
							{
								// The fill-input switch is enabled exactly when scan events are
								// being turned on.
								findPreference(getString(R.string.setting_fill_input_with_send_event_enabled)).setEnabled((Boolean) newValue);
								return super.onPreferenceChange(preference, newValue);
							}
						});
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_fill_input_with_send_event_enabled)))
					{
						MultiLineSwitchPreference eventWithFillPreference = (MultiLineSwitchPreference) getPreferenceScreen().getPreference(i);
						eventWithFillPreference.setChecked(browserConfiguration.getAdvancedSettings().getShouldFillInputFieldWithResult());
						// Starts enabled only if scan events are already on in the stored
						// configuration.
						eventWithFillPreference.setEnabled(browserConfiguration.getAdvancedSettings().getShouldSendEventForScan());
					}
					else if(getPreferenceScreen().getPreference(i).getKey().equals(getString(R.string.setting_send_event_for_connection_state)))
					{
						MultiLineSwitchPreference onConnectionEventPreference = (MultiLineSwitchPreference) getPreferenceScreen().getPreference(i);
						onConnectionEventPreference.setChecked(browserConfiguration.getAdvancedSettings().getShouldSendEventForConnection());
					}

					// Checked after the branch for each preference, so the lock overrides any
					// enabled state set above.
					if(changesDisabled)
					{
						getPreferenceScreen().getPreference(i).setEnabled(false);
					}
				}
			}

			// Runs once the loop has captured prefInitialInput and prefNextInput.
			updatePrefSummary();
		}

		void updatePrefSummary()
		{
			// Each summary is in its own try block, so a failure in one, such as a null preference
			// or a value missing from the array, leaves the other summary unchanged.
			try
			{
				// The labels and values arrays are parallel: the stored value's index in the
				// values array selects the label at the same index.
				String[] initialFocusValuesStrings = getResources().getStringArray(R.array.initial_focus);

				ArrayList<String> initialFocusValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.initial_focus_values)));

				// Reads fresh from the data store rather than the cached configuration, so choices
				// saved by the focus sub-screen show up after it returns.
				String inputFieldType = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID).getNavigationSettings().getInitiallyFocusedInputField();
				// If the stored value is not in the values array, indexOf gives -1, the array
				// access throws, and the catch leaves the old summary.
				prefInitialInput.setSummary(initialFocusValuesStrings[initialFocusValues.indexOf(inputFieldType)]);
			}
			catch(Exception ex)
			{
				//failed to update summary
			}

			try
			{
				String[] nextFocusValuesStrings = getResources().getStringArray(R.array.next_focus);

				ArrayList<String> nextFocusValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.next_focus_values)));

				String inputFieldType = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID).getNavigationSettings().getNextFocusedInputField();
				prefNextInput.setSummary(nextFocusValuesStrings[nextFocusValues.indexOf(inputFieldType)]);
			}
			catch(Exception ex)
			{
				//failed to update summary
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			// The result code is not checked, so the summaries refresh however the sub-screen was
			// closed.
			if(requestCode == RESULT_UPDATE_SETTING_SUMMARY)
			{
				updatePrefSummary();
			}
			else if(requestCode == MainActivity.RESULT_RELOAD_ACTIVE_URL && data != null && data.hasExtra("reloadActiveURL"))
			{
				// Once true, the flag is never read again or reset, so later sub-screens cannot
				// turn the reload request off. A first result of false still sets RESULT_OK with
				// reloadActiveURL false.
				if(reloadActiveURL == false)
				{
					reloadActiveURL = data.getBooleanExtra("reloadActiveURL", false);
					resultIntent.putExtra("reloadActiveURL", reloadActiveURL);
					// Passes the reload flag back to whoever started this activity.
					getActivity().setResult(RESULT_OK, resultIntent);
				}
			}
		}
	}
}
