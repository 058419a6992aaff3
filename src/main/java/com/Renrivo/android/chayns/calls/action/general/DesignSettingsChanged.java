/*
 * Subscribes the page to design-setting changes through registerDesignSettingsChanged and injects
 * whatever object the host passes. Registration is skipped when no callback name was supplied.
 * DesignSettingsResponse carries one colorMode integer, but call never builds one itself.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class DesignSettingsChanged extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {

        if (callback != null) {
            _requestHandler.getCallInterface().registerDesignSettingsChanged(new Callback<Object>() {
                @Override
                public void callback(Object designSettingsResponse) {
                    injectJavascript(_requestHandler, callback, designSettingsResponse);
                }
            });
        }

    }

    public static class DesignSettingsResponse {
        int colorMode;

        public DesignSettingsResponse(int colorMode) {
            this.colorMode = colorMode;
        }
    }

}
