/*
 * Holds the state of one pending beacon update request: the ids, the callback and context, and its
 * timing. created is fixed at construction, so runtime measures time since the request, not since
 * setStarted marked the connection attempt in progress.
 */
package com.renrivo.android.utilities.ble.models

import android.content.Context
import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice
import com.renrivo.android.utilities.ble.BleMangerResult

class KontaktBeaconUpdateParams(
    val id: String,
    val uid: String,
    val callback: BleMangerResult,
    val context: Context,
) {
    val created: Long = System.currentTimeMillis() // time when was update required
    var device: RemoteBluetoothDevice? = null
    var started: Long = 0        // time when connect started
    var inProgress = false


    fun setStarted() {
        started = System.currentTimeMillis()
        inProgress = true
    }

    fun runtime(): Long {
        return System.currentTimeMillis() - created
    }
}
