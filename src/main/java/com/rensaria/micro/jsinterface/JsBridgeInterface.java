/*
 * Receives page actions over the JavaScript bridge. onWebAction parses the JSON parameter string
 * into a flat map on the calling thread. It then posts the type and map to the WebGameCallback on
 * the main thread, so only the finished map crosses threads.
 */
package com.rensaria.micro.jsinterface;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * H5GameContainer: the page sends an action type with a JSON object of parameters.
 */
public class JsBridgeInterface {

    private final WebGameCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridgeInterface(WebGameCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void onWebAction(final int type, String params) {
        // Parsed before posting; the final map is captured by the runnable and not touched again
        // here.
        final Map<String, Object> map = toMap(params);
        //页面从WebView自己的线程调用，回到主线程
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onWebActionResult(type, map);
            }
        });
    }

    /**
     * Null or malformed input yields an empty map, never null. Only top-level keys are copied, so
     * nested values stay JSONObject or JSONArray and a JSON null becomes JSONObject.NULL. Example:
     * {"url":"x"} gives {url="x"}.
     */
    private static Map<String, Object> toMap(String params) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (params == null) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(params);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
        } catch (JSONException e) {
            //格式错误时给空map
        }
        return map;
    }
}
