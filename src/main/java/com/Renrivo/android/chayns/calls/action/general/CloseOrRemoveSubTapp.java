/*
 * Removes or closes a sub-tapp depending on two flags. remove wins when both are true and is the
 * only path that uses tappID. close on its own closes the current view, and with both flags false
 * nothing happens.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class CloseOrRemoveSubTapp extends BaseChaynsCall {

    @JSONRequired
    private int tappID;
    @JSONOptionalRequired
    private boolean close;
    @JSONOptionalRequired
    private boolean remove;

    @Override
    public void call(BaseCallsInterface _requestHandler) {


        if (remove) {
            _requestHandler.getCallInterface().removeSubTapp(tappID);
        } else if (close) {
            _requestHandler.getCallInterface().closeCurrentView();
        }

    }
}
