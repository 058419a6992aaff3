package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class ShowWaitcursorCall extends BaseChaynsCall {

    @JSONRequired
    private boolean enabled;
    private Long color;
    private String id;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().showWaitCursor(enabled, color, id);
    }
}
