/*
 * Keeps up to maxEntries timestamped RSSI readings, newest at index 0, and their integer mean over
 * the last maxAge milliseconds; each addValue shifts, recomputes and reports whether the mean
 * changed.
 */
package com.renrivo.android.utilities.ble.models

import com.renrivo.utilities.helper.extensions.shiftRight

 class RssiHistory(var maxAge: Int, var maxEntries: Int = 100) {
    private val _rssi = Array(maxEntries) { 0 }
    private val _time = Array(maxEntries) { 0L }
    var avgRssi = 0

    // returns true if average changed
    fun addValue(rssi: Int): Boolean {
        _rssi.shiftRight(1)
        _time.shiftRight(1)
        _rssi[0] = rssi
        _time[0] = System.currentTimeMillis()
        return updateAverage()
    }

    private fun updateAverage(): Boolean {
        val prevAvg = avgRssi
        calcAverage()

        return prevAvg != avgRssi
    }

    private fun calcAverage() {
        val ts = System.currentTimeMillis() - maxAge
        var sum = 0
        var cnt = 0

        for (i in 0 until maxEntries) {
            if (_time[i] == 0L)     // if there was no value -> skip
                continue

            // A zero timestamp marks an empty slot; stale readings are cleared only here, when a
            // value is added.
            if (_time[i] < ts) { // outdated values -> clear
                _time[i] = 0L
                _rssi[i] = 0
            }
            else {  // add to average
                sum += _rssi[i]
                cnt++
            }
        }
        // Division truncates toward zero: -60 and -71 give -131/2 = -65, and with no live readings
        // the average is 0.
        avgRssi = if (cnt > 0) sum / cnt else 0
    }
}
