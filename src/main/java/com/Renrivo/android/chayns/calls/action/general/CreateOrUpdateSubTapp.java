/*
 * Creates or updates a sub-tapp from the supplied Tapp, first giving it an internal name built
 * from its id.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Tapp;

public class CreateOrUpdateSubTapp extends BaseChaynsCall {

    @JSONRequired
    private Tapp tapp;

    @Override
    public void call(BaseCallsInterface _requestHandler) {

        // Nothing is sent when the JSON carried no tapp.
        if (tapp != null) {
            // For example, a tapp id of 42 yields the internal name SubTapp42; this is set before
            // the host receives the object.
            tapp.setInternalName("SubTapp" + tapp.getTappId());

            _requestHandler.getCallInterface().createOrUpdateSubTapp(tapp);
        }

    }
}
