/*
 * Sets or queries whether the app advertises its BLE identifier, and reports the resulting state
 * to the page's callback as an enabled flag.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class AirdentifyAdvertisedCall extends BaseChaynsCall {
    @JSONRequired
    private String callback;

    @JSONOptionalRequired
    private Boolean enable;

    @Override
    public void call(BaseCallsInterface bci) {
        if(callback != null) {
            // The Boolean is passed as it is, so a null enable reaches the interface. The flag
            // returned here, not the requested value, is what gets reported, and without a
            // callback no call is made at all.
            boolean enabled = bci.getCallInterface().bleIdentifierAdvertised(enable);

            injectJavascript(bci, callback, new AirdentifyAdvertisedCallResponse(enabled));
        }
    }

    private class AirdentifyAdvertisedCallResponse {
        private boolean enabled;

        public AirdentifyAdvertisedCallResponse(boolean _enabled) {
            enabled = _enabled;
        }
    }
}
