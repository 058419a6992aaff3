package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import com.Renrivo.android.chayns.calls.data.ZimoScooterBooking;

import java.util.Map;

public class ZimoGetDataCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private ZimoScooterBooking booking;
    private String[] actions;
    private boolean saveData;

    @Override
    public void call(final BaseCallsInterface bci) {
        // A missing actions list becomes an empty array, so the interface never receives null
        // actions.
        bci.getCallInterface().getZimoData(booking, actions != null ? actions : new String[0], saveData, new Callback<ZimoDataResult>() {
            @Override
            public void callback(ZimoDataResult result) {
                injectJavascript(bci, ZimoGetDataCall.this.callback, result);
            }
        });
    }

    /**
     * This is handed to the page. data is kept as given and may be null.
     */
    public static class ZimoDataResult {
        private boolean success;
        private Map<String, Object> data;

        public ZimoDataResult(boolean success, Map<String, Object> data) {
            this.success = success;
            this.data = data;
        }
    }
}
