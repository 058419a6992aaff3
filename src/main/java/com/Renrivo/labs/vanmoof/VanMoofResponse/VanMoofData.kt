package com.renrivo.labs.vanmoof.VanMoofResponse

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData

/**
 * State of the bike, filled from its notifications by the bike profile (updateBikeData).
 */
class VanMoofData : DeviceData() {
    /**
     * Transient: left out when the data is serialized.
     */
    @Transient var challengeCode: ByteArray = ByteArray(0)
    var bleAuthOk: Boolean = false
    /**
     * Null means not reported yet; VanMoofBleResponse.isFinishingAction waits for these to turn
     * non-null.
     */
    var unlocked: Boolean? = null
    var lightMode: Byte? = null
    var powerLevel: Byte? = null
    var alarmState: Byte? = null
    var alarmMode: Byte? = null
    var motorBatVal: Byte? = null
    var moduleBatVal: Byte? = null
    var motorBatState: Byte? = null
    var moduleBatState: Byte? = null
    var moduleMode: Byte? = null
    var moduleState: Int? = null
    var distance: Int? = null
    var bikeFirmwareVersion: String? = null
    var bellButtonPressed: Boolean? = null

    // the profile updates the data from VanMoofBleResponse
    override fun update(readCommand: BleReadCommand?): Boolean = false
}
