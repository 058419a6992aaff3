/*
 * Registers a listener through registerDavidServerChange and injects each change payload,
 * unmodified, into the page's callback. A single call sets up the registration, and later
 * notifications reuse the request handler and callback name captured here.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class DavidServerListenerCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {

        _requestHandler.getCallInterface().registerDavidServerChange(new Callback<Object>() {
            @Override
            public void callback(Object data) {
                injectJavascript(_requestHandler, callback, data);
            }
        });

    }

}
