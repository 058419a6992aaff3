/*
 * A Runnable that passes an array it already holds to
 * BeaconLocationManager.handleNetworkResponses, with no network request.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.BeaconLocationResponse

internal class BeaconLocationManagerSendDetectedBeaconsClosure2(private val cachedBeacons: Array<BeaconLocationResponse>) : Runnable {
    override fun run() {
        BeaconLocationManager.handleNetworkResponses(cachedBeacons)
    }
}
