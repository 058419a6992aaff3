/*
 * A JsonParseException subtype that also carries an ErrorCodes value, so it can be thrown from a
 * Gson deserializer and executeCall can pass its code on to the error listener.
 */
package com.Renrivo.android.chayns.calls.action.base.validation;

import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall;
import com.google.gson.JsonParseException;

public class ChaynsCallException extends JsonParseException {

    private RegisterErrorListenerCall.ErrorCodes mErrorCode;

    public ChaynsCallException(String message, RegisterErrorListenerCall.ErrorCodes errorCode) {
        super(message);
        this.mErrorCode = errorCode;
    }

    /**
     * These two constructors leave the error code null, and executeCall passes that null on in the
     * error response.
     */
    public ChaynsCallException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChaynsCallException(Throwable cause) {
        super(cause);
    }

    public RegisterErrorListenerCall.ErrorCodes getErrorCode() {
        return mErrorCode;
    }
}
