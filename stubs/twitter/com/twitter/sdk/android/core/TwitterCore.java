// Stand-in for the discontinued Twitter Kit (com.twitter.sdk.android:twitter-core), which no registry serves:
// only the members the app calls. There is no Twitter service here: no session is ever active and an
// authorization ends as cancelled.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
