/*
 * Runs a single-screen web browser that ties a barcode reader device to the pages it shows. Pages
 * load in an MXWebView, and a lifecycle-driven reader connection feeds scan results back into
 * them. A result becomes typed key events, a value written into a tagged input field, or a DOM
 * CustomEvent, depending on per-URL settings. Every behaviour switch is read from the
 * configuration store keyed by activeURL, which onPageStarted updates. A 2-second poller re-tags
 * the page's inputs so the selected field stays aligned with the DOM. Settings can be imported
 * from a JSON file on external storage at startup.
 */
package com.solvilio.mxbrowser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.MXHelper;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.mobile.barcode.sdk.ReadResult;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mxbrowser.Objects.FixedZoomSettings;
import com.solvilio.mxbrowser.settings.Settings;
import com.solvilio.mxbrowser.settings.SingleMediaScanner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ReaderDevice.OnConnectionCompletedListener, ReaderDevice.ReaderDeviceListener, ActivityCompat.OnRequestPermissionsResultCallback, ReaderDevice.OnDeviceBatteryLevelListener, WebAppInterface.WebListenerCallback {
    /**
     * Compile-time switch for DEBUG_LOG; while false nothing is printed.
     */
    private static final boolean DEBUG = false;

    private static final int REQUEST_CAMERA_PERMISSION_CODE = 12322;
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 5815;

    public static final String KEY_ACTIVE_URL = "activeURL";
    public static final String KEY_RELOAD_ACTIVE_URL = "reloadActiveURL";

    Toolbar toolbar;
    WebView mView;
    EditText mUrlText;
    TextView mTitleText;
    AppBarLayout appBarLayout;
    ProgressBar mProgressBar;
    ImageButton btnNavigateBack;
    ImageButton btnNavigateForward;
    MenuItem mxStatusIcon;
    FloatingActionButton mScannerButton;
    /**
     * Set false in onPageStarted and true in onPageFinished; the poller and onResume only touch
     * the page's fields while this is true.
     */
    boolean webviewFinishedLoading = false;
    /**
     * Static, so the flag outlives this activity instance; it guards against posting
     * mActiveElementChecker twice, which would double the polling rate, since each run reposts
     * itself.
     */
    static boolean listeningForActiveElementChange = false;
    ReaderDevice readerDevice;
    /**
     * Last battery percentage reported by the reader; starts at 100 until a real value arrives and
     * drives the status icon thresholds.
     */
    int mxBatteryStatus = 100;
    private Handler mHandler;
    /**
     * Delay in milliseconds between runs of mActiveElementChecker.
     */
    private final int mInterval = 2000; // 2 seconds in milliseconds
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Pending file-chooser callback from the page; it must receive exactly one value, so it is set
     * back to null each time it is answered.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;
    public static final int RESULT_RELOAD_ACTIVE_URL = 2462;

    /**
     * True between a successful startScanning and the read result, a release, a back press or
     * onPause; while true the poller skips re-reading fields.
     */
    boolean isScanning = false;
    /**
     * Tracks whether availability listening has been started; cleared in onStop so the next
     * onStart's initDevice starts it again.
     */
    boolean listeningForUSB = false;

    static {
        // Lets AppCompat inflate vector drawables referenced from resources, used here for the
        // status and navigation icons.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Wires all views and WebView callbacks, then loads the start page only on a fresh launch.
     * loadPreferencesFromFile runs before any configuration is read, so an already-permitted
     * import is applied before the settings below are used. On the very first launch the
     * permission request is asynchronous, and the import happens later in
     * onRequestPermissionsResult.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadPreferencesFromFile();
        mView = findViewById(R.id.web_view);
        mUrlText = findViewById(R.id.toolbar_url);
        mTitleText = findViewById(R.id.toolbar_title);
        appBarLayout = findViewById(R.id.appBarLayout);
        mProgressBar = findViewById(R.id.pb_web);
        // Exposes WebAppInterface to page scripts as the global object cmbSDK; registered before
        // the first loadUrl so the first page already sees it.
        mView.addJavascriptInterface(new WebAppInterface(this), "cmbSDK");

        mHandler = new Handler();

        mScannerButton = findViewById(R.id.btn_scan);
        // Hidden until a reader is connected and the soft trigger setting allows it;
        // configureSoftScanButtonVisibility decides later.
        mScannerButton.hide();
        // Hold-to-scan: pressing the button starts the reader and releasing it stops it; returning
        // true consumes the gesture so no click is also fired.
        mScannerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startScanning();
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopScanning();
                        return true;
                }
                return false;
            }
        });

        mTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUrlText.setText(mView.getUrl());

                // The editable URL field is revealed only when the navigation bar setting is on;
                // otherwise tapping the title just fills the hidden field with the current URL.
                if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getNavigationBarEnabled()) {
                    mUrlText.setVisibility(View.VISIBLE);
                    mUrlText.requestFocus();
                    showKeyboard(mUrlText);
                }
            }
        });

        mUrlText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, so one Enter press loads once; the typed text goes
                // through checkHttp, so plain words become a search.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mUrlText.getWindowToken(), 0);
                    }

                    String newUrl = mUrlText.getText().toString();
                    String fixedURL = checkHttp(newUrl);

                    loadUrl(fixedURL);

                    mUrlText.setVisibility(View.GONE);

                    return true;
                }

                return false;
            }
        });

        ((MXWebView) mView).setOnWebViewClickListener(new MXWebView.onWebViewClickListener() {
            // The 100 ms delay lets the page move focus to the tapped element before
            // document.activeElement is queried.
            public void onWebViewClick() {
                if (allowFocusChanges()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchActiveInput();

                        }
                    }, 100);
                }
            }

            @Override
            public void onWebViewTouchDown() {
                // Any touch on the page dismisses the soft keyboard and hides the URL editor.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mUrlText.getWindowToken(), 0);
                }

                mUrlText.setVisibility(View.GONE);
            }
        });

        final Activity activity = this;
        final WebSettings webSettings = mView.getSettings();

        mView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Feeds the activity's window progress, scaling the 0..100 page progress by 1000.
                activity.setProgress(newProgress * 1000);

                // The bar reappears whenever a load is in progress after having been hidden at 100
                // percent.
                if (newProgress < 100 && mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                mProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
                // The back and forward buttons only exist after the popup menu has been opened
                // once, hence the null checks; this keeps their enabled state current while the
                // menu is showing.
                if (btnNavigateBack != null) {
                    btnNavigateBack.setEnabled(mView.canGoBack());
                }
                if (btnNavigateForward != null) {
                    btnNavigateForward.setEnabled(mView.canGoForward());
                }


            }

            @Override
            public void onRequestFocus(WebView view) {
                super.onRequestFocus(view);

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                mTitleText.setText(title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (uploadMessage != null) {
                    // A callback that is never answered can stop the WebView from opening further
                    // choosers, so any earlier one is completed with null before being replaced.
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Returning false after clearing the field tells the WebView the chooser did
                    // not open, so this callback is not kept.
                    uploadMessage = null;
                    Toast.makeText(activity.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

        });
        mView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webviewFinishedLoading = true;
                String title = mView.getTitle();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                mTitleText.setText(title);

                // Zoom, field tagging and the after-head and after-body insertions all need the
                // finished DOM, so they run here rather than in onPageStarted.
                implementZoomSettings();

                fetchWebViewFields(true);
                // Starts the periodic field poller once per page; onPageStarted stops it again.
                if (!listeningForActiveElementChange) {
                    mActiveElementChecker.run();
                    listeningForActiveElementChange = true;
                }
                String insertAfterHead = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getHtmlInsertAfterHead();
                if (insertAfterHead != null && !"".equals(insertAfterHead.trim())) {
                    htmlInsertAtEnd(insertAfterHead, "head");
                }

                String insertAfterBody = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getHtmlInsertAfterBody();
                if (insertAfterBody != null && !"".equals(insertAfterBody.trim())) {
                    htmlInsertAtEnd(insertAfterBody, "body");
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                String message = "SSL Error";
                // Maps the primary error code to a readable message; SSL_MAX_ERROR and unknown
                // codes keep the generic "SSL Error" text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = "The date of the certificate is invalid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "Hostname mismatch.";
                        break;
                    case SslError.SSL_INVALID:
                        message = "A generic error occurred.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_MAX_ERROR:
                        break;
                }

                message += "\n\nThis may be caused by a misconfiguration or an attacker intercepting your connection.\n\nProceed at your own risk";

                ViewGroup viewGroup = (ViewGroup) getLayoutInflater()
                        .inflate(R.layout.alert_ssl_error, null);
                builder.setView(viewGroup);
                TextView tvMessage = viewGroup.findViewById(R.id.tvMessage);
                tvMessage.setText(message);
                final Button buttonProceed = viewGroup.findViewById(R.id.btnProceed);
                buttonProceed.setText("Proceed to " + error.getUrl() + " (unsafe)");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                });
                // Non-cancelable, so the dialog ends only through Cancel, which calls
                // handler.cancel, or Proceed, which dismisses it and calls handler.proceed.
                builder.setCancelable(false);
                final AlertDialog alertError = builder.create();
                buttonProceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertError.dismiss();
                        handler.proceed();
                    }
                });
                alertError.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Enables URL blocking from the first page start onward; loads before that, such
                // as the one from onCreate, are not checked.
                checkURLBlock = true;

                // Changing activeURL switches which configuration every later
                // getConfiguration(activeURL) call returns, so the insertions below already use
                // the new page's settings.
                activeURL = url;

                String insertBeforeHead = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getHtmlInsertBeforeHead();
                if (insertBeforeHead != null && !"".equals(insertBeforeHead.trim())) {
                    // The head and body may not exist yet this early; htmlInsertAtBeginning
                    // retries until they do.
                    htmlInsertAtBeginning(insertBeforeHead, "head");
                }

                String insertBeforeBody = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getHtmlInsertBeforeBody();
                if (insertBeforeBody != null && !"".equals(insertBeforeBody.trim())) {
                    htmlInsertAtBeginning(insertBeforeBody, "body");
                }

                configureSoftScanButtonVisibility();
                mUrlText.setText(url);
                webviewFinishedLoading = false;

                appBarLayout.setExpanded(true, true);

                // Stops polling the previous page's fields until the new page finishes;
                // removeCallbacks is harmless if nothing was posted.
                if (listeningForActiveElementChange) {
                    try {
                        mHandler.removeCallbacks(mActiveElementChecker);
                        listeningForActiveElementChange = false;
                    } catch (Exception e) {

                    }
                }

                // Resets the reader's three trigger buttons to action 1 on every navigation
                // without disconnecting, and refreshes the battery reading.
                if (readerDevice.getConnectionState() == ConnectionState.Connected) {
                    readerDevice.getDeviceBatteryLevel(MainActivity.this);
                    resetTriggerButtons(false);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  final HttpAuthHandler handler, String host, String realm) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                final EditText name = new EditText(activity);
                final EditText password = new EditText(activity);

                LinearLayout layout = new LinearLayout(activity);

                layout.setOrientation(LinearLayout.VERTICAL);

                layout.addView(name);
                layout.addView(password);

                name.setHint("Username");
                password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setTransformationMethod(new PasswordTransformationMethod());
                password.setHint("Password");

                builder.setTitle("Sign in");
                builder.setView(layout);
                builder.setCancelable(true)
                        .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String userText = name.getText().toString();
                                final String passText = password.getText().toString();

                                // Username and password are trimmed before being handed to the
                                // handler, so surrounding spaces are never sent.
                                handler.proceed(userText.trim(), passText.trim());

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Check if the destination URL is blocked
                if (checkURLBlock && blockURL(url)) return true;


                // Plain http, https and www links stay in the WebView by returning false; anything
                // else, such as tel: or intent: links, falls through to an external Intent.
                String regex = "^(http[s]?://www\\.|http[s]?://|www\\.)";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(url);
                if (m.find()) {
                    return false;
                }
                try {
                    // Halts the WebView before launching another app. Clearing component and
                    // selector leaves the system to resolve the parsed Intent among browsable
                    // handlers by its action and data.
                    mView.stopLoading();
                    Intent intent;
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    // A URL that fails to parse or has no matching app shows the URL and the error
                    // in a dialog, and true is still returned so the WebView does not load it.
                    showMessage(url, e.getLocalizedMessage());

                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
                // Check if any URLs are blocked (a "new" URL) and stop the loading of that webview
                if (checkURLBlock && request.isForMainFrame()) {
                    // shouldInterceptRequest is called off the main thread, while blockURL stops
                    // loading and shows a Toast, so the check is posted to the UI thread; only
                    // main-frame requests are checked.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blockURL(String.valueOf(request.getUrl()));
                        }
                    });
                }

                return super.shouldInterceptRequest(view, request);
            }
        });

        // JavaScript must be on for cmbSDK and for every injected script in this class.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webSettings.setDomStorageEnabled(true);

        // Wide viewport with overview mode lays pages out at desktop width and zooms out to fit;
        // implementZoomSettings can override this through the page's viewport tag.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        // Skipped on re-creation so the history restored by onRestoreInstanceState is not
        // replaced.
        if (savedInstanceState == null) {

            String newUrl = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getUrl();

            Intent intent = getIntent();
            Uri data = intent.getData();

            // A URL in the launching Intent's data takes precedence over the configured home URL.
            if (data != null) {
                newUrl = data.toString();
            }

            // activeURL receives the raw value before checkHttp, so the configuration lookup uses
            // the URL as configured or received.
            activeURL = newUrl;
            newUrl = checkHttp(newUrl);

            loadUrl(newUrl);
        }
    }

    /**
     * The script returns false when the target element does not exist yet, and the callback then
     * re-runs the whole insertion until it does. Children are walked from last to first and each
     * goes before firstChild, so they end up at the top in their original order. Body children go
     * in first and the parsed head's children are placed above them. Nodes from DOMParser are
     * inserted as script elements that do not execute, so each script's text is run through new
     * Function.
     */
    void htmlInsertAtBeginning(final String stringToInsert, final String element) {
        // The markup goes into a single-quoted JS literal, which is why it passes through
        // escapeString; for example, it's becomes it\'s.
        String jsString = "javascript: (function() {\n" +
                "\tvar parser = new DOMParser();\n" +
                "\tvar domString = '" + escapeString(stringToInsert) + "';\n" +
                "\tvar insertDestination = document." + element + ";\n" +
                "\tif (insertDestination == null) {\n" +
                "\t\treturn false;\n" +
                "\t};\n" +
                "\tvar html = parser.parseFromString(domString, 'text/html');\n" +
                "\tfor (var i = html.body.children.length - 1; i >= 0; i--) {\n" +
                "\t\tvar child = html.body.children[i];\n" +
                "\t\tinsertDestination.insertBefore(child, insertDestination.firstChild);\n" +
                "\t\tif (child.tagName == \"SCRIPT\") {\n" +
                "\t\t\tvar addedFunc = new Function(child.innerHTML.toString());\n" +
                "\t\t\taddedFunc();\n" +
                "\t\t};\n" +
                "\t};\n" +
                "\tfor (var i = html.head.children.length - 1; i >= 0; i--) {\n" +
                "\t\tvar child = html.head.children[i];\n" +
                "\t\tinsertDestination.insertBefore(child, insertDestination.firstChild);\n" +
                "\t\tif (child.tagName == \"SCRIPT\") {\n" +
                "\t\t\tvar addedFunc = new Function(child.innerHTML.toString());\n" +
                "\t\t\taddedFunc();\n" +
                "\t\t};\n" +
                "\t};\n" +

                "\treturn true;\n" +
                "})()";

        mView.evaluateJavascript(jsString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript reports the boolean as the text "false", so only a missing
                // target element triggers the retry.
                if ("false".equals(value)) {
                    htmlInsertAtBeginning(stringToInsert, element);
                }
            }
        });
    }

    /**
     * Appends the parsed head children, then the body children, to the end of the target. Each
     * appendChild moves the node out of the parsed document, so taking children[0] until none
     * remain drains the list in order. Script contents run through new Function, as in
     * htmlInsertAtBeginning. There is no missing-element check or retry, so it is only called from
     * onPageFinished.
     */
    void htmlInsertAtEnd(final String stringToInsert, final String element) {
        String jsString = "javascript: (function() {\n" +
                "\tvar parser = new DOMParser();\n" +
                "\tvar domString = '" + escapeString(stringToInsert) + "';\n" +
                "\tvar insertDestination = document." + element + ";\n" +
                "\tvar html = parser.parseFromString(domString, 'text/html');\n" +
                "\twhile (html.head.children.length > 0) {\n" +
                "\t\tvar child = html.head.children[0];\n" +
                "\t\tinsertDestination.appendChild(child);\n" +
                "\t\tif (child.tagName == \"SCRIPT\") {\n" +
                "\t\t\tvar addedFunc = new Function(child.innerHTML.toString());\n" +
                "\t\t\taddedFunc();\n" +
                "\t\t};\n" +
                "\t};\n" +
                "\twhile (html.body.children.length > 0) {\n" +
                "\t\tvar child = html.body.children[0];\n" +
                "\t\tinsertDestination.appendChild(child);\n" +
                "\t\tif (child.tagName == \"SCRIPT\") {\n" +
                "\t\t\tvar addedFunc = new Function(child.innerHTML.toString());\n" +
                "\t\t\taddedFunc();\n" +
                "\t\t};\n" +
                "\t};\n" +
                "})()";

        mView.evaluateJavascript(jsString, null);
    }


    void implementZoomSettings(){
        if(mView != null) {
            FixedZoomSettings fixedZoomSettings = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getFixedZoomSettings();

            if (fixedZoomSettings != null && fixedZoomSettings.isShouldOverwriteDefaultZoomSettings()) {

                // Builds a viewport string. With initial 1, minimum 0.5, maximum 2 and manual zoom
                // off it yields "width=device-width, initial-scale=1, minimum-scale=0.5,
                // maximum-scale=2, user-scalable=no".
                String viewportContent = "width=device-width, initial-scale=" + fixedZoomSettings.getInitialZoomScale() + ", minimum-scale=" + fixedZoomSettings.getMinimumZoomScale() + ", maximum-scale="
                        + fixedZoomSettings.getMaximumZoomScale() + ", user-scalable=" + (fixedZoomSettings.isShouldAllowManualZoom() ? "yes" : "no");
                // Overwrites the last viewport meta tag if the page has any, otherwise appends a
                // new one to the first head element.
                String jsString = "javascript: (function() {\n" +
                        "\tvar viewPortMetaTags = document.querySelectorAll(\"meta[name=viewport]\");\n" +
                        "\tif(viewPortMetaTags.length > 0)\n" +
                        "\t\tviewPortMetaTags[viewPortMetaTags.length - 1].setAttribute('content', '" + viewportContent + "');\n" +
                        "\telse {\n" +
                        "\t\tvar viewPortMetaTag = document.createElement('meta');\n" +
                        "\t\tviewPortMetaTag.setAttribute('name', 'viewport');\n" +
                        "\t\tviewPortMetaTag.setAttribute('content', '" + viewportContent + "');\n" +
                        "\t\tdocument.getElementsByTagName(\"head\")[0].appendChild(viewPortMetaTag);\n" +
                        "\t}\n" +
                        "})()";

                mView.evaluateJavascript(jsString, null);
            }
        }
    }

    void startScanning(){

        // Scanning starts only with a connected reader, so isScanning stays false otherwise. The
        // active field is re-read first, so a result lands in whatever the user has focused.
        if (readerDevice != null && readerDevice.getConnectionState() == ConnectionState.Connected) {
            readerDevice.startScanning();

            if(allowFocusChanges()) {
                fetchActiveInput();
            }

            isScanning = true;
        }
    }

    void stopScanning(){
        if (readerDevice != null && readerDevice.getConnectionState() == ConnectionState.Connected) {
            readerDevice.stopScanning();
        }
        // Cleared even when no reader is connected, so the flag cannot stick after a disconnect.
        isScanning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so battery and connection callbacks can update the icon; until the menu exists,
        // updateMXStatusIcon does nothing.
        mxStatusIcon = menu.findItem(R.id.mx_status);
        updateMXStatusIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.mx_status) {
            // When connected, a fresh battery level is requested, and the dialog is built inside
            // the callback once that value arrives.
            if (readerDevice.getConnectionState() == ConnectionState.Connected) {
                readerDevice.getDeviceBatteryLevel(new ReaderDevice.OnDeviceBatteryLevelListener() {
                    @Override
                    public void onDeviceBatteryLevelReceived(ReaderDevice readerDevice, final int i, Throwable throwable) {
                        mxBatteryStatus = i;
                        final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle("MX Connected");
                        alert.setMessage("Battery: " + mxBatteryStatus + "%");
                        alert.setCancelable(true);

                        alert.setPositiveButton("Done",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                });
            } else {
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("MX Disconnected");
                alert.setCancelable(true);
                alert.setPositiveButton("Done",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
            return false;
        }
        if (id == R.id.mxb_menu) {

            // Shows the app menu as an undimmed dialog pinned to the top-right corner instead of a
            // standard overflow menu.
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setCancelable(true);
            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.context_menu, null);
            builder.setView(linearLayout);
            final Dialog dialog = builder.create();
            final Window window = dialog.getWindow();

            if (window != null) {
                window.setDimAmount(0);
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.TOP | Gravity.RIGHT;
                window.setAttributes(wlp);
            }
            dialog.show();
            final float scale = getResources().getDisplayMetrics().density;
            // 240 dp is converted to pixels by screen density; at density 2.0 the window is 480 px
            // wide.
            dialog.getWindow().setLayout((int) (240 * scale), WindowManager.LayoutParams.WRAP_CONTENT);

            Button aboutButton = linearLayout.findViewById(R.id.btnAbout);
            aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            });

            Button settingsButton = linearLayout.findViewById(R.id.btnSettings);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, ConfigurationsActivity.class);
                    intent.putExtra(KEY_ACTIVE_URL, activeURL);
                    // Passes the current URL so the configuration screen edits the matching
                    // configuration; the reply is handled in onActivityResult under this request
                    // code.
                    startActivityForResult(intent, RESULT_RELOAD_ACTIVE_URL);
                }
            });

            // Navigation Buttons
            btnNavigateBack = linearLayout.findViewById(R.id.btnNavigateBack);
            // Both buttons are stored in fields so onProgressChanged can keep their enabled state
            // current while the menu is open.
            btnNavigateForward = linearLayout.findViewById(R.id.btnNavigateForward);
            final ImageButton btnNavigateHome = linearLayout.findViewById(R.id.btnNavigateHome);
            final ImageButton btnRefresh = linearLayout.findViewById(R.id.btnNavigateRefresh);

            btnNavigateBack.setEnabled(mView.canGoBack());
            btnNavigateForward.setEnabled(mView.canGoForward());

            // One listener serves all four navigation buttons by comparing the clicked view; every
            // click also closes the menu.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == btnNavigateBack) {
                        if (mView.canGoBack()) {
                            mView.goBack();
                        }
                    } else if (v == btnNavigateForward) {
                        if (mView.canGoForward()) {
                            mView.goForward();
                        }
                    } else if (v == btnNavigateHome) {
                        // Home goes through loadUrl, so it is subject to the same lock check as
                        // any other load.
                        String newUrl = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getUrl();
                        newUrl = checkHttp(newUrl);

                        loadUrl(newUrl);
                    } else if (v == btnRefresh) {
                        mView.reload();
                    }
                    dialog.dismiss();
                }
            };

            btnNavigateBack.setOnClickListener(listener);
            btnNavigateForward.setOnClickListener(listener);

            // Back and forward are hidden when navigation buttons are disabled, but home and
            // refresh stay visible.
            if (!MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getNavigationButtonsEnabled()) {
                btnNavigateBack.setVisibility(View.GONE);
                btnNavigateForward.setVisibility(View.GONE);
            }

            btnNavigateHome.setOnClickListener(listener);
            btnRefresh.setOnClickListener(listener);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    private void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    public String checkHttp(String url) {
        if (url == null) {
            return "about:blank";
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (!Patterns.WEB_URL.matcher(url).matches()) {
                return "https://www.google.com/search?q=" + Uri.encode(url);
            }
            return "http://" + url;
        }
        return url;
    }

    /**
     * Off until the first onPageStarted; both loadUrl and the navigation callbacks consult it
     * before calling blockURL.
     */
    private boolean checkURLBlock = false;
    /**
     * Key for every configuration lookup in this class; set in onCreate and then on each page
     * start.
     */
    private String activeURL = "";

    void loadUrl(String newURL) {
        if (!checkURLBlock || !blockURL(newURL)) {
            mView.loadUrl(newURL);
        }
    }

    boolean blockURL(String newURL) {
        if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getLockedToHomeUrl() && !newURL.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "").startsWith(checkHttp(MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getUrl()).replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", ""))) {
            mView.stopLoading();
            Toast.makeText(MainActivity.this, "URL outside of 'Home URL' is not allowed", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Hides the soft trigger and clears the scanning flag; the status icon is updated separately
     * by onConnectionStateChanged.
     */
    private void readerDisconnected() {
        mScannerButton.hide();

        isScanning = false;
    }

    private void readerConnected() {
        configureSoftScanButtonVisibility();

        // The battery reply arrives in onDeviceBatteryLevelReceived, which updates the status
        // icon.
        readerDevice.getDeviceBatteryLevel(this);
    }

    /**
     * The floating trigger is shown only when a reader exists, is connected, and the soft-trigger
     * setting for the current URL is on; any other case hides it.
     */
    private void configureSoftScanButtonVisibility() {
        if (readerDevice != null &&
                readerDevice.getConnectionState() == ConnectionState.Connected &&
                MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getSoftTriggerButtonVisible()) {
            mScannerButton.show();
        } else {
            mScannerButton.hide();
        }
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {

        // When enabled, pages receive an availabilityDidChangeOfReaderEvent whose detail is the
        // numeric ordinal of the availability enum, not its name.
        if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getShouldSendEventForAvailability()) {
            String jsString = "javascript: (function() {\n" +
                    "\tvar event = new CustomEvent(\"availabilityDidChangeOfReaderEvent\", " +
                    " {detail:" + readerDevice.getAvailability().ordinal() + "});\n" +
                    "\tdocument.dispatchEvent(event);\n" +
                    ";})()";
            mView.evaluateJavascript(jsString, null);
        }

        // Each time the reader becomes available a connection attempt starts; any other
        // availability is treated like a disconnect.
        if (readerDevice.getAvailability() == ReaderDevice.Availability.AVAILABLE) {
            this.readerDevice.connect(this);
        } else {
            readerDisconnected();
        }
    }

    @Override
    public void onConnectionCompleted(ReaderDevice readerDevice, Throwable error) {
        if (error != null) {
            // A missing camera permission makes the connection fail; the permission is requested,
            // and the connection itself is reported as failed just like any other error.
            if (error instanceof CameraPermissionException) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
            }

            readerDisconnected();
        }
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
        if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getShouldSendEventForConnection()) {
            // When enabled, the new connection state is sent to the page as the ordinal of the
            // ConnectionState enum.
            String jsString = "javascript: (function() {\n" +
                    "\tvar event = new CustomEvent(\"connectionStateChanged\", " +
                    " {detail:" + this.readerDevice.getConnectionState().ordinal() + "});\n" +
                    "\tdocument.dispatchEvent(event);\n" +
                    ";})()";
            mView.evaluateJavascript(jsString, null);
        }

        // Transitional states such as connecting only refresh the status icon.
        if (readerDevice.getConnectionState() == ConnectionState.Connected) {
            readerConnected();
        } else if (readerDevice.getConnectionState() == ConnectionState.Disconnected) {
            readerDisconnected();
        }

        updateMXStatusIcon();
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {

        // A result ends the scan, letting the poller resume reading fields.
        isScanning = false;

        // Only the first result's read status decides the path taken; sub-results never make a
        // scan count as good.
        boolean goodRead = readResults.getResultAt(0).isGoodRead();

        if (goodRead || MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getShouldSendEventForScan()) {
            // A good read while the URL editor has focus fills the URL field instead of the page,
            // and the early return skips the battery refresh. In keyboard mode the text is typed
            // as key events; if that throws, the text is set directly.
            if(goodRead && mUrlText.hasFocus()) {
                if(isKeyboardModeEnabled()) {
                    try {
                        mUrlText.setText("");
                        simulateKeyboardForText(readResults.getResultAt(0).getReadString(), mUrlText);
                    } catch (Exception e) {
                        fillNavigationInput(readResults.getResultAt(0).getReadString());
                        e.printStackTrace();
                    }
                } else {
                    fillNavigationInput(readResults.getResultAt(0).getReadString());
                }
                return;
            } else {
                if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getShouldSendEventForScan()) {
                    try {
                        // Builds the event payload. readResults holds the main result followed by
                        // every sub-result, and subReadResults holds only the sub-results. A scan
                        // with two sub-results gives arrays of three and two entries.
                        JSONObject readResultsJSONObject = new JSONObject();
                        readResultsJSONObject.put("xml", readResults.getXml());

                        JSONArray readResultsJSONArray = new JSONArray();
                        JSONArray subReadResultsJSONArray = new JSONArray();

                        // Main Read Result
                        if (readResults.getCount() > 0 && readResults.getResultAt(0) != null) {
                            readResultsJSONArray.put(resultToJSON(readResults.getResultAt(0)));
                        }

                        // Sub Results
                        if (readResults.getSubResults() != null && readResults.getSubResults().size() > 0) {
                            for (ReadResult subResult : readResults.getSubResults()) {
                                JSONObject jsResult = resultToJSON(subResult);
                                readResultsJSONArray.put(jsResult);
                                subReadResultsJSONArray.put(jsResult);
                            }
                        }

                        readResultsJSONObject.put("readResults", readResultsJSONArray);
                        readResultsJSONObject.put("subReadResults", subReadResultsJSONArray);

                        // The JSON object is spliced in as a literal object, so the page reads
                        // event.detail.readResults directly.
                        String jsString = "javascript: (function() {\n" +
                                "\tvar event = new CustomEvent(\"readResultReceived\", " +
                                " {detail:" + readResultsJSONObject.toString() + "});\n" +
                                "\tdocument.dispatchEvent(event);\n" +
                                ";})()";
                        mView.evaluateJavascript(jsString, null);
                    } catch (JSONException e) {
                        // If building the JSON fails, the page still gets a readResultReceived
                        // event; its detail is just the read string, or an empty string for a
                        // failed read.
                        String jsString = "javascript: (function() {\n" +
                                "\tvar event = new CustomEvent(\"readResultReceived\", " +
                                " {detail:\"" + (goodRead ? escapeString(readResults.getResultAt(0).getReadString()) : "") + "\"});\n" +
                                "\tdocument.dispatchEvent(event);\n" +
                                ";})()";
                        mView.evaluateJavascript(jsString, null);
                    }

                    // With scan events on, the field is filled only when the separate fill-input
                    // setting also allows it; with scan events off, any good read fills the field.
                    if (goodRead && MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getShouldFillInputFieldWithResult()) {
                        setTextInInput(readResults.getResultAt(0).getReadString());
                    }
                } else if (goodRead) {
                    setTextInInput(readResults.getResultAt(0).getReadString());
                }
            }
        }

        // Refreshes the battery reading after each scan that did not go to the URL editor.
        if (readerDevice.getConnectionState() == ConnectionState.Connected) {
            readerDevice.getDeviceBatteryLevel(this);
        }
    }

    /**
     * Converts one result to JSON. A failed read gets "NO READ" for both symbology keys and an
     * empty readString. Optional keys are added only when the reader supplied them. Images are
     * encoded as PNG at quality 100, then Base64, which initDevice enables only together with scan
     * events.
     */
    private JSONObject resultToJSON(ReadResult result) throws JSONException {
        JSONObject jsonR = new JSONObject();

        if (result.isGoodRead()) {
            jsonR.put("symbology", result.getSymbology() != null ? result.getSymbology().ordinal() : "");
            jsonR.put("symbologyString", result.getSymbology() != null ? result.getSymbology().getName() : "");
            jsonR.put("readString", result.getReadString());
        } else {
            jsonR.put("symbology", "NO READ");
            jsonR.put("symbologyString", "NO READ");
            jsonR.put("readString", "");
        }

        jsonR.put("goodRead", result.isGoodRead());

        if (result.getXml() != null) {
            jsonR.put("xml", result.getXml());
        }

        if (result.getImageGraphics() != null) {
            try {
                String imageGraphics = result.getImageGraphics();
                // Removes the part of the graphics markup from "<title" up to the first "<g". If
                // "<g" is missing or comes first, substring throws and the unmodified markup is
                // used.
                int start = imageGraphics.indexOf("<title");
                int end = imageGraphics.indexOf("<g");

                if (start >= 0) {
                    String title = imageGraphics.substring(start, end);
                    imageGraphics = imageGraphics.replace(title, "");
                }

                jsonR.put("imageGraphics", imageGraphics);
            } catch (Exception e) {
                jsonR.put("imageGraphics", result.getImageGraphics());
            }
        }

        if (result.getImage() != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            result.getImage().compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            String imageString = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
            jsonR.put("image", imageString);
        }

        return jsonR;
    }

    private void fillNavigationInput(String resultText) {
        mUrlText.setText(resultText);
        mUrlText.setSelection(mUrlText.getText().length());
    }

    /**
     * Escapes text for embedding inside a single-quoted JS string literal. Backslashes are doubled
     * first so the backslashes added by later replacements are not doubled again. For example, a
     * tab followed by a quote becomes \t\'.
     */
    private String escapeString(String s) {

        return s.replace("\\", "\\\\").
                replace("\"", "\\\"").
                replace("\b", "\\b").
                replace("\f", "\\f").
                replace("\n", "\\n").
                replace("\r", "\\r").
                replace("\t", "\\t").
                replace("'", "\\'");
    }

    /**
     * Called from every onStart, paired with onStop. It warns when the companion app is not
     * installed but still proceeds. Availability listening starts at most once per start/stop
     * cycle. Image capture is enabled only when scan events are on, because only the event payload
     * carries images. connect reports back through onConnectionCompleted.
     */
    private void initDevice() {
        if (!MXHelper.isMXConnectInstalled(MainActivity.this)) {
            showMXConnectAlert(MainActivity.this);
        }

        readerDevice = ReaderDevice.getMXDevice(this);

        if (!listeningForUSB) {
            readerDevice.startAvailabilityListening();
            listeningForUSB = true;
        }

        readerDevice.setReaderDeviceListener(this);
        readerDevice.enableImage(MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getShouldSendEventForScan());
        readerDevice.enableImageGraphics(MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getShouldSendEventForScan());
        readerDevice.connect(this);
    }

    private void showMXConnectAlert(final Activity activity) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.mxconnect_missing_title)
                .setPositiveButton(R.string.mxconnect_missing_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.solvilio.mxconnect"));
                        activity.startActivity(browserIntent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setMessage(R.string.mxconnect_missing_text)
                .show();
    }

    /**
     * Announces a selection only when it differs from the last one announced, so repeated polling
     * does not repeat the toast; out-of-range indexes are ignored.
     */
    private void changeSelectedInput() {
        if (fieldsOnPage != null && fieldsOnPage.size() > selectedInput && selectedInput >= 0) {

            if (lastSelectedInput != selectedInput) {
                lastSelectedInput = selectedInput;
                Toast.makeText(this, "Focused " + fieldsOnPage.get(selectedInput).name, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void fetchActiveInput() {
        // Asks the page for the tag of the focused element, or a sentinel when focus is not on a
        // tagged field.
        String jsString = "javascript: (function() {\n" +
                "if (document.activeElement.hasAttribute('mxBrowserTag')) {\n" +
                    "return document.activeElement.getAttribute('mxBrowserTag');\n" +
                "} else {\n" +
                    "return 'didNotSelectMXBrowserInputField'\n" +
                "}\n" +
                "})()";

        mView.evaluateJavascript(jsString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String tagReceived) {
                // evaluateJavascript returns the value JSON-encoded, so the string keeps its
                // quotes, hence the quoted sentinel and the quote stripping below.
                if (tagReceived == null || tagReceived.equals("\"didNotSelectMXBrowserInputField\"")) {
                    return;
                }

                tagReceived = tagReceived.replaceAll("\"", "");

                // Maps the tag back to its position in fieldsOnPage; a tag not in the filtered
                // list leaves the selection unchanged.
                for(int i = 0; i < fieldsOnPage.size(); i++) {
                    if (fieldsOnPage.get(i).mxBrowserTag.equals(tagReceived)) {
                        selectedInput = i;
                        changeSelectedInput();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Delivers a scan value to the page. Keyboard mode types it into the WebView, where the page's
     * focused element receives it. Otherwise it is written into the selected tagged field, an
     * input event is fired so page scripts see the change, focus is dropped, and the form may be
     * submitted. The selection then moves on as configured. Without a usable field the value goes
     * to the clipboard.
     */
    private void setTextInInput(final String newValue) {
        if (isKeyboardModeEnabled()) {
            try {
                simulateKeyboardForText(newValue, mView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (fieldsOnPage.size() != 0 && selectedInput < fieldsOnPage.size()) {
                String jsString = "javascript: (function() {\n" +
                        "\tvar element = document.querySelector('[mxBrowserTag=\"" + fieldsOnPage.get(selectedInput).mxBrowserTag + "\"]');\n" +
                        "\telement.value = '" + escapeString(newValue) + "';\n" +
                        "\tvar onInputEvent = new Event('input', {\n" +
                        "\t\tbubbles: true,\n" +
                        "\t\tcancelable: true,\n" +
                        "\t});\n" +
                        "\telement.dispatchEvent(onInputEvent);\n" +
                        "\tdocument.activeElement.blur();\n" +
                        "})()";

                mView.evaluateJavascript(jsString, null);

                // Auto-submit fires only when no later field in the list belongs to the same form.
                // With fields [a(form_1), b(form_1), c(form_2)], filling a waits for b, while
                // filling b or c submits its form.
                if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getNavigationSettings().getAutoSubmitForm()) {
                    String currentForm = fieldsOnPage.get(selectedInput).mxBrowserFormTag;

                    boolean shouldSubmitForm = true;

                    if (fieldsOnPage.size() > selectedInput + 1) {
                        for (int i = selectedInput + 1; i < fieldsOnPage.size(); i++) {
                            if (fieldsOnPage.get(i).mxBrowserFormTag.equals(currentForm)) {
                                shouldSubmitForm = false;
                                break;
                            }
                        }

                        if (shouldSubmitForm) {
                            submitForm(currentForm);
                        }
                    } else {
                        submitForm(currentForm);
                    }
                }

                String nextAction = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getNavigationSettings().getNextFocusedInputField();

                // focus_next wraps from the last field to the first, and focus_previous wraps from
                // the first to the last; any other setting leaves the selection where it is.
                if (nextAction.equals("focus_next")) {
                    if (fieldsOnPage.size() > selectedInput + 1) {
                        selectedInput = selectedInput + 1;
                    } else {
                        selectedInput = 0;
                    }

                    changeSelectedInput();
                } else if (nextAction.equals("focus_previous")) {
                    if (selectedInput > 0) {
                        selectedInput = selectedInput - 1;
                    } else {
                        selectedInput = fieldsOnPage.size() - 1;
                    }

                    changeSelectedInput();
                }
            } else {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("scan", newValue);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(MainActivity.this, "Scan result stored in clipboard", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reader setup sits in onStart so it mirrors the disconnect done in onStop; mView.onResume
        // resumes the WebView's paused processing.
        initDevice();

        mView.onResume();
    }

    @Override
    protected void onStop() {
        if (readerDevice != null) {
            // Resets the trigger buttons and disconnects once the device acknowledges; failures
            // while stopping availability listening are swallowed so the activity still stops.
            resetTriggerButtons(true);
            try {
                readerDevice.stopAvailabilityListening();
            } catch (Exception e) {
            }
        }

        listeningForUSB = false;

        mView.onPause();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUI();

        // Focusability is applied after a 100 ms delay; when it is false the WebView cannot take
        // focus, which keeps the soft keyboard from appearing for page inputs.
        final boolean isVisible = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getKeyboardVisibleForInput();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.setFocusable(isVisible);
                mView.setFocusableInTouchMode(isVisible);
            }
        }, 100);


            // Re-filters the last fetched inputs in case the allowed input types changed in the
            // configuration screen, keeping the current selection rather than treating it as a new
            // page.
            filterInputs(false);

            // Restarts polling only for a fully loaded page; a loading page starts it in
            // onPageFinished instead.
            if (webviewFinishedLoading && !listeningForActiveElementChange){
                mActiveElementChecker.run();
                listeningForActiveElementChange = true;
            }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // An active scan is stopped so the reader is not left scanning while the activity is in
        // the background.
        if (isScanning) {
            readerDevice.stopScanning();
            isScanning = false;
        }

        if(listeningForActiveElementChange) {
            try {
                mHandler.removeCallbacks(mActiveElementChecker);
                listeningForActiveElementChange = false;
            } catch(Exception e) {

            }
        }
    }

    /**
     * Returns true when a field type must be skipped. A type is kept only if it appears in both
     * the app's resource list and the configured set, and no configured set means every field is
     * skipped. The page reports hidden fields as type hidden, so they are dropped unless that type
     * is allowed in both lists.
     */
    private boolean ignoreInputOfType(String inputType) {
        Set<String> inputTypesAllowed = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.input_types)));
        Set<String> savedConfiguredInputTypes =  MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getNavigationSettings().getAllowedInputTypes();

        if(savedConfiguredInputTypes==null){
            return true;
        }else {
            return !savedConfiguredInputTypes.contains(inputType) || !inputTypesAllowed.contains(inputType);
        }
    }

    /**
     * Non-null only while a confirmation is showing; onDismiss clears it.
     */
    AlertDialog formConfirmationAlert;

    private void submitForm(final String mxFormTag) {
        if (shouldConfirmAutoSubmit()) {
            // While a confirmation is open, further submit requests are ignored, and the open
            // dialog submits the form tag from the first request.
            if (formConfirmationAlert == null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder
                        .setTitle("Submit form?")
                        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                doSubmitForm(mxFormTag);
                            }
                        })
                        .setNegativeButton("Cancel", null);

                formConfirmationAlert = alertBuilder.create();
                formConfirmationAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        formConfirmationAlert = null;
                    }
                });
                formConfirmationAlert.show();
            }
        } else {
            doSubmitForm(mxFormTag);
        }
    }

    private void doSubmitForm(final String mxFormTag) {
        // Finds the form by the mxBrowserFormTag assigned in fetchWebViewFields and calls its
        // submit method.
        String jsString = "javascript: (function() {\n" +
                "\tdocument.querySelector('[mxBrowserFormTag=\"" + mxFormTag + "\"]').submit();\n" +
                ";})()";
        mView.evaluateJavascript(jsString, null);
    }

    /**
     * Raw JSON array from the last field scan, kept so filterInputs can re-run, for example from
     * onResume, without asking the page again.
     */
    JSONArray allInputs;

    /**
     * Tags every enabled input and textarea with mxBrowserTag "index_name", so the third element
     * named qty gets "2_qty"; disabled elements still use up an index. A form without a tag gets
     * "form_index_name" from its first enabled field. A field whose own or an ancestor's style is
     * hidden or display none is reported as type hidden. The list is sorted by tabindex, where a
     * missing value counts as 0. The result is parsed into allInputs and then filtered.
     */
    private void fetchWebViewFields(final boolean newPage){
        String jsString = "javascript: (function() {\n" +
                "function isHidden (element) {\n" +
                "var attVisibility = element.currentStyle ? element.currentStyle.visibility : getComputedStyle(element, null).visibility;\n" +
                "var attDisplay = element.currentStyle ? element.currentStyle.display : getComputedStyle(element, null).display;\n" +
                "if (attVisibility === \"hidden\" || attDisplay === \"none\") {\n" +
                "return true;\n" +
                "}\n" +
                "while (!(/body/i).test(element)) {\n" +
                "element = element.parentNode;\n" +
                "attVisibility = element.currentStyle ? element.currentStyle.visibility : getComputedStyle(element, null).visibility;\n" +
                "attDisplay = element.currentStyle ? element.currentStyle.display : getComputedStyle(element, null).display;\n" +
                "if (attVisibility === \"hidden\" || attDisplay === \"none\") {\n" +
                "return true;\n" +
                "}\n" +
                "}\n" +
                "return false;\n" +
                "}\n" +
                "var ids = []; \n" +
                "var inputs = document.querySelectorAll('input,textarea');\n" +
                " for (var i = 0; i < inputs.length; ++i) {\n" +
                " if(inputs[i].disabled === true)\n" +
                " continue;\n" +
                " var inputHasForm = inputs[i].form != null;\n" +
                " if (inputHasForm && !inputs[i].form.hasAttribute('mxBrowserFormTag')) {\n" +
                " inputs[i].form.setAttribute('mxBrowserFormTag', 'form_'+i+'_'+inputs[i].name);\n" +
                "}\n" +
                " inputs[i].setAttribute(\"mxBrowserTag\", i+'_'+inputs[i].name);\n" +
                " ids.push({\"mxBrowserTag\":inputs[i].getAttribute('mxBrowserTag'), " +
                        "\"mxBrowserFormTag\":(inputHasForm ? inputs[i].form.getAttribute('mxBrowserFormTag') : 'n/a'), " +
                        "\"name\":inputs[i].name, " +
                        "\"type\":isHidden(inputs[i]) ? 'hidden' : inputs[i].type, " +
                        "\"tabindex\":inputs[i].getAttribute('tabindex')});\n" +
                "};\n" +
                " return ids.sort(function(obj1, obj2) {\n" +
                "\treturn obj1.tabindex - obj2.tabindex;\n" +
                "}); \n" +
                ";})()";

        mView.evaluateJavascript(jsString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String inputArray) {
                try {
                    DEBUG_LOG(inputArray);

                    // The callback delivers the array as JSON text; any parse or filtering error
                    // is printed and leaves the old list in place.
                    allInputs = new JSONArray(inputArray);

                    filterInputs(newPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Filtered, ordered fields in the order the scanner steps through them; rebuilt as a new list
     * on each filterInputs.
     */
    ArrayList<MXBInput> fieldsOnPage = new ArrayList<>();
    /**
     * Index into fieldsOnPage of the field that receives the next scan value.
     */
    int selectedInput = 0;
    /**
     * Selection saved when the field count last grew, restored if the count later shrinks.
     */
    int selectedInputBeforeFieldsChanged = 0;
    /**
     * Selection last announced by changeSelectedInput; starts at -1 so the first selection is
     * always announced.
     */
    int lastSelectedInput = -1;

    /**
     * Rebuilds fieldsOnPage in scan order by walking the tabindex-sorted array from the end.
     * Positive tabindex fields are inserted at the front, ending in ascending order, and
     * tabIndexPlacement marks the end of that group. Fields with tabindex 0 or none follow in
     * arrival order, and negative tabindex fields are left out. Entries with tabindex [0 a, 0 b, 1
     * c, 2 d] give [c, d, a, b].
     */
    private void filterInputs(boolean newPage) {

        if (allInputs == null) {
            return;
        }

        int previousFieldCount = fieldsOnPage.size();

        JSONObject tmp;
        fieldsOnPage = new ArrayList<>();
        int tabIndexPlacement = 0;

        for (int i = allInputs.length() - 1; i >= 0; i--) {
            MXBInput newInput = null;

            try {
                tmp = allInputs.getJSONObject(i);
                if (!ignoreInputOfType(tmp.getString("type"))) {
                    newInput = new MXBInput(tmp.getString("mxBrowserTag"), tmp.getString("mxBrowserFormTag"), tmp.getString("name"), tmp.getString("type"));


                    // A missing tabindex arrives as JSON null and getString yields "null", so
                    // Integer.valueOf throws, and the catch below places the field with the
                    // tabindex-0 group.
                    if (Integer.valueOf(tmp.getString("tabindex")) > 0) {
                        fieldsOnPage.add(0, newInput);
                        tabIndexPlacement = fieldsOnPage.size();
                    } else if (Integer.valueOf(tmp.getString("tabindex")) == 0) {
                        fieldsOnPage.add(tabIndexPlacement, newInput);
                    }
                }

            } catch (NumberFormatException e) {
                //tabindex does not exist
                fieldsOnPage.add(tabIndexPlacement, newInput);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new page restarts the selection at 0 and applies the configured initial focus.
        if (newPage) {
            lastSelectedInput = 0;
            selectedInput = 0;
            selectedInputBeforeFieldsChanged = 0;

            focusInitialInput();
        } else {
            // select last selected input
            selectedInput = lastSelectedInput;
            // If fields were added, the current selection is remembered; if fields were removed,
            // the selection falls back to the one remembered before.
            if (previousFieldCount < fieldsOnPage.size()) {
                selectedInputBeforeFieldsChanged = selectedInput;

            } else if (previousFieldCount > fieldsOnPage.size()) {
                selectedInput = lastSelectedInput  = selectedInputBeforeFieldsChanged;
            }

            // A selection that no longer fits the shorter list is recomputed from the
            // initial-focus settings.
            if (selectedInput >= fieldsOnPage.size()) {
                focusInitialInput();
            }

            if(allowFocusChanges()) {
                fetchActiveInput();
            }
        }
    }

    /**
     * Picks the initial field. "first" selects 0 and "last" selects the final index, which is -1
     * for an empty list and so is ignored by changeSelectedInput. The third option in
     * initial_focus_values reads a JSON value with optional name, attribute and value keys. Any
     * other setting keeps the current selection.
     */
    void focusInitialInput() {
        // Select Initial Input
        String prefName = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getNavigationSettings().getInitiallyFocusedInputField();
        String prefValue = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getNavigationSettings().getInitiallyFocusedCustomInputField();
        String initialFocusedCustomFieldName = null;
        String initialFocusedCustomFieldAttribute = null;
        String initialFocusedCustomFieldValue = null;
        String[] initialOptions = getResources().getStringArray(R.array.initial_focus_values);

        // The custom JSON is parsed only for the custom option; a malformed value leaves all three
        // fields null, so nothing custom is selected.
        if (prefName.equals(initialOptions[2])) {
            try {
                JSONObject jsonPref = new JSONObject(prefValue);

                if (jsonPref.has("name"))
                    initialFocusedCustomFieldName = jsonPref.getString("name");

                if (jsonPref.has("attribute"))
                    initialFocusedCustomFieldAttribute = jsonPref.getString("attribute");

                if (jsonPref.has("value"))
                    initialFocusedCustomFieldValue = jsonPref.getString("value");

            } catch (Exception e) {
            }
        }

        if (prefName.equals("first")) {

            //Select first field
            selectedInput = 0;
        } else if (prefName.equals("last")) {
            //Select last field
            selectedInput = fieldsOnPage.size() - 1;
        } else if (prefName.equals(initialOptions[2])) {
            //Select custom
            if (initialFocusedCustomFieldAttribute != null && initialFocusedCustomFieldValue != null) {
                // Attribute and value build a CSS selector; {"attribute":"id","value":"sku"}
                // queries [id="sku"]. The match is applied asynchronously, after the synchronous
                // announcement at the end of this method has already run with the earlier
                // selection.
                String jsString = "javascript: (function() {\n" +
                        "var input = document.querySelector('[" + initialFocusedCustomFieldAttribute + "=\"" + initialFocusedCustomFieldValue + "\"]');\n" +
                        "    console.log(input);\n" +
                        "    if (input != null && input.hasAttribute('mxBrowserTag')) {\n" +
                        "    return input.getAttribute('mxBrowserTag');\n" +
                        "    } else {\n" +
                        "return 'notFound';\n" +
                        "    }\n" +
                        "    }\n" +
                        ")()";
                mView.evaluateJavascript(jsString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String tagReceived) {
                        if (tagReceived == null) {
                            return;
                        }

                        // The returned tag carries JSON quotes, which are stripped before
                        // comparing with the sentinel and the stored tags.
                        tagReceived = tagReceived.replaceAll("\"", "");

                        if (tagReceived.equals("notFound")) {
                            return;
                        }

                        int tempSelectedInput = -1;
                        for(int i = 0; i < fieldsOnPage.size(); i++) {
                            if (fieldsOnPage.get(i).mxBrowserTag.equals(tagReceived)) {
                                tempSelectedInput = i;
                                break;
                            }
                        }

                        if (tempSelectedInput != -1) {
                            selectedInput = tempSelectedInput;
                            changeSelectedInput();
                            scrollToSelectedInput();
                        }
                    }
                });
            } else if (initialFocusedCustomFieldName != null) {
                //attribute name is not set, but text is set
                for (int i = 0; i < fieldsOnPage.size(); i++) {
                    if (initialFocusedCustomFieldName.equals(fieldsOnPage.get(i).name)) {
                        selectedInput = i;
                        break;
                    }
                }
            }
        }

        // Announces and scrolls to the selection chosen synchronously; the custom-attribute path
        // repeats both once its lookup returns.
        changeSelectedInput();
        scrollToSelectedInput();
    }

    /**
     * With fixed zoom, scrolls the page to the selected input.
     */
    void scrollToSelectedInput() {
        if (mView != null) {
            FixedZoomSettings fixedZoomSettings = MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getFixedZoomSettings();
            // Scrolling runs only with fixed zoom; an index outside the list is skipped.
            if (fixedZoomSettings != null && fixedZoomSettings.isShouldOverwriteDefaultZoomSettings()) {
                if (fieldsOnPage != null && fieldsOnPage.size() > 0)
                    if (selectedInput >= 0 && selectedInput < fieldsOnPage.size()) {
                        String jsString = "javascript: (function() {\n" +
                                "\tdocument.querySelector('[mxBrowserTag=\"" + fieldsOnPage.get(selectedInput).mxBrowserTag + "\"]').scrollIntoView();\n" +
                                "})()";
                        mView.evaluateJavascript(jsString, null);
                    }
            }
        }
    }

    /**
     * Re-scans the page's fields every mInterval ms while a loaded page is shown and no scan is
     * running. The repost sits in finally so an exception cannot end the loop; callers stop it
     * with removeCallbacks.
     */
    Runnable mActiveElementChecker = new Runnable() {
        @Override
        public void run() {
            try {
                if (webviewFinishedLoading && !isScanning) {
                    fetchWebViewFields(false);
                }
            } finally {
                // reschedule even if the update throws an exception
                mHandler.postDelayed(mActiveElementChecker, mInterval);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back first cancels an active scan. Otherwise, with navigation buttons enabled, it steps
        // back through history and leaves the activity only at its start. With them disabled, back
        // always leaves the activity.
        if (isScanning) {
            readerDevice.stopScanning();
            isScanning = false;
        } else if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getNavigationButtonsEnabled()) {
            if (mView.canGoBack()) {
                mView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showMessage(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .create().show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the same bundle, to be restored in
        // onRestoreInstanceState.
        mView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mView.restoreState(savedInstanceState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The configuration screen may ask for a reload; the user confirms before the page
        // reloads.
        if (requestCode == RESULT_RELOAD_ACTIVE_URL) {
            if (data != null && data.hasExtra(KEY_RELOAD_ACTIVE_URL)) {
                if (data.getBooleanExtra(KEY_RELOAD_ACTIVE_URL, false)) {
                    if (mView != null) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.alert_warning)
                                .setMessage(R.string.alert_reload_page)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mView.reload();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create().show();
                    }
                }
            }
        } else if (requestCode != REQUEST_SELECT_FILE) {
            // Any request code other than the settings screen and the file chooser is reported as
            // a failed upload.
            Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        } else {
            if (uploadMessage == null) return;
            // parseResult turns the chooser's result into the URI array the page expects; a
            // cancelled chooser passes null, and the callback is cleared so the next chooser
            // starts fresh.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        }
    }

    private void DEBUG_LOG(String message) {
        if (DEBUG) {
            System.out.println(message);
        }
    }

    @Override
    public void onDeviceBatteryLevelReceived(ReaderDevice readerDevice, int i, Throwable throwable) {
        // Receives both this activity's own battery requests and stores the percentage for the
        // icon.
        mxBatteryStatus = i;
        updateMXStatusIcon();
    }

    /**
     * Chooses the status icon. 81-100 shows the full icon, 61-80 the 75 icon, 41-60 the 50 icon,
     * 21-40 the 25 icon, and 20 or below the 15 icon. A reading of 80 shows the 75 icon; any state
     * other than connected shows the disconnected icon.
     */
    void updateMXStatusIcon() {
        if (mxStatusIcon != null) {
            if (readerDevice.getConnectionState() != ConnectionState.Connected) {
                mxStatusIcon.setIcon(getResources().getDrawable(R.drawable.mx_status_disconnected));
                mxStatusIcon.setTitle("No MX Device");
            } else {
                mxStatusIcon.setTitle("MX Battery status: " + mxBatteryStatus + "%");

                if (mxBatteryStatus > 80) {
                    mxStatusIcon.setIcon(getResources().getDrawable(R.drawable.mx_status_battery_100));
                } else if (mxBatteryStatus > 60) {
                    mxStatusIcon.setIcon(getResources().getDrawable(R.drawable.mx_status_battery_75));
                } else if (mxBatteryStatus > 40) {
                    mxStatusIcon.setIcon(getResources().getDrawable(R.drawable.mx_status_battery_50));
                } else if (mxBatteryStatus > 20) {
                    mxStatusIcon.setIcon(getResources().getDrawable(R.drawable.mx_status_battery_25));
                } else {
                    mxStatusIcon.setIcon(getResources().getDrawable(R.drawable.mx_status_battery_15));
                }
            }
        }
    }

    private void loadPreferencesFromFile() {
        // Clears the disable_preferences_changes flag before any import; checkForFile sets it to
        // true only after a successful import.
        MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit().putBoolean(getResources().getString(R.string.disable_preferences_changes), false).apply();

        //check if we have permission to read
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permission is requested only once ever; the stored flag makes later launches
            // without permission skip the settings file entirely.
            if (!MXBrowserApplication.androidModule.provideDefaultSharedPreferences().getBoolean("storage_permission_requested", false)) {
                MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit().putBoolean("storage_permission_requested", true).apply();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION_CODE);
            } else {
                Log.i("loadPreferencesFromFile", "Permission was denied on the first launch, skipping check for settings file");
            }
        } else {
            checkForFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a granted storage request triggers the import; other request codes, including the
        // camera request, just go to super.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_STORAGE_PERMISSION_CODE) {
            checkForFile();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Imports settings from MX_Browser_Config.json in the app's folder under external storage.
     * Lines are joined without separators, which JSON parsing tolerates. Reading stops with an
     * exception once the text collected so far, or a single line, exceeds
     * Settings.IMPORT_FILE_SIZE_LIMIT. Any failure clears the flag that locks preference changes.
     */
    private void checkForFile() {
        try {
            File ext = Environment.getExternalStorageDirectory();
            File fn = new File(ext.getAbsolutePath() + "/Android/data/com.solvilio.mxbrowser");
            File settingsFile = new File(fn + "/MX_Browser_Config.json");

            new SingleMediaScanner(MainActivity.this, fn + "/MX_Browser_Config.json");

            if (settingsFile.exists()) {
                StringBuilder text = new StringBuilder();
                // Closed when the reading ends, also when the size check throws.
                try (FileInputStream fi = new FileInputStream(settingsFile)) {
                    InputStreamReader inputStreamReader = new InputStreamReader(fi);
                    BufferedReader br = new BufferedReader(inputStreamReader);
                    String line;

                    while ((line = br.readLine()) != null) {
                        // The size check runs before each append, so the total can exceed the
                        // limit by one line before the next line trips it.
                        if (text.length() > Settings.IMPORT_FILE_SIZE_LIMIT || line.length() > Settings.IMPORT_FILE_SIZE_LIMIT) {
                            throw new Exception("The file you selected is not a valid MX Browser configuration file");
                        }
                        text.append(line);
                    }
                }

                JSONObject savedPreferences = new JSONObject(text.toString());

                MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().saveSettingsFromImport(savedPreferences);
                // After a successful import the flag is set to true, marking the preferences as
                // locked to the imported file.
                MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit().putBoolean(getResources().getString(R.string.disable_preferences_changes), true).apply();
            }
        } catch (Exception e) {
            Log.e("checkForFile", "Settings load threw an exception: " + e.getMessage());
            MXBrowserApplication.androidModule.provideDefaultSharedPreferences().edit().putBoolean(getResources().getString(R.string.disable_preferences_changes), false).apply();
        }
    }

    /**
     * Converts text into key events and dispatches them to the view. The two-character sequences
     * backslash-n and backslash-r become Enter, and backslash-t becomes Tab. The four-character
     * pairs \n\r and \r\n give a single Enter. So "A\tB", with a literal backslash and t, types A,
     * Tab and B. Every other character is mapped through the virtual keyboard's character map.
     */
    private void simulateKeyboardForText(String text, View viewToGetEvent){
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        List<KeyEvent> inputSequence = new ArrayList<>();

        for(int i = 0; i < text.toCharArray().length; i++) {
            try {
                if (text.substring(i).startsWith("\\n\\r") || text.substring(i).startsWith("\\r\\n")) {
                    //this is a newline character combination
                    inputSequence.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    inputSequence.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    // Together with the loop's own increment this skips all four characters of the
                    // pair; the single sequences below skip two.
                    i += 3;
                } else if (text.substring(i).startsWith("\\n") || text.substring(i).startsWith("\\r")) {
                    //this is a newline character
                    inputSequence.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    inputSequence.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    i++;
                }  else if (text.substring(i).startsWith("\\t")) {
                    //this is a tab character
                    inputSequence.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
                    inputSequence.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
                    i++;
                } else {
                    // If the character map has no events for a character, the exception is caught
                    // and that character is skipped.
                    inputSequence.addAll(Arrays.asList(keyCharacterMap.getEvents(new char[] {text.toCharArray()[i]})));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Events are dispatched only after the whole text is converted, so text that fails part
        // way still delivers everything built before and after the failure.
        for (KeyEvent keyEvent : inputSequence) {
            viewToGetEvent.dispatchKeyEvent(keyEvent);
        }
    }

    /**
     * Sets buttons 0, 1 and 2 to action 1 on a connected reader. When asked to disconnect, it
     * waits for the reply to the last command so all three go out first. A reader still connecting
     * is disconnected right away, and other states do nothing.
     */
    private void resetTriggerButtons(boolean disconnectAfter) {
        if (readerDevice != null) {
            ConnectionState currentState = readerDevice.getConnectionState();
            if (currentState == ConnectionState.Connected)
            {
                readerDevice.getDataManSystem().sendCommand("SET BUTTON.ACTION 0 1");
                readerDevice.getDataManSystem().sendCommand("SET BUTTON.ACTION 1 1");
                readerDevice.getDataManSystem().sendCommand("SET BUTTON.ACTION 2 1", new DataManSystem.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                        if (disconnectAfter) {
                            readerDevice.disconnect();
                        }
                    }
                });
            }
            else if (disconnectAfter && currentState == ConnectionState.Connecting)
            {
                readerDevice.disconnect();
            }
        }

    }

    private boolean isKeyboardModeEnabled(){
        return MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getAdvancedSettings().getKeyboardWedgeModeEnabled();
    }

    //if we are in keyboard mode, you cannot change focused field
    private boolean allowFocusChanges(){
        return !isKeyboardModeEnabled() && MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getNavigationSettings().getAllowFocusChanges();
    }

    //if we are in keyboard mode, you cannot send confirmations and must always submit
    private boolean shouldConfirmAutoSubmit(){
        return !isKeyboardModeEnabled() && MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getNavigationSettings().getShouldConfirmAutoSubmit();
    }

    /**
     * Triggers coming from page script through cmbSDK behave like the on-screen button: start and
     * stop are ignored unless a reader is connected.
     */
    @Override
    public void onTriggerStartScan() {
        startScanning();
    }

    @Override
    public void onTriggerStopScan() {
        stopScanning();
    }

    @Override
    public void onTriggerUserEvent1() {
        if (readerDevice != null) {
            if (readerDevice.getConnectionState() == ConnectionState.Connected) {
                readerDevice.getDataManSystem().sendCommand("OUTPUT.USER1");
            }
        }
    }

    @Override
    public void onTriggerUserEvent2() {
        if (readerDevice != null) {
            if (readerDevice.getConnectionState() == ConnectionState.Connected) {
                readerDevice.getDataManSystem().sendCommand("OUTPUT.USER2");
            }
        }
    }

    /**
     * The left, right and grip triggers map to buttons 0, 1 and 2; a negative action is ignored,
     * and each call sends one SET BUTTON.ACTION command.
     */
    @Override
    public void onSetLeftTriggerButton(int buttonAction) {
        if (readerDevice != null) {
            if (readerDevice.getConnectionState() == ConnectionState.Connected) {
                if (buttonAction >= 0) {
                    readerDevice.getDataManSystem().sendCommand("SET BUTTON.ACTION 0 " + buttonAction);
                }
            }
        }
    }

    @Override
    public void onSetRightTriggerButton(int buttonAction) {
        if (readerDevice != null) {
            if (readerDevice.getConnectionState() == ConnectionState.Connected) {
                if (buttonAction >= 0) {
                    readerDevice.getDataManSystem().sendCommand("SET BUTTON.ACTION 1 " + buttonAction);
                }
            }
        }
    }

    @Override
    public void onSetGripTriggerButton(int buttonAction) {
        if (readerDevice != null) {
            if (readerDevice.getConnectionState() == ConnectionState.Connected) {
                if (buttonAction >= 0) {
                    readerDevice.getDataManSystem().sendCommand("SET BUTTON.ACTION 2 " + buttonAction);
                }
            }
        }
    }

    /**
     * Applies the display settings for the current URL on each resume. Full screen lets the
     * toolbar scroll away with the page and snap back; otherwise only the enter-always flag is
     * set. A disabled navigation bar also hides the URL editor and clears its focus.
     */
    private void updateUI() {
        if (MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getFullScreen()) {
            AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        } else {
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }

        if (!MXBrowserApplication.androidModule.provideBrowserConfigurationDataStore().getConfiguration(activeURL).getBrowserSettings().getNavigationBarEnabled()) {
            mUrlText.clearFocus();
            mUrlText.setVisibility(View.GONE);
        }
    }
}
