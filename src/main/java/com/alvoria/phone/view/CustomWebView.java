package com.alvoria.phone.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for pages shown inside the app. On Android 5.x, a WebView inflated with an appcompat
 * context crashes on missing WebView resources, so it gets a fresh configuration context there.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(fixContext(context));
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(fixContext(context), attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(fixContext(context), attrs, defStyleAttr);
    }

    private static Context fixContext(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
