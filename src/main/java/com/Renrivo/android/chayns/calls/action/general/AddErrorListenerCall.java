/*
 * Registers a script error listener for a given filter. Each matching error is reported back to
 * the page by injecting the named callback with the error's line, column, file name and message.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class AddErrorListenerCall extends BaseChaynsCall {

    @JSONRequired
    private String filter;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        //if we get a invalid JSON data, the strings are null
        if(filter != null && callback != null) {
            // Nothing is registered when either field is missing, so a partial request is dropped
            // without any reply to the page.
            _requestHandler.getCallInterface().registerJSErroListener(filter, new Callback<AddErrorListenerCallResponse>() {
                @Override
                public void callback(AddErrorListenerCallResponse response) {
                    injectJavascript(_requestHandler, callback, response);
                }
            });
        }
    }

    /**
     * Error details passed to the callback. The constructor takes the line number before the
     * column, which is the reverse of the field order.
     */
    public static class AddErrorListenerCallResponse {

        private int colno;
        private int lineno;
        private String filename;
        private String message;

        public AddErrorListenerCallResponse(int _lineno, int _colno, String _fileName, String _message) {
            colno = _colno;
            lineno = _lineno;
            filename =  _fileName;
            message = _message;
        }

    }

}
