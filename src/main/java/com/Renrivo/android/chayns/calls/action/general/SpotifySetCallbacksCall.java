package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class SpotifySetCallbacksCall extends BaseChaynsCall {

    private String stateCallback;
    private String errorCallback;

    @Override
    public void call(final BaseCallsInterface bci) {
        if (stateCallback != null) {
            bci.getCallInterface().setSpotifyStateCallback(new Callback<StateInfo>() {
                @Override
                public void callback(StateInfo stateInfo) {
                    injectJavascript(bci, SpotifySetCallbacksCall.this.stateCallback, stateInfo);
                }
            });
        }
        if (errorCallback != null) {
            bci.getCallInterface().setSpotifyErrorCallback(new Callback<ErrorInfo>() {
                @Override
                public void callback(ErrorInfo errorInfo) {
                    injectJavascript(bci, SpotifySetCallbacksCall.this.errorCallback, errorInfo);
                }
            });
        }
    }

    public static class StateInfo {
        private boolean isPlaying;
        private String trackUri;

        public StateInfo(boolean isPlaying, String trackUri) {
            this.isPlaying = isPlaying;
            this.trackUri = trackUri;
        }
    }

    public static class ErrorInfo {
        private int code;
        private String message;

        public ErrorInfo(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
