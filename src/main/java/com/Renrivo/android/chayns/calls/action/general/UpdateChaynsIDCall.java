package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class UpdateChaynsIDCall extends BaseChaynsCall {

    private Integer areaId;
    private int serverId;

    @Override
    public void call(BaseCallsInterface bci) {
        // When areaId is null, serverId is sent instead, as 0 if it was never set.
        if (areaId != null) {
            bci.getCallInterface().updateChaynsIdArea(areaId);
        } else {
            bci.getCallInterface().updateServerData(serverId);
        }
    }
}
