/*
 * Registers the name of a page callback as the handler's error listener. From then on, each error
 * that BaseCallsInterface reports is serialized as a RegisterErrorListenerCallResponse and passed
 * to that callback through injectJavascript. The class also holds the message templates and error
 * codes used by the validation code.
 */
package com.Renrivo.android.chayns.calls.action.base;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class RegisterErrorListenerCall extends BaseChaynsCall {

    /**
     * These are String.format templates with positional arguments; MESSAGE_MISSING receives a
     * comma-joined list of names.
     */
    public static String MESSAGE_MISSING =        "Field(s) %1$s missing";
    public static String MESSAGE_WRONG_TYPE =     "Field %1$s is typeof %2$s expected %3$s";
    public static String MESSAGE_UNKOWN_CALL =    "chaynsCall %1$s doesn't exist";

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Without a callback name the current listener stays as it is.
        if(this.callback != null){
            Callback<RegisterErrorListenerCallResponse> callback = new Callback<RegisterErrorListenerCallResponse>() {
                @Override
                public void callback(RegisterErrorListenerCallResponse data) {
                    injectJavascript(_requestHandler, RegisterErrorListenerCall.this.callback, data);
                }
            };

            // This replaces any earlier listener and, as a side effect, switches the handler to
            // the validating parser.
            _requestHandler.setErrorListener(callback);
        }
    }

    public static class RegisterErrorListenerCallResponse{
        /**
         * Marked transient so Gson leaves the raw request JSON out; the page receives only action,
         * errorCode and message.
         */
        private transient Object value;
        private int action;
        private ErrorCodes errorCode;
        private String message;

        public RegisterErrorListenerCallResponse(Object value, int action, ErrorCodes errorCode, String message) {
            this.value = value;
            this.action =action;
            this.errorCode = errorCode;
            this.message = message;
        }
    }

    /**
     * Gson writes these by constant name, for example "MISSING_VARIABLE".
     */
    public enum ErrorCodes{
        WRONG_VARIABLE_TYPE,
        MISSING_VARIABLE,
        UNKOWN_CALL,
        UNKNOWN_ERROR
    }
}
