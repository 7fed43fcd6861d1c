/*
 * Forwards an activity's pause and resume to a WebView. From Honeycomb on it calls the public
 * methods directly. Below that it goes through ReflectUtil.MethodBuilder by method name and
 * ignores any exception. Only for a finishing activity does onPause first stop loading and call
 * loadUrl with an empty string.
 */
package com.rensaria.micro.helper;

import android.os.Build;
import android.webkit.WebView;

public class WebViewUtil {
    public static void onResume(final WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
            return;
        }
        try {
            new ReflectUtil.MethodBuilder(webView, "onResume").setAccessible().execute();
        } catch (Exception e) {
        }
    }

    public static void onPause(final WebView webView, boolean finishing) {

        if (finishing) {
            webView.stopLoading();
            webView.loadUrl("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
            return;
        }
        try {
            new ReflectUtil.MethodBuilder(webView, "onPause").setAccessible().execute();
        } catch (Exception e) {
        }
    }
}
