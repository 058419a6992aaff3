package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class GetTappsCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // The list arrives only when getTappList invokes the callback, which may happen after call
        // has returned.
        bci.getCallInterface().getTappList(new Callback<ArrayList<Tapp>>() {
            @Override
            public void callback(ArrayList<Tapp> tapps) {
                injectJavascript(bci, GetTappsCall.this.callback, tapps);
            }
        });
    }

    /**
     * Has no getters, so its fields reach the page only through injectJavascript.
     */
    public static class Tapp {
        private int id;
        private String showName;
        private String internalName;
        private String url;

        public Tapp(int id, String showName, String internalName, String url) {
            this.id = id;
            this.showName = showName;
            this.internalName = internalName;
            this.url = url;
        }
    }
}
