package com.Renrivo.android.sdk.login.tobit.models;

/**
 * Has one method only, so a lambda can implement it.
 */
public interface LoginCallback<T> {
    void callback(T value);
}
