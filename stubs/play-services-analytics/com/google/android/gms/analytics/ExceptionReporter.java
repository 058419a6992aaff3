// Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics), which no registry
// serves: only the members the app calls. Nothing is sent anywhere.
package com.google.android.gms.analytics;

/**
 * Uncaught exception handler that describes the exception with its parser and hands it on.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Hands on only; Analytics would first send an exception hit.
        if (originalHandler != null)
            originalHandler.uncaughtException(thread, throwable);
    }
}
