/*
 * Receives the result of a beacon request: on success it hands the non-null array to
 * BeaconLocationManager and refreshes its responseCache, and on error it only logs.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.renrivo.utilities.logger.Log

class BeaconLocationManagerSendDetectedBeaconsClosure internal constructor() : BeaconLocationRequestHandler.Callback {

    override fun onSuccess(response: Array<BeaconLocationResponse>?) {
        response ?: return
        try {
            BeaconLocationManager.handleNetworkResponses(response)
            // The removal call runs before the additions, and any exception in these three calls
            // is logged and stops the remaining steps.
            BeaconLocationManager.responseCache.removeExistingBeaconsFromCache(response)
            response.forEach { BeaconLocationManager.responseCache.addResponse(it) }
        } catch (ex: Exception) {
            Log.w(BeaconLocationManager.TAG, ex, "error in handling beaconLocationResponse")
        }
    }

    override fun onError() {
        Log.w(BeaconLocationManager.TAG, "sendDetectedBeacons failed")
    }
}
