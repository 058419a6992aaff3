/*
 * Receives the GATT handle, written characteristic and write status.
 */
package com.Renrivo.labs.blescanner.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicWriteCallback {
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status);
}
