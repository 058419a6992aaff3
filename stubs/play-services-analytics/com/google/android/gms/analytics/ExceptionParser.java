// Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics), which no registry
// serves: only the members the app calls. Nothing is sent anywhere.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
