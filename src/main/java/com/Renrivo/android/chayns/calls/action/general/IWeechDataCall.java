package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

public class IWeechDataCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private IWeechBooking booking;
    private String[] actions;
    private boolean saveData;

    @Override
    public void call(final BaseCallsInterface bci) {
        // A missing actions array is passed as an empty array, so getIWeechData never receives
        // null for it.
        bci.getCallInterface().getIWeechData(booking, actions != null ? actions : new String[0], saveData, new Callback<IWeechDataResult>() {
            @Override
            public void callback(IWeechDataResult result) {
                injectJavascript(bci, IWeechDataCall.this.callback, result);
            }
        });
    }

    /**
     * Adds no members and has exactly the fields of IWeechSendActionCall.IWeechBooking.
     */
    public static class IWeechBooking extends IWeechSendActionCall.IWeechBooking {
    }

    /**
     * Has no getters, so the page receives the success flag and data map through injectJavascript.
     */
    public static class IWeechDataResult {
        private boolean success;
        private Map<String, Object> data;

        public IWeechDataResult(boolean success, Map<String, Object> data) {
            this.success = success;
            this.data = data;
        }
    }
}
