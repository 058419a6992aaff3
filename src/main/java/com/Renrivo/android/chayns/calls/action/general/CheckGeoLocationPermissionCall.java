/*
 * Asks the host's call interface for the geolocation state and reports it back to the page. call
 * passes showAppInfo and requestPermission to geoLocationRequest. When that Callback fires, the
 * Boolean result is wrapped in a response object and injected as JavaScript under the page's
 * callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class CheckGeoLocationPermissionCall extends BaseChaynsCall {

    @JSONRequired
    private boolean showAppInfo;
    @JSONRequired
    private String callback;
    /**
     * Defaults to true, so permission is requested unless the incoming JSON sets it to false.
     */
    private boolean requestPermission = true;

    private class CheckGeoLocationCallResponse {
        private boolean enabled;

        public CheckGeoLocationCallResponse(boolean enabled) {
            this.enabled = enabled;
        }
    }

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        final BaseCallsInterface baseCallsInterface = _requestHandler;
        _requestHandler.getCallInterface().geoLocationRequest(showAppInfo, requestPermission, new Callback<Boolean>() {
            @Override
            public void callback(Boolean enabled) {
                // The wrapper makes the injected payload carry the flag under the field name
                // enabled.
                injectJavascript(baseCallsInterface, callback, new CheckGeoLocationCallResponse(enabled));
            }
        });
    }

}
