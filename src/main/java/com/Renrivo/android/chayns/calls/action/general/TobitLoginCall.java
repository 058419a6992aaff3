package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class TobitLoginCall extends BaseChaynsCall {

    @com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired
    private String json;
    @com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired
    private String tid;
    private String tkey;
    private String params;

    @Override
    public void call(BaseCallsInterface bci) {
        if (json != null) {
            bci.getCallInterface().openTobitSession(json);
        } else if (tid != null) {
            bci.getCallInterface().openTobitSession(tid, tkey, params);
        }
    }

    public enum STATES {
        SUCCESS,
        ALREADY_LOGGED_IN,
        FAILED
    }
}
