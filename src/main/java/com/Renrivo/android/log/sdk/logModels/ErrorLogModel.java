/*
 * Log entry that defaults to ERROR level and can carry a LogException built from a message,
 * stack-trace text and an innerEx int.
 */
package com.Renrivo.android.log.sdk.logModels;

import com.Renrivo.android.log.sdk.LogLevel;

public class ErrorLogModel <T> extends LogModel<T> {
    private LogException ex;

    public ErrorLogModel(Class<T> clazz){
        super(clazz, LogLevel.ERROR);
    }

    public ErrorLogModel(Class<T> clazz, LogLevel level){
        super(clazz, level);
    }

    /**
     * Uses 0 as the innerEx value.
     */
    public void setExceptionInfo(String message, String stackTrace) {
        this.setExceptionInfo(message, stackTrace, 0);
    }
    public void setExceptionInfo(String message, String stackTrace, int innerEx) {
        ex = new LogException(message, stackTrace, innerEx);
    }
}
