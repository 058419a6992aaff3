package com.Renrivo.android.sdk.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing of the login server's values.
 */
public class Parser {
    /**
     * The most specific pattern comes first: parse() does not need to reach the end of the text,
     * so a shorter pattern would also accept a longer value and drop its milliseconds or its zone.
     */
    private static final String[] ISO_8601_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    /**
     * @return milliseconds since 1970 of an ISO-8601 date (UTC when no zone is given), 0 when it can't be read
     */
    public static long parseISO8601(String date) {
        if (date == null)
            return 0;
        for (String format : ISO_8601_FORMATS) {
            // A new formatter for each attempt, because SimpleDateFormat is not thread-safe.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return dateFormat.parse(date).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    /**
     * @return milliseconds since 1970 of an HTTP date header ("Tue, 15 Nov 1994 08:12:31 GMT"), 0 when it can't be read
     */
    public static long parseHeaderTime(String httpDate) {
        if (httpDate == null)
            return 0;
        // Locale.US makes English day and month names parse on any device locale; the zone is read
        // from the text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        try {
            return dateFormat.parse(httpDate).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
