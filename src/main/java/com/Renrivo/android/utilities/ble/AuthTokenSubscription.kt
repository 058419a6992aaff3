/*
 * Callbacks reporting whether a token submission succeeded and delivering raw token bytes
 * received.
 */
package com.renrivo.android.utilities.ble

interface AuthTokenSubscription: BleSubscription {
    fun onAuthTokenSubmitted(success: Boolean)
    fun onAuthTokenReceived(tokenData: ByteArray)
}
