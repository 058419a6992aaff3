package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import com.Renrivo.android.chayns.calls.data.ZimoScooterBooking;

public class ZimoSendActionCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private ZimoScooterBooking booking;
    @JSONRequired
    private int action;

    @Override
    public void call(final BaseCallsInterface bci) {
        // An action index outside the enum ends the call before anything is sent. The callback
        // never runs, so the page gets no answer.
        if (action < 0 || action >= ZimoScooterActions.values().length) {
            return;
        }
        bci.getCallInterface().sendZimoAction(booking, ZimoScooterActions.values()[action], new Callback<ZimoActionResult>() {
            @Override
            public void callback(ZimoActionResult result) {
                injectJavascript(bci, ZimoSendActionCall.this.callback, result);
            }
        });
    }

    /**
     * Declaration order is the index the page sends: 0 is UNLOCK and 1 is LOCK, so reordering
     * swaps them.
     */
    public enum ZimoScooterActions {
        UNLOCK,
        LOCK
    }

    /**
     * errorCode is passed through unchanged. Its meaning is set by whoever builds the result.
     */
    public static class ZimoActionResult {
        private boolean success;
        private int errorCode;

        public ZimoActionResult(boolean success, int errorCode) {
            this.success = success;
            this.errorCode = errorCode;
        }
    }
}
