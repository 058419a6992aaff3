/*
 * Adapter that forwards each NearbyMessageReceiver event (found, lost, signal change and distance
 * change) unchanged to a NearbyForegroundSubscription. It keeps no state and filters nothing. Each
 * call is made directly, so the subscription sees every event in the order the receiver gets it.
 */
package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase

class BleManagerForegroundMessageReceiver(private val subscription: NearbyForegroundSubscription): NearbyMessageReceiver {
    override fun onFound(id: String, os: String, type: AirdentifyBase.Type) {
        subscription.onAirdentifyDiscovered(id, os, type)
    }

    override fun onLost(id: String, type: AirdentifyBase.Type) {
        subscription.onAirdentifyLost(id, type)
    }

    override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal) {
        subscription.onBleSignalChanged(id, type, bleSignal)
    }

    override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance) {
        subscription.onDistanceChanged(id, type, distance)
    }
}
