package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class ZimoScooterRequestPermissionCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // The request takes no input. Only the page's callback name decides where the result goes.
        bci.getCallInterface().requestZimoPermission(new Callback<RequestPermissionsResult>() {
            @Override
            public void callback(RequestPermissionsResult result) {
                injectJavascript(bci, ZimoScooterRequestPermissionCall.this.callback, result);
            }
        });
    }

    /**
     * The page receives an object with the single granted flag.
     */
    public static class RequestPermissionsResult {
        private boolean granted;

        public RequestPermissionsResult(boolean granted) {
            this.granted = granted;
        }
    }
}
