/*
 * Lets the user export the stored browser configurations as JSON, either into a document the user
 * picks or as a file handed to another app. The activity hosts ExportFragment, whose two
 * preferences start the save or the share flow. Saving launches a document picker with
 * RESULT_SAVE_FILE, and onActivityResult then writes fragment.generatePreferencesJson() into the
 * returned URI, so the fragment field must already be set in onCreate. Sharing writes the same
 * JSON to a fixed external file and sends it through a FileProvider URI. The shared
 * exportingSetting flag keeps both flows from starting twice.
 */
package com.solvilio.mxbrowser.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportActivity extends AppCompatActivity {

    /**
     * Request code passed by saveSettingsLocally to startActivityForResult and matched in
     * onActivityResult to recognise the picker's answer.
     */
    static final public int RESULT_SAVE_FILE = 9999;
    /**
     * Kept so onActivityResult can ask the fragment for the JSON when the picker returns.
     */
    ExportFragment fragment;

    /**
     * Set by either preference click so a second tap cannot open another picker or chooser. It is
     * cleared in onResume, which runs when the user returns from either one, and when sharing
     * has no file to offer.
     */
    boolean exportingSetting = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        fragment = new ExportFragment();
        // Places the preference list in the window's content container, replacing any fragment
        // already there.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow behaves like Back and simply closes this screen.
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_SAVE_FILE) {
            if (resultCode == RESULT_OK) {
                // The URI names the document the user just created, under the suggested name or
                // one they typed.
                Uri uri = data.getData();

                // The picked document is written through its provider, which needs no storage
                // permission. A failed write skips the scanner call and the toast.
                try (OutputStream ostream = getContentResolver().openOutputStream(uri)) {
                    // The JSON is built at write time, so it holds the configurations stored when
                    // the picker returns, not when it opened.
                    JSONObject object = fragment.generatePreferencesJson();
                    // String.getBytes() encodes with the platform default charset.
                    ostream.write((object.toString()).getBytes());
                    new SingleMediaScanner(this, uri.getPath());

                    Toast.makeText(this, "File saved!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        exportingSetting = false;
    }

    public static class ExportFragment extends PreferenceFragment {

        Context context;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The empty preference resource only supplies a screen; both entries are added in code
            // below.
            addPreferencesFromResource(R.xml.preferences_empty);

            PreferenceScreen screen = getPreferenceScreen();

            // The host activity is kept so the listeners can cast it to ExportActivity and share
            // its exportingSetting flag; this fragment therefore works only inside ExportActivity.
            context = getActivity();

            Preference prefSaveFile = new Preference(getActivity());
            prefSaveFile.setTitle("Save config file as");
            // Not persistent, so a click stores nothing and the entry acts as a button.
            prefSaveFile.setPersistent(false);
            prefSaveFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A tap while an export is already under way is swallowed until onResume or a
                    // failed share clears the flag.
                    if(!((ExportActivity)context).exportingSetting){
                        ((ExportActivity)context).exportingSetting = true;
                        saveSettingsLocally();
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            Preference prefShare = new Preference(getActivity());
            prefShare.setTitle("Share config file with");
            prefShare.setPersistent(false);
            prefShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(!((ExportActivity)context).exportingSetting){
                        ((ExportActivity)context).exportingSetting = true;
                        shareSettings();
                    }
                    return true;
                }
            });

            screen.addPreference(prefSaveFile);
            screen.addPreference(prefShare);
        }


        /**
         * Writes the JSON to a fixed file, com.solvilio.mxbrowser/MX_Browser_Config.json under the
         * external storage root, replacing any earlier copy. It then offers that file to other
         * apps.
         */
        void shareSettings(){
            JSONObject object = generatePreferencesJson();
            File filePath=null;
            File externalDirPath=Environment.getExternalStorageDirectory();
            // If the storage root is not writable, filePath stays null and the method stops below
            // without sharing.
            if (externalDirPath.canWrite()) {
                File myAppDir = new File(externalDirPath.getAbsolutePath()
                        + "/com.solvilio.mxbrowser");
                // The result of mkdirs is not checked; if the folder is still missing, opening the
                // stream fails and the catch clears filePath.
                myAppDir.mkdirs();
                filePath = new File(myAppDir, "MX_Browser_Config.json");

                // The stream is closed however the write ends; a failed open or write leaves no
                // file to share.
                try (FileOutputStream fOutStream = new FileOutputStream(filePath)) {
                    fOutStream.write((object.toString()).getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                    filePath = null;
                }

            }
            // Without a written file there is nothing to share, and another export may start.
            if (filePath == null) {
                ((ExportActivity) context).exportingSetting = false;
                return;
            }
            // FileProvider turns the file into a content URI that the receiving app can read,
            // under the authority string given here.
            Uri uri = FileProvider.getUriForFile(context, "com.solvilio.mxbrowser.provider", filePath);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "MX Browser Config");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("application/json");
            // The chooser lets the user pick the receiving app; the JSON MIME type limits the list
            // to apps that accept it.
            context.startActivity(Intent.createChooser(sendIntent, "Send to"));
        }

        /**
         * Wraps the data store's serialized configuration list as {"configurations": [...]}; for
         * example the string "[{...},{...}]" becomes an object holding that two-element array.
         */
        public JSONObject generatePreferencesJson() {
            JSONObject preferencesJson = new JSONObject();
            try {

                String configurationsSerialized = MXBrowserApplication.androidModule
                        .provideBrowserConfigurationDataStore().getBrowserConfigurationsSerialized();
                JSONArray jsonArrayConfigs = new JSONArray(configurationsSerialized);
                preferencesJson.put("configurations", jsonArrayConfigs);
            } catch (JSONException e) {
                // an unparsable configuration list leaves the object empty
            }
            return preferencesJson;
        }

        void saveSettingsLocally(){
            // The system picker lets the user choose where the document goes, with EXTRA_TITLE as
            // the suggested name. The result comes back to the activity's onActivityResult, not to
            // this fragment, because the activity starts the request.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            intent.putExtra(Intent.EXTRA_TITLE, "MX_Browser_Config.json");
            intent.setType("application/json");
            ((AppCompatActivity) context).startActivityForResult(intent, RESULT_SAVE_FILE);
        }


    }
}
