/*
 * Turns interception of the back button on or off. When enabled, each press injects the named
 * callback with no data; when disabled, the app's handler is unregistered.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BackButtonCall extends BaseChaynsCall {
    @JSONRequired
    private boolean enabled;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (enabled) {
            // Registration happens again on every enabled request, and the listener uses this
            // call's callback name.
            _requestHandler.getCallInterface().registerBackButtonClick(new Callback<Void>() {
                @Override
                public void callback(Void _nil) {
                    injectJavascript(_requestHandler, callback, null);
                }
            });
        } else {
            _requestHandler.getCallInterface().unregisterBackButtonClick();
        }
    }

}
