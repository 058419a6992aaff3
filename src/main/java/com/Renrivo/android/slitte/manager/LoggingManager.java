package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.log.sdk.LogLevel;
import com.Renrivo.android.log.sdk.TobitLogger;
import com.Renrivo.android.log.sdk.exceptions.EmptyMetaDataException;
import com.Renrivo.android.log.sdk.exceptions.NotInitializedException;
import com.Renrivo.android.log.sdk.logModels.ErrorLogModel;
import com.Renrivo.android.log.sdk.logModels.LogModel;
import com.renrivo.utilities.logger.Log;

/**
 * Hands the app's warnings and errors to the logging sdk, which sends them to the log server.
 */
public class LoggingManager extends Log.LogInstance {

    private final static String TAG = LoggingManager.class.getName();

    private static LoggingManager INSTANCE;

    private LoggingManager(Context context) {
        try {
            TobitLogger.initialize(context.getApplicationContext());
            // Joins the Log instances only if initialize did not throw. Otherwise nothing is
            // forwarded to the sdk.
            Log.getInstances().add(this);
        } catch (EmptyMetaDataException e) {
            Log.w(TAG, e, "logging sdk not initialized");
        }
    }

    public static synchronized LoggingManager getINSTANCE(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LoggingManager(context);
        }
        return INSTANCE;
    }

    @Override
    public boolean isLoggable(int level) {
        // Only warnings and above reach the log server.
        return level >= Log.W;
    }

    @Override
    public void log(LogBundle bundle) {
        try {
            // Levels from A upward map to CRITICAL and from E to ERROR. Everything else that
            // passes isLoggable maps to WARNING.
            LogLevel level = bundle.getLevel() >= Log.A ? LogLevel.CRITICAL : bundle.getLevel() >= Log.E ? LogLevel.ERROR : LogLevel.WARNING;
            String message = bundle.getTag() + ": " + bundle.getMessage();
            // With a throwable the exception text and the stack trace go along as an error log.
            if (bundle.getThrowable() != null) {
                ErrorLogModel<Object> errorLog = new ErrorLogModel<>(null, level);
                errorLog.setMessage(message);
                errorLog.setCustomText(bundle.dataAsJson(false));
                errorLog.setExceptionInfo(bundle.getThrowable().toString(), android.util.Log.getStackTraceString(bundle.getThrowable()));
                TobitLogger.getTracker().send(errorLog);
            } else {
                LogModel<Object> log = new LogModel<>(null, level);
                log.setMessage(message);
                log.setCustomText(bundle.dataAsJson(false));
                TobitLogger.getTracker().send(log);
            }
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void flush() {
        try {
            TobitLogger.getTracker().forceSend();
        } catch (NotInitializedException e) {
            e.printStackTrace();
        }
    }
}
