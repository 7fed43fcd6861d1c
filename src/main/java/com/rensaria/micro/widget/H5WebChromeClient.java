/*
 * Sends page console messages to LogUtil with their source and line number; returning true marks
 * them as handled, so the default console handling is skipped.
 */
package com.rensaria.micro.widget;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.rensaria.micro.helper.LogUtil;

public class H5WebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        LogUtil.info("console: " + consoleMessage.message() + " (" + consoleMessage.sourceId()
                + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
