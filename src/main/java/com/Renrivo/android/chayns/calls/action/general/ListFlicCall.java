package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class ListFlicCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // The identifiers arrive asynchronously and reach the page wrapped in an identifiers list.
        bci.getCallInterface().listFlicButton(new Callback<ListFlicResult>() {
            @Override
            public void callback(ListFlicResult result) {
                injectJavascript(bci, ListFlicCall.this.callback, result);
            }
        });
    }

    public static class ListFlicResult {
        private ArrayList<String> identifiers;

        public ListFlicResult(ArrayList<String> identifiers) {
            this.identifiers = identifiers;
        }
    }
}
