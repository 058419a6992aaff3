/*
 * Pairs or unpairs a Flic button through the host call interface and reports the outcome to a
 * JavaScript callback. call checks unpair first: when it is true, identifier is needed and
 * unpairFlicButton is called; otherwise actionId is needed and pairFlicButton is called. If the
 * needed value is missing, no host call is made, and a failure result is built and injected at
 * once. UnpairResult and PairResult are the response shapes for the two paths.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class PairFlicCall extends BaseChaynsCall {

    /**
     * Sent as errorCode in the PairResult that call builds when actionId is null.
     */
    final int NoFlicDeviceFound = -408;

    @JSONRequired
    private Integer actionId;
    private String identifier; // Die ButtonId des Flic
    private Integer overrideBehaviour;
    @JSONRequired
    private String callback;
    private Integer clickType;
    private Boolean unpair;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // unpair is a Boolean, so both null and false lead to the pairing path.
        if(this.unpair != null && this.unpair) {
            if(this.identifier != null) {
                _requestHandler.getCallInterface().unpairFlicButton(
                        this.actionId,
                        this.identifier,
                        this.clickType,
                        new Callback<UnpairResult>() {
                            @Override
                            public void callback(UnpairResult _response) {
                                // PairFlicCall.this.callback reaches the outer field from inside
                                // the anonymous Callback.
                                injectJavascript(_requestHandler, PairFlicCall.this.callback, _response);
                            }
                        });
            } else {
                // With no identifier there is nothing to unpair, so the reply has deleted false
                // and identifier null.
                UnpairResult response = new UnpairResult(false, null);
                injectJavascript(_requestHandler, this.callback, response);
            }
        } else {
            if(this.actionId != null) {
                _requestHandler.getCallInterface().pairFlicButton(
                        this.actionId,
                        this.identifier,
                        this.overrideBehaviour,
                        this.clickType,
                        new Callback<PairResult>() {
                            @Override
                            public void callback(PairResult _response) {
                                injectJavascript(_requestHandler, PairFlicCall.this.callback, _response);
                            }
                        });
            } else {
                // actionId is null here, so the result has success false, a null actionId, the
                // given identifier (possibly null), no server response and error code -408.
                PairResult response = new PairResult(false, this.actionId, this.identifier, null, NoFlicDeviceFound, "actionId is mssing");
                injectJavascript(_requestHandler, this.callback, response);
            }
        }
    }

    public static class UnpairResult {
        private Boolean deleted;
        private String identifier; // optional -- Die ButtonId des Flic

        public UnpairResult(Boolean deleted, String identifier) {
            this.deleted = deleted;
            this.identifier = identifier;
        }
    }

    public static class PairResult {
        private Integer actionId;
        private Boolean success;
        private String identifier;
        private Object serverResponse;
        private Integer errorCode;
        private String errorResponse;

        /**
         * Takes success before actionId, although the fields are declared in the other order.
         */
        public PairResult(Boolean success, Integer actionId, String identifier, Object serverResponse, Integer errorCode, String errorResponse) {
            this.actionId = actionId;
            this.success = success;
            this.identifier = identifier;
            this.serverResponse = serverResponse;
            this.errorCode = errorCode;
            this.errorResponse = errorResponse;
        }
    }
}
