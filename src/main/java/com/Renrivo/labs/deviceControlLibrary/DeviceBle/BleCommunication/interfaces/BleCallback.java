/*
 * Receives BLE events from the communication layer, together with the error reporting it inherits
 * from BleErrorCallback. Life-cycle changes arrive through onUpdate with a BleIntentType, and
 * characteristic data arrives as raw bytes. During scanning, the implementer is given both the
 * parsed and the raw scan record and returns a boolean verdict on the device.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleErrorCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;

public interface BleCallback extends BleErrorCallback {
    void onUpdate(final BleDevice bleDevice, BleIntentType intentType);

    void onDataChanged(final BleDevice bleDevice, final BluetoothGattCharacteristic characteristic, final byte[] data);

    boolean onVerifyScanRecord(final BluetoothDevice device, final ScanRecord scanRecord, byte[] scanRecordBytes);
}
