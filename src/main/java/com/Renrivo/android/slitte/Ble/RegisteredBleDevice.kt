/*
 * Immutable record of a Bluetooth device together with the features it supports.
 */
package com.Renrivo.android.slitte.Ble

import android.bluetooth.BluetoothDevice

class RegisteredBleDevice(
        val bluetothDevice: BluetoothDevice,
        val keepAliveSupported: Boolean,
        val binaryCommandSupported: Boolean,
        val lanSupported: Boolean
)
