/*
 * Sets the display brightness by passing the requested value straight to setDisplayBrightness.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class DisplayBrightnessCall extends BaseChaynsCall {

    /**
     * A boxed Integer, so it is null if omitted and is handed over without any range check.
     */
    @JSONRequired
    private Integer value;

    @Override
    public void call(BaseCallsInterface _requestHandler) {

        _requestHandler.getCallInterface().setDisplayBrightness(value);
    }
}
