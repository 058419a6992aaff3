package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class IsNFCEnabledCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(BaseCallsInterface bci) {
        injectJavascript(bci, callback, new NFCState(bci.getCallInterface().isNFCAvailable(), bci.getCallInterface().isNFCEnabled()));
    }

    /**
     * Reports availability and enablement separately, so the page can tell the two states apart.
     */
    private static class NFCState {
        private boolean available;
        private boolean enabled;

        NFCState(boolean available, boolean enabled) {
            this.available = available;
            this.enabled = enabled;
        }
    }
}
