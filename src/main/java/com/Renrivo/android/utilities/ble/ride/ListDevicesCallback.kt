/*
 * Receives found Bluetooth devices one at a time, or an error message.
 */
package com.renrivo.android.utilities.ble.ride

import android.bluetooth.BluetoothDevice

interface ListDevicesCallback {

	fun onResult(device: BluetoothDevice)

	fun onError(msg: String)

}
