/*
 * Passes a Nearby Messages subscription expiry on to a NearbySubscription after the base class has
 * handled it.
 */
package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.SubscribeCallback

class BleManagerBackgroundSubscribeCallback(private val subscription: NearbySubscription): SubscribeCallback() {
    override fun onExpired() {
        super.onExpired()

        subscription.onSubscriptionExpired()
    }
}
