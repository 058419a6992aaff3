/*
 * Closes a dialog web view, handing dialogResult back through closeDialogWebview together with the
 * keepOpened flag.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class CloseDialogWebviewCall extends BaseChaynsCall {
    @JSONRequired
    private Object dialogResult;


    /**
     * Defaults to false when the JSON omits it.
     */
    private boolean keepOpened;

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        // A null dialogResult makes the whole call a no-op, so nothing is closed.
        if (dialogResult != null)
            _requestHandler.getCallInterface().closeDialogWebview(dialogResult, keepOpened);
    }
}
