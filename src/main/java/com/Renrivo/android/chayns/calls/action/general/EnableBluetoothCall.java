/*
 * Makes sure Bluetooth is on and tells the page the result. If it is off, enabledBluetooth is
 * asked to turn it on and its reported outcome is injected. If it is already on, the current state
 * is injected at once.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class EnableBluetoothCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    private class EnableBluetoothCallResponse {
        private boolean enabled;

        public EnableBluetoothCallResponse(boolean enabled) {
            this.enabled = enabled;
        }
    }

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (!_requestHandler.getCallInterface().isBluetoothEnabled()) {
            _requestHandler.getCallInterface().enabledBluetooth(new Callback<Boolean>() {
                @Override
                public void callback(Boolean enabled) {
                    // This branch injects without checking the callback name, unlike the
                    // already-enabled branch.
                    injectJavascript(_requestHandler, callback, new EnableBluetoothCallResponse(enabled));
                }
            });
        } else {
            // Only this branch skips injection when no callback name was supplied.
            if (callback != null) {
                // isBluetoothEnabled is read a second time here, so the reported value is the
                // state at this moment.
                injectJavascript(_requestHandler, callback, new EnableBluetoothCallResponse(_requestHandler.getCallInterface().isBluetoothEnabled()));
            }
        }
    }
}
