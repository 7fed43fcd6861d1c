/*
 * Writes the user's uid, nick and token as three separate cookies on the game URL taken from
 * resources. It then persists the cookie store, using flush on Lollipop and later and
 * CookieSyncManager before that. Each value is URL-encoded, so ';' or non-ASCII text cannot split
 * the cookie string.
 */
package com.rensaria.micro.service;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.rensaria.micro.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CookieUtils {

    /**
     * Sets the user's uid, nick and token cookies for the game URL.
     */
    public static void setUserCookie(Context context, UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        String url = context.getString(R.string.game_url);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, "uid=" + encode(userInfo.getUid()));
        cookieManager.setCookie(url, "nick=" + encode(userInfo.getNick()));
        cookieManager.setCookie(url, "token=" + encode(userInfo.getToken()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    private static String encode(String value) {
        try {
            // Example: "小明;x" becomes "%E5%B0%8F%E6%98%8E%3Bx", and a space becomes '+'. UTF-8 is
            // a charset every Java platform must support, so the catch below is not reached.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
