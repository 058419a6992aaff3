/*
 * Tracks one BLE-discovered device: its signal strength, battery level, when it was last seen, and
 * whether its readings changed since they were last read. Subclasses fix the type and id. Each new
 * reading goes through update. calcUpdate feeds a shrinking fake RSSI into the shared RssiHistory
 * so the average decays toward zero, and needUpdate reports whether more than UpdateTimeout
 * milliseconds passed since either of them ran. Consumers poll hasChanged or hasAvgChanged, which
 * clear the flags they report, use hasExpired and outOfTimeRange to drop stale entries, and call
 * getCbType for a snapshot.
 */
package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.Airdentify
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.DiscoveryType
import java.util.Objects

abstract class AirdentifyBase(
    val type: Type,
    private val macAddress: String,
    val id: String,
    val os: String,
    var rssi: Int,
    var txPower: Int,
    val uid: String? = null,
    var batteryPercent: Int? = null
) {
    /**
     * Set only by markExpired and never reset here; once true, update ignores readings and both
     * expiry checks report true.
     */
    private var _expired: Boolean = false
    private var _lastSeen: Long
    var lostDevice: Boolean = false
    var newDevice: Boolean = false
    var configPending = false // does Airdentify needs to be updated within 'time of flight' ?

    // RSSI averging
    private var _lastRssiValues: RssiHistory = RssiHistory(BleManager.nearbyHistoryTimeout)
    private var _lastUpdate: Long = System.currentTimeMillis()
    /**
     * Dirty flags raised by update and calcUpdate and cleared by hasChanged or hasAvgChanged; the
     * average flag is raised only when the window average actually moves.
     */
    private var _rssiAvgChanged: Boolean = false
    private var _rssiChanged: Boolean = false

    /**
     * Age in milliseconds since the last update call, not a timestamp.
     */
    internal fun lastSeen(): Long {
        return System.currentTimeMillis() - _lastSeen
    }

    internal fun distance(): Double {
        return BleManager.calculateDistance(rssi, txPower)
    }

    private fun lastUpdate(): Long {
        return System.currentTimeMillis() - _lastUpdate
    }

    private fun rssiPercent(): Int {
        return BleManager.calculateRssiPercentage(rssi)
    }

    private fun avgRssiPercent(): Int {
        return BleManager.calculateRssiPercentage(_lastRssiValues.avgRssi)
    }

    private fun avgDistance(): Double {
        return BleManager.calculateDistance(_lastRssiValues.avgRssi, txPower)
    }

    init {
        _lastSeen = System.currentTimeMillis()
        _lastUpdate = System.currentTimeMillis()
        newDevice = true
        // A positive txPower is clamped to 0 before any distance is computed from it, and a
        // negative battery value is treated as unknown and becomes null.
        if (txPower > 0) {
            txPower = 0
        }
        // Seeds the history so the average starts at the first reading.
        _lastRssiValues.addValue(rssi)

        if (batteryPercent != null && batteryPercent!! < 0) {
            batteryPercent = null
        }
    }


    /**
     * Battery values below zero leave the stored percentage unchanged, and a reading on a device
     * marked lost flips it back to new.
     */
    fun update(rssi: Int, battery: Int) {
        if (_expired)
            return


        // rssi stuff
        if (_lastRssiValues.addValue(rssi)) {
            _rssiAvgChanged = true
        }

        if (this.rssi != rssi){
            _rssiChanged = true
            this.rssi = rssi
        }

        if (battery >= 0) {
            batteryPercent = battery
        }

        // check if we have reconnected to the device (or replaced old with random one)
        if (lostDevice) {
            lostDevice = false
            newDevice = true
        }

        // update our timestamps
        _lastSeen = System.currentTimeMillis()
        _lastUpdate = _lastSeen
    }

    /**
     * Example: last seen 5000 ms ago gives 5000/2000 = 2 and factor 50, so rssi -70 becomes -1;
     * under 2000 ms the factor is coerced to 1 and the real rssi is repeated. Only _lastUpdate
     * moves, so lastSeen keeps growing and the decay speeds up.
     */
    fun calcUpdate() {
        // create a Fake RSSI value for moving "average" to Zero (0)
        val factor = (25 * (lastSeen() / 2000).toInt()).coerceAtLeast(1)
        val curRssi = rssi / factor

        if (_lastRssiValues.addValue(curRssi)) {
            _rssiAvgChanged = true
        }

        // update our timestamps
        _lastUpdate = System.currentTimeMillis()
    }

    /**
     * Clears only the average flag, so a later hasChanged won't report that same average change.
     */
    fun hasAvgChanged(): Boolean {
        if (_rssiAvgChanged) {
            _rssiAvgChanged = false
            return true
        }
        return false
    }

    /**
     * Reports and clears both flags; the second is cleared even when the first was already set.
     */
    fun hasChanged(): Boolean {
        var result = false
        if (_rssiChanged) {
            _rssiChanged = false
            result = true
        }
        if (_rssiAvgChanged) {
            _rssiAvgChanged = false
            result = true
        }
        return result
    }

    internal fun markExpired() {
        _expired = true
    }

    fun hasExpired(): Boolean {
        // Uses the shorter of the two timeouts, whereas outOfTimeRange uses the longer, so a
        // device can be expired yet still within time range.
        val _expiryTime = BleManager.nearbyDeviceTimeout.coerceAtMost(BleManager.nearbyHistoryTimeout)
        return (lastSeen() > _expiryTime) || _expired
    }

    fun outOfTimeRange(): Boolean {
        val _expiryTime = BleManager.nearbyDeviceTimeout.coerceAtLeast(BleManager.nearbyHistoryTimeout)
        return (lastSeen() > _expiryTime) || _expired
    }

    fun needUpdate(): Boolean {
        return lastUpdate() > UpdateTimeout
    }

    /**
     * Passes the raw _lastSeen timestamp, not the age from lastSeen().
     */
    fun getCbType(dType: DiscoveryType): Airdentify {
        return Airdentify(
            id, rssi, _lastRssiValues.avgRssi, txPower, rssiPercent(), avgRssiPercent(),
            distance(), avgDistance(), batteryPercent, type, os, dType, uid, configPending, _lastSeen
        )
    }

    /**
     * Flags are bit values tested by isType; All (-1) has every bit set.
     */
    enum class Type(val flag: Int) {
        Unknown(0),
        PersonId(1),
        DeviceId(2),
        Beacon(4),
        All(-1);

        val value: Int = flag
    }

    companion object {
        const val UpdateTimeout = 1000     // every second "Airdentify" or decrease
    }

    /**
     * Identity is class, type and id only; mac address, rssi and other state are ignored, matching
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other.javaClass != this.javaClass) return false
        val other2 = other as AirdentifyBase
        return this.type == other2.type && this.id == other2.id
    }

    override fun hashCode(): Int {
        return Objects.hash(id, type)
    }

    override fun toString(): String {
        return toString(true)
    }

    fun toString(full: Boolean): String {
        return if (full) {
            "AirdentifyBase(type=$type, id='$id', os='$os', macAddress='$macAddress', rssi=$rssi, rssiPercent=${rssiPercent()}txPower=$txPower, uid=$uid, distance=${distance()}, batteryPercent=$batteryPercent, timeStamp=${lastSeen()}, newDevice=$newDevice, lostDevice=$lostDevice)"
        } else {
            "os='$os', macAddress='$macAddress', rssi=$rssi, txPower=$txPower, rssiPercent=${rssiPercent()}, uid=$uid, distance=${distance()}, batteryPercent=$batteryPercent, timeStamp=${lastSeen()}, newDevice=$newDevice, lostDevice=$lostDevice"
        }
    }
}

/**
 * True when the two share any bit, so Unknown (0) matches nothing and All (-1) matches every
 * nonzero flag.
 */
fun AirdentifyBase.Type.isType(flags: Int): Boolean {
    return (flag and flags) != 0
}

// short label of the type, e.g. for compact logging
fun AirdentifyBase.Type.shortName(): String {
    // Beacon is tested first, so All resolves to iB; Unknown falls through to ??.
    return when {
        AirdentifyBase.Type.Beacon.isType(flag) -> "iB"
        AirdentifyBase.Type.PersonId.isType(flag) -> "iD"
        AirdentifyBase.Type.DeviceId.isType(flag) -> "dV"
        else -> "??"
    }
}
