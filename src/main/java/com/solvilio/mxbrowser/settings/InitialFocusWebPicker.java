/*
 * Loads a web page in a WebView that is not added to any layout here, collects its input and
 * textarea fields with injected JavaScript, and lets the user pick one as the field to focus
 * initially for a browser configuration. onCreate sets up the WebView and a cancelable wait
 * dialog; the first onPageFinished after any HTTP sign-in calls fetchWebViewFields, whose result
 * passes through filterInputs and ignoreInputOfType before showWebPickerFragment shows the list.
 * The chosen fields reach InitialFocusWebPickerFragment through two static lists, which must be
 * filled before the fragment is created. Picking a field stores its name in the configuration's
 * navigation settings.
 */
package com.solvilio.mxbrowser.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvilio.mxbrowser.MXBInput;
import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;
import com.solvilio.mxbrowser.settings.custompreferences.RadioButtonPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class InitialFocusWebPicker extends AppCompatActivity {

    /**
     * Read statically by the fragment; index i of each list describes the same field because
     * filterInputs appends to both together.
     */
    static ArrayList<MXBInput> webPageInputs = new ArrayList<>();
    static ArrayList<String> webPageInputNames = new ArrayList<>();
    /**
     * Shown while a page loads; cancelling it finishes the activity.
     */
    ProgressDialog waitDialog;
    WebView webView;
    Context context;

    /**
     * Ensures fields are fetched once per activity, even if later loads or redirects finish.
     */
    boolean fetchedFields = false;
    /**
     * Cleared when the server asks for HTTP auth and set again once credentials are submitted, so
     * a page finishing before sign-in does not trigger a fetch.
     */
    boolean httpsAuthenticated = false;
    long configurationID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        configurationID = getIntent().getLongExtra("configurationID", 0);

        context = this;
        waitDialog = ProgressDialog.show(context, "", "Please wait...", true);
        waitDialog.setCancelable(true);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        fetchedFields = false;
        // Starts true so a page that needs no sign-in is scanned on its first finish.
        httpsAuthenticated = true;
        webView = new WebView(InitialFocusWebPicker.this);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for evaluateJavascript in fetchWebViewFields to return the field
        // list.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Inject JavaScript to interact
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Follow-up loads and redirects reopen the dialog if an earlier finish or error
                // closed it.
                if (waitDialog != null && !waitDialog.isShowing()) {
                    waitDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }

                // The flag is set before the asynchronous fetch, so another finish in the meantime
                // cannot start a second one.
                if (fetchedFields == false && httpsAuthenticated) {
                    fetchedFields = true;
                    fetchWebViewFields(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the dialog is closed; fetching the fields still depends on onPageFinished.
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                httpsAuthenticated = false;
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                final EditText name = new EditText(context);
                final EditText password = new EditText(context);
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(name);
                linearLayout.addView(password);
                name.setHint("Username");
                // The input type and the transformation method together mask the typed password.
                password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setTransformationMethod(new PasswordTransformationMethod());
                password.setHint("Password");
                alert.setTitle("Sign in");
                alert.setView(linearLayout);
                alert.setCancelable(true).setPositiveButton("Sign in",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String usernameStr = name.getText().toString();
                                String passwordStr = password.getText().toString();
                                // Both values are trimmed before being sent; setting the flag
                                // afterwards lets the next onPageFinished fetch the fields.
                                handler.proceed(usernameStr.trim(), passwordStr.trim());
                                httpsAuthenticated = true;
                                if (waitDialog != null) {
                                    waitDialog.show();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling leaves httpsAuthenticated false, so no fields are
                                // fetched for this page.
                                handler.cancel();
                            }
                        }
                );
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        String url = getIntent().getStringExtra("url");
        Log.i("InitialFocusWebPicker", "Loading URL: "+url);
        webView.loadUrl(url);
    }

    private void fetchWebViewFields(final WebView webView) {
        // The script tags every input and textarea with an mxBrowserTag of index and name, and
        // tags each field's form with an mxBrowserFormTag from the first field found in it; e.g. a
        // third input named q becomes "2_q" and, if its form is untagged, gives it "form_2_q".
        // Fields without a form report "n/a" and textareas report type "textarea"; one object per
        // field is returned.
        final String js = "javascript: (function() {\n" +
                "    var ids = []; \n" +
                "    var inputs = document.getElementsByTagName('input');\n" +
                "    for (var i = 0; i < inputs.length; ++i) {\n" +
                "    \tvar inputHasForm = inputs[i].form != null;\n" +
                "    \tif (inputHasForm && !inputs[i].form.hasAttribute('mxBrowserFormTag')) {\n" +
                "    \t\tinputs[i].form.setAttribute('mxBrowserFormTag', 'form_'+i+'_'+inputs[i].name);\n" +
                "    \t}\n" +
                "    \tinputs[i].setAttribute(\"mxBrowserTag\", i+'_'+inputs[i].name);\n" +
                "    \tids.push({\"mxBrowserTag\":inputs[i].getAttribute('mxBrowserTag'), \"mxBrowserFormTag\":(inputHasForm ? inputs[i].form.getAttribute('mxBrowserFormTag') : 'n/a'), \"name\":inputs[i].name, \"type\":inputs[i].type});\n" +
                "    };\n" +
                "    var textAreas = document.getElementsByTagName('textarea');\n" +
                "    for (var i = 0; i < textAreas.length; ++i) {\n" +
                "    \tvar inputHasForm = textAreas[i].form != null;\n" +
                "    \tif (inputHasForm &&!textAreas[i].form.hasAttribute('mxBrowserFormTag')) {\n" +
                "    \t\ttextAreas[i].form.setAttribute('mxBrowserFormTag', 'form_'+i+'_'+textAreas[i].name);\n" +
                "    \t}\n" +
                "    \ttextAreas[i].setAttribute(\"mxBrowserTag\", i+'_'+textAreas[i].name);\n" +
                "    \tids.push({\"mxBrowserTag\":textAreas[i].getAttribute('mxBrowserTag'), \"mxBrowserFormTag\":(inputHasForm ? textAreas[i].form.getAttribute('mxBrowserFormTag') : 'n/a'), \"name\":textAreas[i].name, \"type\":\"textarea\"});\n" +
                "    };\n" +
                "    return ids; \n" +
                ";})()";

        // evaluateJavascript hands back the script's return value as JSON text, here an array of
        // objects; a parse failure is only logged, so neither the list nor a message appears.
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    JSONArray inputArray = new JSONArray(s);
                    filterInputs(inputArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void filterInputs(JSONArray inputs) {
        if (inputs == null) {
            return;
        }

        // New lists replace the shared ones so fields from an earlier page do not carry over.
        webPageInputs = new ArrayList<>();
        webPageInputNames = new ArrayList<>();

        for (int index = 0; index < inputs.length(); index++) {
            try {
                // Entries with an excluded type are skipped; a malformed entry is logged and
                // skipped without stopping the loop.
                if (ignoreInputOfType(inputs.getJSONObject(index).getString("type"))) {
                    continue;
                }
                JSONObject inputObject = inputs.getJSONObject(index);
                MXBInput mxbInput = new MXBInput(inputObject.getString("mxBrowserTag"), inputObject.getString("mxBrowserFormTag"), inputObject.getString("name"), inputObject.getString("type"));
                webPageInputs.add(mxbInput);
                webPageInputNames.add(mxbInput.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Called even when every entry was skipped; showWebPickerFragment handles the empty case.
        showWebPickerFragment();
    }

    /**
     * A type is kept only if it is both listed in input_types and in the configuration's allowed
     * set; a type in the allowed set but missing from input_types is still skipped. A null allowed
     * set, which InputTypes leaves until a box is first toggled, skips every field.
     */
    private boolean ignoreInputOfType(String type) {
        Set<String> allInputTypes = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.input_types)));
        Set<String> allowedInputTypes = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID).getNavigationSettings().getAllowedInputTypes();
        if (allowedInputTypes == null) {
            return true;
        }
        return !allowedInputTypes.contains(type) || !allInputTypes.contains(type);
    }

    void showWebPickerFragment() {
        // Only the names list is checked for size; it always has the same length as webPageInputs.
        if (webPageInputs != null && webPageInputNames.size() != 0) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new InitialFocusWebPickerFragment())
                    .commit();
        } else {
            // With nothing to pick, the dialog's OK button closes the picker and returns to the
            // URL screen.
            new AlertDialog.Builder(this)
                    .setTitle("No enabled input type")
                    .setMessage("Please try a different URL or adjust settings in Define input types")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // Stops any page load when the activity leaves the foreground; loading is not
            // restarted on resume.
            webView.stopLoading();
        }
    }

    public static class InitialFocusWebPickerFragment extends PreferenceFragment {
        /**
         * One radio preference per field, in the same order as webPageInputs, so a preference's
         * index finds its field.
         */
        ArrayList<RadioButtonPreference> inputPreferences;
        String[] initialFocusValues;
        BrowserConfiguration browserConfiguration;
        long configurationID;


        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_empty);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            inputPreferences = new ArrayList<>();
            configurationID = getActivity().getIntent().getLongExtra("configurationID", 0);
            browserConfiguration = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(configurationID);

            initialFocusValues = getResources().getStringArray(R.array.initial_focus_values);

            // -1 leaves every radio button unchecked.
            int selectedIndex = -1;

            // A previous choice is restored only when the configuration's focus mode equals the
            // third entry of initial_focus_values, the value saveSelectedInput stores, and the
            // saved name is among this page's fields; missing or malformed saved JSON leaves
            // inputName empty.
            if (initialFocusValues[2].equals(browserConfiguration.getNavigationSettings().getInitiallyFocusedInputField())) {
                String inputName = "";
                try {
                    JSONObject initiallyFocusedInput = new JSONObject(browserConfiguration.getNavigationSettings().getInitiallyFocusedCustomInputField());
                    inputName = initiallyFocusedInput.getString("name");
                } catch (Exception e) {
                }
                if (!"".equals(inputName) && InitialFocusWebPicker.webPageInputNames.contains(inputName)) {
                    // indexOf picks the first field with that name, so when two fields share a
                    // name the earlier one is checked.
                    selectedIndex = InitialFocusWebPicker.webPageInputNames.indexOf(inputName);
                }
            }

            for (int i = 0; i < InitialFocusWebPicker.webPageInputs.size(); i++) {
                RadioButtonPreference preference = new RadioButtonPreference(getActivity());
                preference.setTitle(InitialFocusWebPicker.webPageInputNames.get(i));
                preference.setPersistent(false);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        saveSelectedInput((RadioButtonPreference) preference);
                        return true;
                    }
                });
                preference.setChecked(i == selectedIndex);
                preferenceScreen.addPreference(preference);
                inputPreferences.add(preference);
            }
        }

        void saveSelectedInput(RadioButtonPreference preference) {
            // Radio behaviour is kept by hand: every other preference is unchecked.
            int i = inputPreferences.indexOf(preference);
            for (RadioButtonPreference inputPreference : inputPreferences) {
                if (inputPreference != preference) {
                    inputPreference.setChecked(false);
                }
            }
            MXBInput mxbInput = InitialFocusWebPicker.webPageInputs.get(i);
            // Only the field's name is stored, e.g. {"name":"q"}; its tags and type are not saved.
            JSONObject inputObject = new JSONObject();
            try {
                inputObject.put("name", mxbInput.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The focus mode is switched to the custom-field value and the whole configuration is
            // written back to the data store on each pick.
            browserConfiguration.getNavigationSettings().setInitiallyFocusedInputField(initialFocusValues[2]);
            browserConfiguration.getNavigationSettings().setInitiallyFocusedCustomInputField(inputObject.toString());
            MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().updateConfiguration(browserConfiguration);
        }
    }
}
