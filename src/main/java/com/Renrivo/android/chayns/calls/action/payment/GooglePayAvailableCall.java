/*
 * Asks the call interface whether Google Pay can be used and hands the answer back under the named
 * callback. The check runs only when a callback name is set, and the answer is wrapped in a
 * response holding one flag.
 */
package com.Renrivo.android.chayns.calls.action.payment;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class GooglePayAvailableCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    /**
     * Defaults to 1 and is passed as is to isGooglePayAvailable; nothing shown here changes it.
     */
    private int environment = 1;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        if (callback != null) {
            _requestHandler.getCallInterface().isGooglePayAvailable(environment, new Callback<GooglePayAvailableResponse>() {
                @Override
                public void callback(GooglePayAvailableResponse _obj) {
                    injectJavascript(_requestHandler, callback, _obj);
                }
            });
        }
    }

    public static class GooglePayAvailableResponse {
        private boolean available;

        public GooglePayAvailableResponse(boolean _isAvailable) {
            available = _isAvailable;
        }
    }

}
