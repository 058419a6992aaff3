package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class TobitWebtokenLoginCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private String params;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().login(params, new Callback<Object>() {
            @Override
            public void callback(Object response) {
                injectJavascript(bci, TobitWebtokenLoginCall.this.callback, response);
            }
        });
    }
}
