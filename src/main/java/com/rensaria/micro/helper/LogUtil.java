/*
 * Writes info messages under a fixed tag only when Log.isLoggable allows INFO for that tag.
 */
package com.rensaria.micro.helper;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "tag_micro_game";

    public static void info(String msg) {

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, msg);
        }
    }

}
