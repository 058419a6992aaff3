package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class GetSlitteDataCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(BaseCallsInterface bci) {
        // Sends the same getGlobalInformation data as GlobalDataCall under this call's callback
        // name.
        injectJavascript(bci, callback, bci.getCallInterface().getGlobalInformation());
    }
}
