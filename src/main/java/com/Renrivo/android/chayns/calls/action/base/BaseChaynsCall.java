/*
 * Base for call objects that BaseCallsInterface.executeCall runs. Subclasses implement call and
 * send results back to the page, either by loading a URL or by invoking a named callback on the
 * WebView's thread.
 */
package com.Renrivo.android.chayns.calls.action.base;

import android.os.Looper;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;

public abstract class BaseChaynsCall {

    /**
     * Sent back unchanged in every callback payload next to the return value.
     */
    private Object addJSONParam;

    protected void injectJavascript(final BaseCallsInterface _requestHandler, final String _value) {
        _requestHandler.getWebView().post(new Runnable() {
            @Override
            public void run() {
                _requestHandler.getWebView().loadUrl(_value);
            }
        });
    }

    protected void injectJavascript(final BaseCallsInterface _requestHandler, final String _callback, final Object retVal) {
        // Only plain dotted names with numeric indexes pass, such as "app.handlers[2]", so the
        // name inserted into the script can only point to a function. Anything else, and null,
        // sends nothing.
        if(_callback != null && _callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*|\\[\\d+\\])*")) {
            final ChaynsCallReturn jsonObject = new ChaynsCallReturn(addJSONParam, retVal);
            _requestHandler.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript needs the main thread, so a post that runs on any other
                    // looper is skipped.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // only main thread allowed
                        _requestHandler.getWebView().evaluateJavascript("if (" + _callback + " != undefined) { " + _callback + "(" + _requestHandler.getJSONString(jsonObject) + "); }", null);
                    }
                }
            });
        }
    }

    public abstract void call(BaseCallsInterface requestHandler);

    /**
     * Gson turns this into an object with the fields addJSONParam and retVal; a null field is left
     * out by Gson's default settings.
     */
    public static class ChaynsCallReturn {
        private Object addJSONParam;
        private Object retVal;

        public ChaynsCallReturn(Object addJSONParam, Object retVal) {
            this.addJSONParam = addJSONParam;
            this.retVal  = retVal;
        }
    }
}
