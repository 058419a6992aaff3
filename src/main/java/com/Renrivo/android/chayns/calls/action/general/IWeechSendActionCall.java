package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class IWeechSendActionCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;
    @JSONRequired
    private IWeechBooking booking;
    @JSONRequired
    private int action;

    @Override
    public void call(final BaseCallsInterface bci) {
        // action is an ordinal of IWeechActions, where 0 is UNLOCK and 1 is LOCK. Any other value
        // returns here, and the page's callback never fires.
        if (action < 0 || action >= IWeechActions.values().length) {
            return;
        }
        bci.getCallInterface().sendIWeechAction(booking, IWeechActions.values()[action], new Callback<IWeechActionResult>() {
            @Override
            public void callback(IWeechActionResult result) {
                injectJavascript(bci, IWeechSendActionCall.this.callback, result);
            }
        });
    }

    /**
     * Pages send the ordinal, so inserting or reordering constants changes what existing pages
     * trigger.
     */
    public enum IWeechActions {
        UNLOCK,
        LOCK
    }

    /**
     * Has no setters or constructor, so the fields hold whatever the page sent and are null when
     * absent.
     */
    public static class IWeechBooking {
        private String id;
        private String bikeName;
        private String bleAuthKey;

        public String getId() {
            return id;
        }

        public String getBikeName() {
            return bikeName;
        }

        public String getBleAuthKey() {
            return bleAuthKey;
        }
    }

    public static class IWeechActionResult {
        private boolean success;
        private int errorCode;

        public IWeechActionResult(boolean success, int errorCode) {
            this.success = success;
            this.errorCode = errorCode;
        }
    }
}
