/*
 * Base error callback shared by subscriptions; both flags default to false.
 */
package com.renrivo.android.utilities.ble

interface BleSubscription {
    fun onError(message: String, bluetoothCycle: Boolean = false, phoneRestart: Boolean = false)
}
