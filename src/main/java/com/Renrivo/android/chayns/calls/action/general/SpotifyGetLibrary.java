package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class SpotifyGetLibrary extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().getLibrary(new Callback<ArrayList<String>>() {
            @Override
            public void callback(ArrayList<String> spotifyIds) {
                injectJavascript(bci, SpotifyGetLibrary.this.callback, spotifyIds);
            }
        });
    }
}
