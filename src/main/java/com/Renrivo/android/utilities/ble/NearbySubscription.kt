/*
 * Callbacks a subscriber implements; NearbySubscriptionReceiver calls the discovered and lost ones
 * by result code.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

interface NearbySubscription {
    fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type)
    fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)
    fun onSubscriptionExpired()
}
