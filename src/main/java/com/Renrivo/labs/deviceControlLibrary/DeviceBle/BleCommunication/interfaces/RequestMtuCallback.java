/*
 * Reports the negotiated MTU and the status of an MTU request.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces;

import android.bluetooth.BluetoothGatt;

public interface RequestMtuCallback {
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
