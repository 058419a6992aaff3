/*
 * Callback for reporting BLE errors, with an optional error type, message and exception.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType

interface BleErrorCallback {

    fun onBleError(type: BleErrorType?, message: String?, e: Exception?)
}
