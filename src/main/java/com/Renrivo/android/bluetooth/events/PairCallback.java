/*
 * Single-method callback that passes one response object of type T to its implementer.
 */
package com.Renrivo.android.bluetooth.events;

public interface PairCallback<T>
{
    public void callback(T responseObject);
}
