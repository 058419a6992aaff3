/*
 * Passes a Nearby subscription expiry on to a NearbyForegroundSubscription after the base
 * SubscribeCallback has handled it.
 */
package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.SubscribeCallback

class BleManagerForegroundSubscribeCallback(private val subscription: NearbyForegroundSubscription): SubscribeCallback() {
    override fun onExpired() {
        super.onExpired()

        subscription.onSubscriptionExpired()
    }
}
