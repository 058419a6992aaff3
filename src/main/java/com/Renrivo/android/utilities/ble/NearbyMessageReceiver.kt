/*
 * Callbacks through which NearbyMessageListener reports beacons by string id and type;
 * NearbyBeaconService implements them and forwards only onFound and onLost.
 */
package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase

interface NearbyMessageReceiver {
    fun onFound(id: String, os: String, type: AirdentifyBase.Type)
    fun onLost(id: String, type: AirdentifyBase.Type)
    fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal)
    fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance)
}
