package com.Renrivo.android.slitte.utils.callbacks;

/**
 * Hands over one result; whether null is allowed depends on the implementation.
 */
public interface IValueCallback<T> {
    void callback(T value);
}
