/*
 * Receives connection events for a device in the order of its stages: connecting, connected, data
 * read, disconnecting, disconnected. Errors arrive separately with an error kind, a detail and the
 * exception.
 */
package com.Renrivo.labs.blescanner.interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

import com.Renrivo.labs.blescanner.BleDevice;
import com.Renrivo.labs.blescanner.enums.BleErrorInfo;
import com.Renrivo.labs.blescanner.enums.BleErrorType;

public interface BleConnectionCallback {
    public void onConnecting(BleDevice device);
    public void onConnected(BleDevice device);
    /**
     * Carries the characteristic the data came from and the message text.
     */
    public void onReadData(BleDevice device, BluetoothGattCharacteristic characteristic, String msg);
    public void onDisconnecting(BleDevice device);
    public void onDisconnected(BleDevice device);
    public void onBleError(BleErrorType bleErrorType, BleErrorInfo bleErrorInfo, Exception e);
}
