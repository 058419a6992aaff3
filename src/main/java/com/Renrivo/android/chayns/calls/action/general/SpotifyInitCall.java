package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SpotifyInitCall extends BaseChaynsCall {

    @JSONRequired
    private String clientId;
    @JSONRequired
    private String redirectUri;
    private boolean showAuthView;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().initSpotify(clientId, redirectUri, showAuthView);
    }
}
