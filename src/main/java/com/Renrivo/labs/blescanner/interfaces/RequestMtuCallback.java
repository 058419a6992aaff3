/*
 * Receives the GATT handle, new MTU and status.
 */
package com.Renrivo.labs.blescanner.interfaces;

import android.bluetooth.BluetoothGatt;

public interface RequestMtuCallback {
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
