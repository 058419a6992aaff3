package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import com.Renrivo.android.chayns.calls.data.SpotifyConfig;

public class SpotifySetConfigCall extends BaseChaynsCall {

    @JSONRequired
    private SpotifyConfig config;

    @Override
    public void call(BaseCallsInterface bci) {
        if (config != null) {
            bci.getCallInterface().setSpotifyFadeDuration(config.getFadeDuration());
        }
    }
}
