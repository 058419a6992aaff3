package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class TextToSpeechCall extends BaseChaynsCall {

    @JSONRequired
    private String text;
    private String language;

    @Override
    public void call(BaseCallsInterface bci) {
        if (text != null) {
            bci.getCallInterface().startTextToSpeech(language, text);
        }
    }
}
