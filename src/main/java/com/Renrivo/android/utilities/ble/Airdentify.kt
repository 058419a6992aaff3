/*
 * Holds one snapshot of a detected device: raw and averaged signal values, distances, battery,
 * type, platform string, discovery kind and the time it was recorded.
 */
package com.renrivo.android.utilities.ble

class Airdentify(val id: String, val rssi: Int, val avgRssi: Int, val txPower: Int, val signal: Int, val avgSignal: Int, val distance: Double, val avgDistance: Double, val battery: Int?, val type: com.renrivo.android.utilities.ble.models.AirdentifyBase.Type, val os: String, val dType: DiscoveryType, val uid: String?, val cfgPending: Boolean, val timeStamp: Long) {
    /**
     * Builds an empty instance with blank strings, zero signals, distances of -1.0, a null battery
     * and uid, and a timeStamp of 0.
     */
    constructor(): this("", 0, 0, 0, 0, 0,-1.0, -1.0, null, com.renrivo.android.utilities.ble.models.AirdentifyBase.Type.Unknown, "", DiscoveryType.None, null,false, 0)



    /**
     * Wall-clock milliseconds since timeStamp; on an empty instance this is the whole current
     * epoch time.
     */
    fun lastSeen() = System.currentTimeMillis() - timeStamp

    override fun toString(): String {
        return "Airdentify(id='$id', signal=$signal, avgSignal=$avgSignal,, signal=$signal, avgSignal=$avgSignal, distance=$distance, battery=$battery, type=$type, os='$os', dType=$dType, uid=$uid, cfgPending=$cfgPending, timeStamp=$timeStamp)"
    }
}
