/*
 * A Beacon-typed device whose id is derived from major and minor through
 * BleManager.formatDeviceId; major and minor are kept only for toString output.
 */
package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.BleManager

class AirdentifyBeacon(macAddress: String, os: String, private val major: Int, private val minor: Int, uid: String,
                       rssi: Int, txPower: Int, batteryPercent: Int? = null
) : AirdentifyBase(Type.Beacon, macAddress, BleManager.formatDeviceId(major, minor), os, rssi, txPower, uid, batteryPercent) {

    override fun toString(): String {
        return "AirdentifyBeacon(id: $id, major=$major, minor=$minor, ${super.toString(false)})"
    }
}
