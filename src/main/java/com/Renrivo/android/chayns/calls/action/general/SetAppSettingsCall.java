package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SetAppSettingsCall extends BaseChaynsCall {

    @JSONRequired
    private String key;
    private String value;

    @Override
    public void call(BaseCallsInterface bci) {
        // A null key is dropped without any reply, while a null value is still passed to
        // setSetting.
        if (key != null) {
            bci.getCallInterface().setSetting(key, value);
        }
    }
}
