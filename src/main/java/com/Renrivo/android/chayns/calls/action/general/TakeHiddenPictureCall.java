package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class TakeHiddenPictureCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private int camera;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().takeHiddenPicture(camera >= 0 && camera < FACING_TYPE.values().length ? FACING_TYPE.values()[camera] : FACING_TYPE.FRONT, new Callback<String>() {
            @Override
            public void callback(String image) {
                injectJavascript(bci, TakeHiddenPictureCall.this.callback, image);
            }
        });
    }

    public enum FACING_TYPE {
        FRONT,
        BACK
    }
}
