/*
 * Closes the current view through closeCurrentView and wraps an optional payload in
 * CloseInternalURLCallData. closeParam takes precedence over closeParams. When neither is set, a
 * wrapper holding null is still passed, so the host always receives a non-null data object.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class CloseInternalURLCall extends BaseChaynsCall {

    /**
     * Defaults to true, so closing animates unless the JSON disables it.
     */
    private boolean animate = true;

    private Object closeParam;
    private Object closeParams;

    @Override
    public void call(BaseCallsInterface _requestHandler) {
        if (closeParam != null || closeParams != null) {
            if (closeParam != null)
                _requestHandler.getCallInterface().closeCurrentView(new CloseInternalURLCallData(closeParam), animate);
            else
                _requestHandler.getCallInterface().closeCurrentView(new CloseInternalURLCallData(closeParams), animate);
        } else {
            _requestHandler.getCallInterface().closeCurrentView(new CloseInternalURLCallData(null), animate);
        }
    }

    /**
     * getData may return null when the page supplied neither parameter.
     */
    public static class CloseInternalURLCallData {
        private Object data;

        public CloseInternalURLCallData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }
}
