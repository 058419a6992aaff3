package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class TobitFacebookLoginCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private String params;
    private ArrayList<String> permissions;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().facebookLogin(params, permissions, new Callback<Object>() {
            @Override
            public void callback(Object response) {
                injectJavascript(bci, TobitFacebookLoginCall.this.callback, response);
            }
        });
    }
}
