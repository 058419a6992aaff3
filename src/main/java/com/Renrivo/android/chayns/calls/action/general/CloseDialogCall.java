/*
 * Closes the current dialog by forwarding one parameterless closeDialog request to the host's call
 * interface; no JSON fields are read.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class CloseDialogCall extends BaseChaynsCall {

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        _requestHandler.getCallInterface().closeDialog();
    }
}
