package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class VibrateCall extends BaseChaynsCall {

    @JSONRequired
    private long[] pattern;

    public VibrateCall() {}

    public VibrateCall(long[] pattern) {
        // The caller's array is kept, not copied, so later changes to it reach vibrate.
        this.pattern = pattern;
    }

    @Override
    public void call(BaseCallsInterface bci) {
        // A missing pattern is ignored, and nothing is called.
        if (pattern != null) {
            bci.getCallInterface().vibrate(pattern);
        }
    }
}
