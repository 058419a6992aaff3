/*
 * Gives Google Analytics the throwable's full stack trace, prefixed with "Exception: ", as its
 * description, ignoring the thread name.
 */
package com.Renrivo.android.slitte.utils.analytics;

import com.google.android.gms.analytics.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ChaynsExceptionParser implements ExceptionParser {

    @Override
    public String getDescription(String thread, Throwable t) {

        String stackTrace = ExceptionUtils.getStackTrace(t);

        return "Exception: " + stackTrace;
    }
}
