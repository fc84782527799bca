package com.solvilio.mxbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that tells its listener of a touch going down and of a click, and keeps WebView's own
 * touch handling.
 */
public class MXWebView extends WebView {

    public interface onWebViewClickListener {
        void onWebViewTouchDown();

        void onWebViewClick();
    }

    private onWebViewClickListener onWebViewClickListener;

    public MXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWebViewClickListener(onWebViewClickListener listener) {
        onWebViewClickListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onWebViewClickListener != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onWebViewClickListener.onWebViewTouchDown();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onWebViewClickListener.onWebViewClick();
            }
        }
        return super.onTouchEvent(event);
    }
}
