/*
 * Holds two flags, Bluetooth enabled and authorized. With no getters, the fields are readable only
 * through reflection.
 */
package com.Renrivo.android.chayns.calls.data;

public class BluetoothEnabledCallResponse {
    private boolean enabled;
    private boolean authorized;

    public BluetoothEnabledCallResponse(boolean enabled, boolean authorized){
        this.enabled = enabled;
        this.authorized = authorized;
    }
}
