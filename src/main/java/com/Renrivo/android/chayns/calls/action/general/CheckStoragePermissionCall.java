/*
 * Queries storage permission through storageRequest and injects the integer status the host
 * reports into the page's callback, wrapped in a response object. The nested enum names the status
 * codes 1, 2 and 3, but call never uses it and forwards whatever integer the host supplies.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class CheckStoragePermissionCall extends BaseChaynsCall {

    @JSONRequired
    private boolean showAppInfo;
    @JSONRequired
    private String callback;

    private class CheckStorageCallResponse {
        /**
         * Holds the host's status unchanged; compare it with STATUS_TYPE values through getValue,
         * where for example DENIED is 2.
         */
        private int status;

        private CheckStorageCallResponse(int status) {
            this.status = status;
        }
    }

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        final BaseCallsInterface finalCallsInterface = _requestHandler;
        _requestHandler.getCallInterface().storageRequest(showAppInfo, new Callback<Integer>() {
            @Override
            public void callback(Integer status) {
                injectJavascript(finalCallsInterface, callback, new CheckStorageCallResponse(status));
            }
        });
    }

    /**
     * Maps each named permission outcome to the integer sent as status; getValue returns that
     * integer.
     */
    public enum STATUS_TYPE {
        GRANTED(1),
        DENIED(2),
        DENIED_NEVER_ASK_AGAIN(3);

        private int value;

        STATUS_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
