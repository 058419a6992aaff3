/*
 * Asks the app for the current printer status and passes the result to the page's callback. The
 * result holds a status code and an optional error with a type, a code and exception text.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BarforcePrintStatusCall extends BaseChaynsCall {
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Without a callback there is nowhere to send the status, so the request is not made.
        if (callback == null) {
            return;
        }

        All appCallInterface = _requestHandler.getCallInterface();

        appCallInterface.getPrintStatus(new Callback<PrintStatusResult>() {
            @Override
            public void callback(final PrintStatusResult _result) {
                injectJavascript(_requestHandler, callback, _result);
            }
        });
    }

    public static class PrintStatusResult {
        private Integer status;
        private PrintJobError error;

        public PrintStatusResult(Integer _status, PrintJobError _error) {
            status = _status;
            error = _error;
        }

        /**
         * Has the same fields as the error type in BarforcePrintCall's result but is a distinct
         * class, so one cannot be passed where the other is expected.
         */
        public static class PrintJobError {
            private Integer errorType;
            private Integer errorCode;
            private String exception;

            public PrintJobError(Integer _errorType, Integer _errorCode, String _exception) {
                errorType = _errorType;
                errorCode = _errorCode;
                exception = _exception;
            }
        }
    }
}
