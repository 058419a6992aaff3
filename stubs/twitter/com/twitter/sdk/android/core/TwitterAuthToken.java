// Stand-in for the discontinued Twitter Kit (com.twitter.sdk.android:twitter-core), which no registry serves:
// only the members the app calls. There is no Twitter service here: no session is ever active and an
// authorization ends as cancelled.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
