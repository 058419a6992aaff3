/*
 * Forwards the snackbar flag to enableOfflineSnackbar. The flag defaults to true, so the call
 * enables the snackbar unless the JSON says otherwise.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class DisableOfflineViewCall extends BaseChaynsCall {

    private boolean snackbar = true;

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        _requestHandler.getCallInterface().enableOfflineSnackbar(snackbar);
    }
}
