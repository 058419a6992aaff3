/*
 * Reports the result status of turning notifications on or off for a characteristic, along with
 * the action type.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface SetNotificationsCallback {
    void onSetNotification(int actionType, boolean isEnable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
