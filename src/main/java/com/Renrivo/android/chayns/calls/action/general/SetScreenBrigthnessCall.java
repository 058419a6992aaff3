/*
 * Sets the screen brightness to the requested value, or does nothing when brightness is missing.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class SetScreenBrigthnessCall extends BaseChaynsCall {

    private Integer brightness;

    @Override
    public void call(final BaseCallsInterface bci) {

        // A missing value leaves the brightness unchanged instead of passing null on to the
        // interface.
        if(this.brightness == null){
            return;
        }

        bci.getCallInterface().setScreenBrightness(this.brightness);
    }
}
