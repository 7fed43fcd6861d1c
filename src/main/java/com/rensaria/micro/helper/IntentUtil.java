/*
 * Opens a URL with ACTION_VIEW in whatever app handles it, and swallows any failure, so callers
 * get no signal.
 */
package com.rensaria.micro.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class IntentUtil {

    public static void startIntentByUri(Activity activity, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {

        }
    }
}
