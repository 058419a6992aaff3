package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

public class SpeechToTextCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    private String language;
    private String title;

    @Override
    public void call(final BaseCallsInterface bci) {
        if (!bci.getCallInterface().isSpeechRecognitionAvailable()) {
            injectJavascript(bci, callback, null);
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (language != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        if (title != null) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
        }
        bci.getCallInterface().startSpeechRecognition(intent, new Callback<ArrayList<String>>() {
            @Override
            public void callback(ArrayList<String> results) {
                injectJavascript(bci, SpeechToTextCall.this.callback, results);
            }
        });
    }
}
