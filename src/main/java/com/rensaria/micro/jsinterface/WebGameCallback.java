/*
 * Receives each page action type with its parsed parameter map, delivered on the main thread by
 * JsBridgeInterface.
 */
package com.rensaria.micro.jsinterface;

import java.util.Map;

public interface WebGameCallback {

    void onWebActionResult(int type, Map<String, Object> params);
}
