/*
 * Defines the shared base for heater BLE commands, which pairs a GATT characteristic UUID with a
 * raw byte payload. The companion object holds the three-letter command prefixes that the
 * read-side parsers search for, the device service UUID and numeric limits. It also has helpers
 * that encode a temperature into a one-byte half-degree value with a sign offset, and that decide
 * whether a DeviceAction asks to read the anti-freeze value rather than set it.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

abstract class ElHeaterBleCommand(
    var characteristicUuid: ParcelUuid,
    var data: ByteArray
) : BleReadCommand() {
    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterBleCommand::class.java)

        const val getSerialNumberCmdPrefix = "CFG"
        const val getHeatLevelCmdPrefix = "GHL"
        const val setHeatLevelCmdPrefix = "SHL"
        const val getFirmwareVersionCmdPrefix = "GAV"
        const val getMaxPowerTimeCmdPrefix = "GMT"
        const val setMaxPowerTimeCmdPrefix = "SMT"
        const val getAntiFreezeTempCmdPrefix = "GTA"
        const val setAntiFreezeTmpCmdPrefix = "STA"
        const val getMaxRoomTempCmdPrefix = "GTM"
        const val setMaxRoomTempCmdPrefix = "STM"
        const val getTempSensorCmdPrefix = "GTS"
        const val getChangePasswordCmdPrefix = "SPW"
        const val getValidatePasswordCmdPrefix = "RPW"
        const val powerTimeLimitMinutes = 65535
        const val requiredPasswordLength = 4
        const val setTimeModeActivatedCmdPrefix = "STI"

        val serviceUuidDevice = ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

        fun getHalfDegreesValueSigned(tempValue: String): Int {
            return getHalfDegreesValueSigned(tempValue.toDouble())
        }

        /**
         * Rounds the magnitude down to a 0.5 step, counts half-degrees, then adds 128 for
         * negatives: -3.7 gives 3.5, then 7, then 135, while 2.3 gives 2.0, then 4.
         */
        fun getHalfDegreesValueSigned(tempValue: Double): Int  {
            val roundedVal = Math.floor(Math.abs(tempValue) / 0.5) * 0.5;
            val valSend =  (roundedVal * 2).toInt()
            return if (tempValue < 0)  valSend + 128 else valSend
        }

        fun isReadAntiFreezeValueAction(currentAction: DeviceAction): Boolean {
            // Returns true only when the action has no string value and its numeric value is
            // either missing or negative, so any value of zero or more counts as a set request.
            return currentAction.stringValue == null &&  (currentAction.value == null || currentAction.value!!.toInt() < 0)
        }
    }
}
