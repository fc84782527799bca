/*
 * Edits one of four HTML insert strings of a browser configuration: before or after the head,
 * before or after the body. onCreate loads the configuration named by the "configurationID" extra.
 * onViewCreated uses the "prefKEY" and "prefTITLE" arguments to pick the field and the heading,
 * then fills the text box from the matching getter. The Save menu item trims the text, passes it
 * to the matching setter, stores the configuration and leaves the screen. A key that matches none
 * of the four leaves the box unfilled and changes nothing, though Save still stores the
 * configuration.
 */
package com.solvilio.mxbrowser.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;

public class HTMLInsertsEditFragment extends Fragment {


    EditText txtValue;
    /**
     * Compared against four string resources in both onViewCreated and onOptionsItemSelected; the
     * two chains must name the same fields in step.
     */
    String key;

    /**
     * Loaded once in onCreate; the setters change this object and saveHtmlInsertSettings stores
     * it.
     */
    BrowserConfiguration browserConfiguration;

    String activeURL;
    long configurationID;

    Intent resultIntent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the Save item appears.
        setHasOptionsMenu(true);


        resultIntent = new Intent();
        activeURL = getActivity().getIntent().getStringExtra("activeURL");
        configurationID = getActivity().getIntent().getLongExtra("configurationID", 0);

        browserConfiguration = MXBrowserApplication.androidModule
                .provideBrowserConfigurationDataStore().getConfiguration(configurationID);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_html_inserts_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key and title come from the arguments supplied when the fragment was opened.
        key = getArguments().getString("prefKEY");
        String title = getArguments().getString("prefTITLE");

        TextView sectionTitle = view.findViewById(R.id.txtHtmlInsertEditTitle);
        sectionTitle.setText(title);

        txtValue = view.findViewById(R.id.observation_text);

        if (getString(R.string.setting_html_insert_before_head).equals(key)) {
            txtValue.setText(browserConfiguration.getAdvancedSettings().getHtmlInsertBeforeHead());
        } else if (getString(R.string.setting_html_insert_after_head).equals(key)) {
            txtValue.setText(browserConfiguration.getAdvancedSettings().getHtmlInsertAfterHead());
        } else if (getString(R.string.setting_html_insert_before_body).equals(key)) {
            txtValue.setText(browserConfiguration.getAdvancedSettings().getHtmlInsertBeforeBody());
        } else if (getString(R.string.setting_html_insert_after_body).equals(key)) {
            txtValue.setText(browserConfiguration.getAdvancedSettings().getHtmlInsertAfterBody());
        }
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden through the focused view's window token before the view goes
        // away, so it does not stay open on the previous screen.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm!=null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_html_inserts_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.mxb_save) {

            // Leading and trailing whitespace is dropped, so "  <meta>\n" is stored as "<meta>".
            if (getString(R.string.setting_html_insert_before_head).equals(key))
                browserConfiguration.getAdvancedSettings().setHtmlInsertBeforeHead(String.valueOf(txtValue.getText()).trim());
            else if (getString(R.string.setting_html_insert_after_head).equals(key))
                browserConfiguration.getAdvancedSettings().setHtmlInsertAfterHead(String.valueOf(txtValue.getText()).trim());
            else if (getString(R.string.setting_html_insert_before_body).equals(key))
                browserConfiguration.getAdvancedSettings().setHtmlInsertBeforeBody(String.valueOf(txtValue.getText()).trim());
            else if (getString(R.string.setting_html_insert_after_body).equals(key))
                browserConfiguration.getAdvancedSettings().setHtmlInsertAfterBody(String.valueOf(txtValue.getText()).trim());

            // The configuration is stored before the back stack is popped, so the previous screen
            // reads the new value.
            saveHtmlInsertSettings();
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }


    void saveHtmlInsertSettings() {
        // Sets the same reload signal as the zoom screen when the active tab's URL maps to this
        // configuration.
        if (this.activeURL != null && !"".equals(this.activeURL)) {
            BrowserConfiguration config = MXBrowserApplication.androidModule
                    .provideBrowserConfigurationDataStore().getConfiguration(this.activeURL);
            if (config.getId() == configurationID) {
                resultIntent.putExtra("reloadActiveURL", true);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
            }
        }
        MXBrowserApplication.androidModule
                .provideBrowserConfigurationDataStore().updateConfiguration(browserConfiguration);
    }
}
