// Stand-in for the discontinued Twitter Kit (com.twitter.sdk.android:twitter-core), which no registry serves:
// only the members the app calls. There is no Twitter service here: no session is ever active and an
// authorization ends as cancelled.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("Authorization failed, request was canceled."));
    }

    /**
     * Empty here; Twitter Kit completes the pending authorization.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
