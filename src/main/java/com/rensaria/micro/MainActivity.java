/*
 * Runs a full-screen WebView that loads the game URL from resources and shows a splash image until
 * loading settles. Two sources decide when the splash hides, and they share isControlByNative and
 * finishFlag. While native control is on, each page finish schedules a hide one second later. Once
 * the page calls onWebActionResult with type 1 or 2, it shows or hides the splash itself until the
 * next page start. Downloads are checked, saved in fields across the storage-permission prompt,
 * and handed to DownloadManager. Back returns to the game URL first, and a second press within two
 * seconds exits.
 */
package com.rensaria.micro;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.rensaria.micro.helper.AndroidBug5497Workaround;
import com.rensaria.micro.helper.IntentUtil;
import com.rensaria.micro.helper.LogUtil;
import com.rensaria.micro.helper.WeakHandler;
import com.rensaria.micro.helper.WebViewUtil;
import com.rensaria.micro.jsinterface.JsBridgeInterface;
import com.rensaria.micro.jsinterface.LoginJsInterface;
import com.rensaria.micro.jsinterface.WebGameCallback;
import com.rensaria.micro.service.CookieUtils;
import com.rensaria.micro.service.LoginManager;
import com.rensaria.micro.widget.H5WebChromeClient;
import com.rensaria.micro.widget.H5WebClient;

import java.util.Map;

/**
 * Implements WebGameCallback, and this activity is passed to both JS interface objects created in
 * setUpWebView.
 */
public class MainActivity extends Activity implements WebGameCallback {

    /**
     * Holds the time of the last back press that showed the exit toast. Its start value of 0 makes
     * the first press always show the toast.
     */
    private long mPressedTime = 0;
    private ImageView splashImageView;
    private WebView webView;
    /**
     * Set from R.string.game_url in onCreate, before the WebView is built. It is the first load,
     * the reload target and the back-navigation reference.
     */
    public String gameUrl;
    private static final String TAG = "h5game";

    /**
     * Posts the delayed splash hide, and onDestroy removes all of its pending callbacks.
     */
    private WeakHandler weakHandler = new WeakHandler();
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Matched again in onRequestPermissionsResult to recognise the storage request.
     */
    private static int REQ_PERMISSION_CODE = 1001;
    /**
     * This and the next two fields keep the latest download so it can resume after the permission
     * prompt. A newer download overwrites them, so only the last one is kept.
     */
    private String downloadUrl;
    private String dlContentDisposition;
    private String dlMimetype;
    //完成信号量
    private boolean finishFlag = true;
    /**
     * True means page-finish events hide the splash. Every page start sets it back to true, and
     * web callbacks 1 and 2 set it to false.
     */
    private boolean isControlByNative = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
            // for a moment.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        //增加刘海，全屏风格(9.0兼容)
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // On API 28 and above, content may extend into the display cutout on the short edges. The
        // attributes are written back on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);

        setContentView(R.layout.activity_main);
        // gameUrl must be set before initViews, because setUpWebView passes it to H5WebClient and
        // loads it.
        gameUrl = getResources().getString(R.string.game_url);
        initViews();

