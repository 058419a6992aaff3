/*
 * Lists four WebView-like operations so callers can load URLs, bind objects, post work and run
 * script.
 */
package com.Renrivo.android.chayns.calls.data;

import android.webkit.ValueCallback;

public interface ICallsWebview {

    void loadUrl(String url);

    void addJavascriptInterface(Object object, String name);

    boolean post(Runnable action);

    void evaluateJavascript(String script, ValueCallback<String> callback);
}
