/*
 * Single-method callback that hands one response object of type T to its implementer.
 */
package com.Renrivo.android.bluetooth.events;

public interface ConnectedDeviceCallback<T>
{
    public void callback(T responseObject);
}
