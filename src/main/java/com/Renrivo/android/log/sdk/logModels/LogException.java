package com.Renrivo.android.log.sdk.logModels;

/**
 * innerEx is an int, not a nested LogException.
 */
public class LogException {
    private String message;
    private String stackTrace;
    private int innerEx;

    public LogException(String message, String stackTrace, int innerEx) {
        this.message = message;
        this.stackTrace = stackTrace;
        this.innerEx = innerEx;
    }
}
