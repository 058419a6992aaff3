/*
 * Pairs a beacon detection call with the moment it was saved, in order to work out how much of its
 * search time remains in milliseconds.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall

class DetectBeaconsCallWrapper(
    val detectBeaconCall: DetectBeaconsCall?,
    val saveTimestamp: Long
) {
    // returns ms
    fun getRemainingSearchTime(): Int {
        // A null call gives 0, and a timeout of zero or less gives -1 to mean an endless search.
        detectBeaconCall?.let { bCall ->
            if (bCall.timeout <= 0) { // search for Beacons forever
                return -1
            } else {
                val currentTime: Long = System.currentTimeMillis()
                val msSinceCreated: Long = currentTime - saveTimestamp

                // The timeout is multiplied by 1000. For example, a timeout of 30 saved 12000 ms
                // ago leaves 30000 - 12000 = 18000 ms, and results below zero are clamped to 0.
                val timeBeaconsSearchedMs: Int = bCall.timeout * 1000
                val restSearchTimeMs: Long = timeBeaconsSearchedMs - msSinceCreated

                if (restSearchTimeMs <= 0) {
                    // avoid negative value
                    return 0
                }

                return restSearchTimeMs.toInt()
            }
        }

        return 0
    }
}
