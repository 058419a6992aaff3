package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class TakeUploadImageCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private UploadImageCall.Options options;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().takePictureWithResponse(options != null ? options : new UploadImageCall.Options(), new Callback<Object>() {
            @Override
            public void callback(Object response) {
                injectJavascript(bci, TakeUploadImageCall.this.callback, response);
            }
        });
    }
}
