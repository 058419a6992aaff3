package com.Renrivo.android.sdk.login.tobit.models.json.response;

/**
 * post maps HTTP 200, 401 and 429 to these; other codes give a null result.
 */
public enum ResponseStatusCode {
    SUCCESS,
    ERROR_UNAUTHORIZED,
    TOO_MANY_REQUESTS
}
