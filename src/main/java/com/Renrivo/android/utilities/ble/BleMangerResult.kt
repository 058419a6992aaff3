/*
 * Completion callback: onError carries a message and an optional cause, onSuccess carries nothing.
 */
package com.renrivo.android.utilities.ble

interface BleMangerResult {
    fun onError(message: String, t: Throwable? = null)
    fun onSuccess()
}
