/*
 * Extends NearbySubscription with signal-strength and distance callbacks; unlike
 * NearbyMessageReceiver, these take the BleSignal and Distance as nullable.
 */
package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase

abstract class NearbyForegroundSubscription : NearbySubscription {
    abstract fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?)
    abstract fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?)
}
