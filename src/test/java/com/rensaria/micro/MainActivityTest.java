/*
 * Robolectric tests that launch MainActivity from the launcher intent and drive it through its
 * WebView shadow. They cover page load and splash timing, both JavaScript bridges, link and
 * download handling, back navigation, lifecycle teardown and keyboard resizing. Each test starts
 * with no logged-in user and an empty cookie store, because LoginManager is a process-wide
 * singleton. Posted main-thread work, including bridge callbacks, runs only when idle() advances
 * the main looper.
 */
package com.rensaria.micro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensaria.micro.jsinterface.JsBridgeInterface;
import com.rensaria.micro.jsinterface.LoginJsInterface;
import com.rensaria.micro.service.LoginManager;
import com.rensaria.micro.widget.H5WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must equal the game_url resource, since loaded URLs and cookie lookups are compared against
     * it.
     */
    private static final String GAME_URL = "http://localhost:8080/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private View splash;

    @Before
    public void launch() {
        // Shared state is reset before start(), so every launch sees a fresh user.
        LoginManager.getInstance().setUserInfo(null);
        CookieManager.getInstance().removeAllCookies(null);
        start();
    }

    /** Starts MainActivity from the launcher intent, as the launcher does. */
    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start, postCreate, resume and visible, so the WebView is already
        // resumed and loading when tests begin.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        splash = activity.findViewById(R.id.iv_splash);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private void idle(long millis) {
        // idleFor advances the clock and runs every task due within that span; idle(0) runs only
        // tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void pageAction(int type, String params) {
        ((JsBridgeInterface) web().getJavascriptInterface("H5GameContainer")).onWebAction(type, params);
        // Bridge calls post to the main thread, so the looper must run before any assertion.
        idle(0);
    }

    private String startedUri() {
        // getNextStartedActivity consumes the intent it returns, so a second call sees the next
        // one, or null when nothing else started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void launchLoadsGameUnderSplash() {
        assertEquals(GAME_URL, web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" 4399H5BoxContainer"));
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertTrue(web().getWebChromeClient() instanceof H5WebChromeClient);
        assertNotNull(web().getJavascriptInterface("H5GameContainer"));
        assertNotNull(web().getJavascriptInterface("H5GameContainerJs"));
        // No cookies exist before any login.
        assertNull(CookieManager.getInstance().getCookie(GAME_URL));
    }

    @Test
    public void splashHidesOneSecondAfterPageFinished() {
        // Page-finished schedules the splash hide 1000 ms later: at 999 ms it is still visible,
        // and one more millisecond hides it.
        web().getWebViewClient().onPageFinished(webView, GAME_URL);
        idle(999);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(1);
        assertEquals(View.GONE, splash.getVisibility());

        splash.setVisibility(View.VISIBLE);
        web().getWebViewClient().onPageFinished(webView, GAME_URL);
        // Destroying the activity before the delay ends must cancel the pending hide, so the
        // splash is still visible after 1000 ms.
        controller.pause().stop().destroy();
        idle(1000);
        assertEquals(View.VISIBLE, splash.getVisibility());
    }

    @Test
    public void pageBridgeActions() {
        // Action 2 hides the splash at once; action 1 shows it again, and after that a
        // page-finished no longer hides it even after 2000 ms.
        pageAction(2, null);
        assertEquals(View.GONE, splash.getVisibility());
        pageAction(1, "{}");
        assertEquals(View.VISIBLE, splash.getVisibility());
        web().getWebViewClient().onPageFinished(webView, GAME_URL);
        idle(2000);
        assertEquals(View.VISIBLE, splash.getVisibility());

        webView.loadUrl("http://localhost:8080/other");
        // Action 3 ignores its malformed parameters, clears history and reloads the game URL.
        pageAction(3, "not json");
        assertTrue(web().wasClearHistoryCalled());
        assertEquals(GAME_URL, web().getLastLoadedUrl());

        // Action 4 opens its url parameter in an external view activity; without a url nothing
        // starts.
        pageAction(4, "{\"url\":\"http://localhost:8080/page\"}");
        assertEquals("http://localhost:8080/page", startedUri());
        pageAction(4, "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginSetsCookiesAndIsReadBack() throws Exception {
        LoginJsInterface login = (LoginJsInterface) web().getJavascriptInterface("H5GameContainerJs");
        assertEquals("", login.getUserInfo());
        // Truncated JSON is dropped, so no user is stored.
        login.login("{\"uid\":\"42\",");
        assertEquals("", login.getUserInfo());

        login.login("{\"uid\":\"42\",\"nick\":\"小明;x\",\"token\":\"t1\"}");
        // Runs the reload that login posted to the UI thread.
        idle(0);
        assertEquals(1, web().getReloadInvocations());
        // The exact string match relies on the read-back JSON keeping the uid, nick, token order.
        assertEquals("{\"uid\":\"42\",\"nick\":\"小明;x\",\"token\":\"t1\"}", login.getUserInfo());
        assertUserCookies();

        // Cookies are cleared and then reappear after relaunch, so launching re-applies the stored
        // user's cookies.
        CookieManager.getInstance().removeAllCookies(null);
        controller.pause().stop().destroy();
        start();
        assertUserCookies();
    }

    private void assertUserCookies() throws Exception {
        String cookie = CookieManager.getInstance().getCookie(GAME_URL);
        // Nick is compared in URL-encoded form, matching how CookieUtils encodes ';' and non-ASCII
        // characters.
        String nick = "nick=" + java.net.URLEncoder.encode("小明;x", "UTF-8");
        assertTrue(cookie.contains("uid=42") && cookie.contains(nick) && cookie.contains("token=t1"));
    }

    @Test
    public void linksKeepHttpAndHandOtherSchemes() {
        WebViewClient client = web().getWebViewClient();
        // http(s) stays in the WebView with no intent, while tel: is handed out as ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals("tel:10086", startedUri());
    }

    @Test
    public void backReturnsToGameThenAsksTwice() {
        web().pushEntryToHistory(GAME_URL);
        web().pushEntryToHistory("http://localhost:8080/other");
        webView.loadUrl("http://localhost:8080/other");
        // The first back press steps back in WebView history to the game URL. At the game URL, the
        // next press only shows the toast, and a second press finishes the activity.
        activity.onBackPressed();
        assertEquals(GAME_URL, web().getLastLoadedUrl());

        activity.onBackPressed();
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloads() {
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        String apk = "http://localhost:8080/game.apk";
        // The .zip URL is refused with a toast and nothing is queued.
        web().getDownloadListener().onDownloadStart("http://localhost/x.zip", "", "", "", 0);
        assertEquals("非法下载", ShadowToast.getTextOfLatestToast());

        web().getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 0);
        // Without storage permission the activity asks for it with request code 1001 instead of
        // queueing the download.
        assertEquals(0, shadowOf(manager).getRequestCount());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Denial shows a toast and falls back to opening the URL in an external view activity.
        activity.onRequestPermissionsResult(1001, asked, new int[]{-1});
        assertEquals("未开启存储卡权限，无法进行下载", ShadowToast.getTextOfLatestToast());
        assertEquals(apk, startedUri());

        shadowOf(activity.getApplication()).grantPermissions(asked);
        // Granting queues the pending download, and the next onDownloadStart queues directly,
        // giving two requests; the second, at index 1, saves under the URL's file name.
        activity.onRequestPermissionsResult(1001, asked, new int[]{0});
        web().getDownloadListener().onDownloadStart(apk, "", "", "", 0);
        assertEquals(2, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(1);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/game.apk"));
    }

    @Test
    public void lifecyclePassesToWebView() {
        // setup() has already resumed the WebView.
        assertTrue(web().wasOnResumeCalled());
        controller.pause();
        assertTrue(web().wasOnPauseCalled());
        activity.finish();
        controller.pause().stop().destroy();
        // Teardown is expected to blank the loaded URL, detach the WebView from its parent and
        // remove both bridges.
        assertEquals("", web().getLastLoadedUrl());
        assertNull(webView.getParent());
        assertNull(web().getJavascriptInterface("H5GameContainer"));
        assertNull(web().getJavascriptInterface("H5GameContainerJs"));
    }

    @Test
    public void keyboardResizesContent() {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int full = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Halving the display height gives full − full/2 > full/4, so the keyboard counts as shown
        // and the content takes the visible height.
        display.setHeight(full / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, content.getLayoutParams().height);
        // Restoring the full height makes the difference 0, so the height returns to the original
        // MATCH_PARENT.
        display.setHeight(full);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
    }
}
