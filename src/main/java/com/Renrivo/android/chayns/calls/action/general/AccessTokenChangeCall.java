/*
 * Bridges a page request to watch for access token changes. When enabled with a callback name, it
 * registers a listener that injects each change value back into the page through that callback.
 * When disabled, it removes the listener.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class AccessTokenChangeCall extends BaseChaynsCall {

    private boolean enabled;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (enabled) {
            // An enabled request without a callback does nothing; it neither registers nor
            // unregisters.
            if (callback != null) {
                _requestHandler.getCallInterface().registerAccessTokenChange(new Callback<Object>() {
                    @Override
                    public void callback(Object _o) {
                        injectJavascript(_requestHandler, callback, _o);
                    }
                });
            }
        } else {
            _requestHandler.getCallInterface().unregisterAccessTokenChange();
        }
    }

}
