/*
 * Toggles whether the screen stays on by passing enabled to setKeepScreenOn.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class DisplayOnCall extends BaseChaynsCall {

    /**
     * Primitive, so an omitted value reads as false and turns keep-screen-on off.
     */
    @JSONRequired
    private boolean enabled;

    @Override
    public void call(BaseCallsInterface _requestHandler) {

        _requestHandler.getCallInterface().setKeepScreenOn(enabled);
    }
}
