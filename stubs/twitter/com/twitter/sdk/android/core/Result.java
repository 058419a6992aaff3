// Stand-in for the discontinued Twitter Kit (com.twitter.sdk.android:twitter-core), which no registry serves:
// only the members the app calls. There is no Twitter service here: no session is ever active and an
// authorization ends as cancelled.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
