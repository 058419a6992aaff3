/*
 * A DeviceId-typed device; the constructor's rssiPercent value is stored as the base rssi, and
 * deviceId returns the base id.
 */
package com.renrivo.android.utilities.ble.models

class AirdentifyDevice(macAddress: String, os: String, deviceId: String, rssiPercent: Int, txPower: Int)
            : AirdentifyBase(Type.DeviceId, macAddress, deviceId, os, rssiPercent, txPower) {

    fun deviceId(): String {
        return id
    }

    override fun toString(): String {
        return "AirdentifyDevice(deviceId='${deviceId()}', ${super.toString(false)})"
    }
}
