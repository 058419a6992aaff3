/*
 * Sets the app icon badge to the requested number, or clears it when the number is zero or
 * negative.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class SetAppIconBadgeCall extends BaseChaynsCall
{
    @JSONRequired
    private int number;

    @Override
    public void call(BaseCallsInterface bci)
    {
        // Zero and negative counts, e.g. -3, take the clearBadge path instead of showing a number.
        if (number > 0)
        {
            bci.getCallInterface().setBadge(number);
        } else
        {
            bci.getCallInterface().clearBadge();
        }
    }
}
