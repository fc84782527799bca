package com.solvilio.mxbrowser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The page's "cmbSDK" object. JavaScript calls arrive on a background thread, so each one is
 * handed to the callback on the main thread.
 */
public class WebAppInterface {

    public interface WebListenerCallback {
        void onTriggerStartScan();

        void onTriggerStopScan();

        void onTriggerUserEvent1();

        void onTriggerUserEvent2();

        void onSetLeftTriggerButton(int buttonAction);

        void onSetRightTriggerButton(int buttonAction);

        void onSetGripTriggerButton(int buttonAction);
    }

    private final WebListenerCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebAppInterface(WebListenerCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void startScanning() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTriggerStartScan();
            }
        });
    }

    @JavascriptInterface
    public void stopScanning() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTriggerStopScan();
            }
        });
    }

    @JavascriptInterface
    public void sendUserEvent(final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event == 1) {
                    callback.onTriggerUserEvent1();
                } else if (event == 2) {
                    callback.onTriggerUserEvent2();
                }
            }
        });
    }

    @JavascriptInterface
    public void setLeftButtonAction(final int buttonAction) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSetLeftTriggerButton(buttonAction);
            }
        });
    }

    @JavascriptInterface
    public void setRightButtonAction(final int buttonAction) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSetRightTriggerButton(buttonAction);
            }
        });
    }

    @JavascriptInterface
    public void setGripButtonAction(final int buttonAction) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSetGripTriggerButton(buttonAction);
            }
        });
    }
}
