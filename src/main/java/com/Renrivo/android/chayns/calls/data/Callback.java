package com.Renrivo.android.chayns.calls.data;

/**
 * Answer of a chayns call: receives the value the call produced.
 */
public interface Callback<T> {
    /**
     * Called with the produced value. For Void results the value is always null.
     */
    void callback(T value);
}
