/*
 * Lets the page set and read the signed-in user over the JavaScript bridge. login parses the user
 * JSON, stores it in LoginManager and writes the user cookies. It then reloads the WebView so the
 * page loads again with those cookies. getUserInfo serialises the stored user back to JSON.
 */
package com.rensaria.micro.jsinterface;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.rensaria.micro.service.CookieUtils;
import com.rensaria.micro.service.LoginManager;
import com.rensaria.micro.service.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5GameContainerJs: the page hands over the signed-in user and reads it back.
 */
public class LoginJsInterface {

    private final Activity activity;
    private final WebView webView;

    public LoginJsInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void login(String user) {
        UserInfo userInfo;
        try {
            JSONObject json = new JSONObject(user);
            // optString returns "" for missing keys, so "{}" still stores a user whose fields are
            // all empty.
            userInfo = new UserInfo(json.optString("uid"), json.optString("nick"), json.optString("token"));
        } catch (JSONException e) {
            //格式错误时不保存
            return;
        }
        LoginManager.getInstance().setUserInfo(userInfo);
        CookieUtils.setUserCookie(activity, userInfo);
        // Bridge methods run off the UI thread and WebView calls must run on it; the reload is
        // queued only after the cookies have been written.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }

    @JavascriptInterface
    public String getUserInfo() {
        UserInfo userInfo = LoginManager.getInstance().getUserInfo();
        // An empty string, not null, tells the page that nobody is logged in; it is also returned
        // if serialisation fails.
        if (userInfo == null) {
            return "";
        }
        try {
            return new JSONObject().put("uid", userInfo.getUid()).put("nick", userInfo.getNick())
                    .put("token", userInfo.getToken()).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
