package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class SpotifyAddRemoveFromLibrary extends BaseChaynsCall {

    @JSONRequired
    private ArrayList<String> spotifyIds;
    private boolean remove;

    @Override
    public void call(BaseCallsInterface bci) {
        if (spotifyIds == null) {
            return;
        }
        if (remove) {
            bci.getCallInterface().removeItemsFromLibrary(spotifyIds);
        } else {
            bci.getCallInterface().addItemsToLibrary(spotifyIds);
        }
    }
}
