package com.rensaria.micro.widget;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensaria.micro.helper.IntentUtil;

/**
 * Keeps http(s) links in the WebView; other schemes (tel:, market:, app links) go to the system.
 */
public class H5WebClient extends WebViewClient {

    private final Activity activity;

    public H5WebClient(Activity activity, String gameUrl) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        IntentUtil.startIntentByUri(activity, url);
        return true;
    }
}
