package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SpotifyConfigureOfflineListsCall extends BaseChaynsCall {

    private String itemsToOffline;
    private String itemsToOnline;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().configureOfflineLists(itemsToOffline, itemsToOnline);
    }
}
