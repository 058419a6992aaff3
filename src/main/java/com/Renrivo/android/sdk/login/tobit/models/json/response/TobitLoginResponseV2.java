package com.Renrivo.android.sdk.login.tobit.models.json.response;

/**
 * Answer of the login server to a token request.
 */
public class TobitLoginResponseV2 {
    private ResponseStatusCode status;
    private String token;
    /**
     * cacheControl and retryAfter are absolute times in epoch milliseconds, counted from receipt,
     * and 0 where they don't apply.
     */
    private long cacheControl;
    private long retryAfter;
    private long serverDate;

    public TobitLoginResponseV2(ResponseStatusCode status, String token, long cacheControl, long retryAfter, long serverDate) {
        this.status = status;
        this.token = token;
        this.cacheControl = cacheControl;
        this.retryAfter = retryAfter;
        this.serverDate = serverDate;
    }

    public ResponseStatusCode getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public long getCacheControl() {
        return cacheControl;
    }

    public long getRetryAfter() {
        return retryAfter;
    }

    public long getServerDate() {
        return serverDate;
    }
}
