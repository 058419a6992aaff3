/*
 * Marks the page as a chayns tapp on the host and at once returns the host's push information to a
 * JavaScript callback. Both steps are skipped when callback is null, and setIsChaynsTapp always
 * runs before getPushInformation.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class PushDataCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface bci) {
        if (callback != null) {
            bci.getCallInterface().setIsChaynsTapp();
            injectJavascript(bci, callback, bci.getCallInterface().getPushInformation());
        }
    }

    @JSONRequired
    private String callback;

    public PushDataCall() {}
}