        AndroidBug5497Workaround.assistActivity(MainActivity.this);
    }

    private void initViews() {
        splashImageView = findViewById(R.id.iv_splash);
        webView = findViewById(R.id.webView);
        setUpWebView();
    }

    private void setUpWebView() {

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setSaveFormData(false);
        webSetting.setSavePassword(false);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setAppCachePath(getCacheDir().getAbsolutePath());
        // A wide viewport together with overview mode fits the page width to the screen.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media autoplay without a tap on API 17 and above.
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }
        // Pages see the default user agent with a fixed suffix appended.
        webSetting.setUserAgentString(webSetting.getUserAgentString() + " 4399H5BoxContainer");
        //mixContent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // On API 21 and above, third-party cookies are off by default, so they are switched on
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        }
        //注入用户cookie信息
        CookieUtils.setUserCookie(this, LoginManager.getInstance().getUserInfo());

        // The names H5GameContainer and H5GameContainerJs are removed again in onDestroy and must
        // match there.
        webView.addJavascriptInterface(new JsBridgeInterface(this), "H5GameContainer");
        webView.addJavascriptInterface(new LoginJsInterface(this, webView), "H5GameContainerJs");
        webView.setDownloadListener(new MyWebViewDownLoadListener());

        // Overrides onPageStarted so every new navigation returns splash handling to native code
        // until the page reports otherwise.
        webView.setWebViewClient(new H5WebClient(this, gameUrl) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                isControlByNative = true;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after the base class has handled the finish.
                doOnPageFinished();
            }
        });
        webView.setWebChromeClient(new H5WebChromeClient());
        // Loading comes last, so the cookies, JS interfaces and clients are all in place for the
        // first request.
        webView.loadUrl(gameUrl);
    }

    /**
     * If the page holds control, this only reopens the gate and leaves the splash alone. Otherwise
     * finishFlag lets one hide run at a time. For example, finishes at 0 ms and 300 ms give a
     * single hide at 1000 ms, and the gate then reopens.
     */
    private void doOnPageFinished() {
        if (!isControlByNative) {
            finishFlag = true;
            return;
        }
        if (finishFlag) {
            finishFlag = false;//执行过一次了之后，即不再进入
            weakHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSplashStatus(false);
                    finishFlag = true;//重置下
                }
            }, 1000);
        }
    }

    /**
     * Type 1 shows the splash and type 2 hides it, and both take control from native code. Type 3
     * reloads the game. Type 4 opens params "url" externally when it is non-empty. Other values
     * are ignored. params is read only for type 4 and must then be non-null, with a String value
     * under "url".
     */
    @Override
    public void onWebActionResult(int type, Map<String, Object> params) {
        switch (type) {
            case 1://开始加载
                isControlByNative = false;//开始跳转游戏H5页面
                showSplashStatus(true);
                break;
            case 2://结束加载
                isControlByNative = false;//已经加载完毕js，及css
                showSplashStatus(false);
                break;
            case 3: //重新加载
                reloadUrl();
                break;
            case 4:
                String jumpUrl = (String) params.get("url");
                if (!TextUtils.isEmpty(jumpUrl)) {
                    IntentUtil.startIntentByUri(this, jumpUrl);
                }
                break;

        }
    }

    /**
     * Clearing history first means pages from before the reload cannot be reached with back.
     */
    private void reloadUrl() {
        webView.clearHistory();
        webView.loadUrl(gameUrl);
    }

    protected void showSplashStatus(boolean show) {
        if (splashImageView != null) {
            // GONE rather than INVISIBLE, so the hidden splash takes no layout space.
            splashImageView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewUtil.onResume(webView);
        Log.i(TAG, "----onResume----");
    }


    @Override
    protected void onPause() {
        // isFinishing tells WebViewUtil whether to also stop the page before pausing.
        WebViewUtil.onPause(webView, isFinishing());
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        LogUtil.info("onBackPressed");
        LogUtil.info("webview.getUrl == " + webView.getUrl());
        LogUtil.info("webview.getOriginalUrl == " + webView.getOriginalUrl());
        // Away from the game page with history present, back loads gameUrl instead of going back
        // one step. A null original URL counts as not equal.
        if (!gameUrl.equals(webView.getOriginalUrl())) {
            if (webView.canGoBack()) {
                webView.loadUrl(gameUrl);
                return;
            }
        }
        long currentTime = System.currentTimeMillis();
        // Double-press exit. Presses at 5000 ms and 6500 ms are 1500 ms apart, which is at most
        // 2000, so the activity finishes. Presses at 5000 ms and 7500 ms show the toast again.
        if ((currentTime - mPressedTime) > 2000) {
            Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
            mPressedTime = currentTime;
        } else {//否则退出
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending splash hide before the views are torn down.
        weakHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            //释放WebView的资源
            ViewParent parent = webView.getParent();
            // Detaches the WebView by clearing its whole parent, which removes sibling views such
            // as the splash too.
            if (parent != null) {
                ((ViewGroup) parent).removeAllViews();
            }
            webView.removeAllViews();
            webView.stopLoading();
            webView.removeJavascriptInterface("H5GameContainer");
            webView.removeJavascriptInterface("H5GameContainerJs");
            // destroy comes last, because the WebView cannot be used after it.
            webView.destroy();
        }
        super.onDestroy();
    }


    //===================   下载相关 ================================================================

    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // The fields are stored before validation, so a rejected URL still replaces the saved
            // download.
            downloadUrl = url;
            dlContentDisposition = contentDisposition;
            dlMimetype = mimetype;
            if (!URLUtil.isNetworkUrl(downloadUrl) || !downloadUrl.contains("4399") && !downloadUrl.contains(".apk")) {
                Toast.makeText(MainActivity.this, "非法下载", Toast
                        .LENGTH_SHORT).show();
                return;
            }
            // With permission the download is queued at once. Without it, the request resumes in
            // onRequestPermissionsResult from the saved fields.
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadBySystem(url, contentDisposition, mimetype);
                Toast.makeText(MainActivity.this, "开始下载,请到通知栏查看...", Toast.LENGTH_SHORT)
                        .show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, REQ_PERMISSION_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQ_PERMISSION_CODE) {
            // Checks the permission again directly rather than reading grantResults.
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "正在通知栏下载...", Toast.LENGTH_SHORT)
                        .show();
                downloadBySystem(downloadUrl, dlContentDisposition, dlMimetype);

            } else {
                Toast.makeText(this, "未开启存储卡权限，无法进行下载",
                        Toast.LENGTH_SHORT).show();
                // When permission is refused, the URL goes to whatever app handles ACTION_VIEW.
                startIntentBySystem(downloadUrl);
            }
        }

    }

    private void startIntentBySystem(String url) {
        // Any failure, such as no app for the URI, is swallowed silently.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    private boolean hasPermission(String permissionName) {
        return (ActivityCompat.checkSelfPermission(this, permissionName) == PackageManager
                .PERMISSION_GRANTED);
    }

    private void downloadBySystem(String url, String contentDisposition, String mimetype) {
        // 指定下载地址
        DownloadManager.Request request = new DownloadManager.Request(Uri
                .parse(url));
        // 允许媒体扫描，根据下载的文件类型被加入相册，音乐等媒体库
        request.allowScanningByMediaScanner();
        // 设置通知的显示类型，下载进行时和完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Metered networks are disallowed on API 16 and above. Only Wi-Fi is allowed, so the
        // download waits for Wi-Fi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            request.setAllowedOverMetered(false);
        }

        // 该记录在下载管理界面不可见
        request.setVisibleInDownloadsUi(false);

        // 允许漫游时下载
        request.setAllowedOverRoaming(true);
        // 允许下载的网路类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        // 设置下载文件保存的路径和文件名
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // The file name is guessed from the URL, Content-Disposition and MIME type.
        Log.d("webgame_download", String.format("fileName:{%s}", fileName));
        // Saves into the public Downloads directory, which is why the write-storage check comes
        // first.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The returned id is only logged, so nothing here tracks completion.
        long downloadId = manager.enqueue(request);
        Log.d("webgame_download", String.format("downloadId:{%s}", downloadId));
    }


}
