/*
 * Asks the call interface to clear the SumUp terminal settings; it passes no arguments and sends
 * no callback.
 */
package com.Renrivo.android.chayns.calls.action.payment;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class ClearSumupTerminalSettingsCall extends BaseChaynsCall {

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().clearTerminalSettings();
    }

}
