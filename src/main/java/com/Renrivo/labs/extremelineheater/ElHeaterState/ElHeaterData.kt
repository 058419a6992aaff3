/*
 * Holds the heater state last reported over BLE and judges whether a reply satisfies the action
 * that was sent. update tries each parser of the read command in a fixed order, stores the first
 * field it recognises and returns true. Replies no parser matches go to the temperature sensor,
 * and false means nothing matched. checkIfExpectedDataWasSet is then called with the same command.
 * For reads it checks that the stored field is non-null. For writes it asks the command whether
 * the device accepted the value, and throws DeviceException when the device refused. All fields
 * stay null until first reported and can only be set by this class.
 */
package com.renrivo.labs.extremelineheater.ElHeaterState

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleReadCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType

internal class ElHeaterData : DeviceData() {

    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterData::class.java)
    }

    var heatLevel: Int? = null
        private set

    var heatMode: Int? = null
        private set

    var maxHeatTime: Int? = null
        private set

    var serialNumber: String? = null
        private set

    var firmwareVersion: String? = null
        private set

    var antiFreezeActivated: Boolean? = null
        private set

    var antiFreezeTemp: Double? = null
        private set

    var maxRoomTemp: Double? = null
        private set

    /**
     * Lives as long as this object. update fills it from sensor replies, and GET_TEMP_SENSOR_DATA
     * checks its connected flag.
     */
    val tempSensor: ElHeaterTempSensor = ElHeaterTempSensor()

    override fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        // nothing to do here.
    }

    override fun update(readCmd: BleReadCommand): Boolean {
        // Unchecked cast: any other BleReadCommand subtype throws ClassCastException here.
        val elHeaterCmd = readCmd as ElHeaterBleReadCommand

        // The level is stored as soon as it parses, but true is returned only when a mode parses
        // too. A level without a mode falls through to the remaining parsers and may end in false.
        elHeaterCmd.parseHeatLevel()?.let { heatLevelUInt ->
            LogUtil.d(TAG, "received HEAT level: $heatLevelUInt")
            heatLevel = heatLevelUInt
            elHeaterCmd.parseHeatMode()?.let { mode ->
                LogUtil.d(TAG, "received HEAT mode: $mode")
                // Stored as the enum's number, so Auto becomes 2.
                heatMode = mode.numVal
                return true
            }
        }
        elHeaterCmd.parseMaxHeatTime()?.let { maxHeatTimeUInt ->
            LogUtil.d(TAG, "received MAX HEAT TIME: $maxHeatTimeUInt")
            maxHeatTime = maxHeatTimeUInt
            return true
        }
        elHeaterCmd.parseSerialNumber()?.let { serialNumberStr ->
            LogUtil.d(TAG, "received serialNumber: $serialNumberStr")
            serialNumber = serialNumberStr
            return true
        }
        elHeaterCmd.parseFirmwareVersion()?.let { firmwareVersionStr ->
            LogUtil.d(TAG, "received firmware-version: $firmwareVersionStr")
            firmwareVersion = firmwareVersionStr
            return true
        }
        elHeaterCmd.parseAntiFreezeRawTemp()?.let { antiFreezeRawTemp ->
            LogUtil.d(TAG, "received raw antiFreezeTemp: $antiFreezeRawTemp")
            // The code treats a raw 0xFF as anti-freeze off and clears the temperature. Any other
            // raw value is converted by parseRawHexTemp and marks the feature as on.
            if (antiFreezeRawTemp == 0xFF) {
                antiFreezeActivated = false
                antiFreezeTemp = null
            } else {
                antiFreezeActivated = true
                antiFreezeTemp = elHeaterCmd.parseRawHexTemp(antiFreezeRawTemp)
                LogUtil.d(TAG, "parsed antiFreezeTemp: $antiFreezeTemp")
            }
            return true
        }
        elHeaterCmd.parseMaxRoomRawTemp()?.let { maxRoomTempRaw ->
            LogUtil.d(TAG, "received raw max room temp: $maxRoomTempRaw")
            maxRoomTemp = elHeaterCmd.parseRawHexTemp(maxRoomTempRaw)
            LogUtil.d(TAG, "parsed maxRoomTemp: $maxRoomTemp")
            return true
        }
        // Returns true only for sensor-data replies, so false here means the reply matched nothing
        // known.
        if (tempSensor.update(elHeaterCmd)) {
            return true
        }

        return false
    }

    @Throws
    fun checkIfExpectedDataWasSet(action: DeviceAction, actionType: ElHeaterActionType, readCmd: ElHeaterBleReadCommand): Boolean {
        // Each branch returns true when the reply satisfies the action and throws when the device
        // rejected a write. When a command check yields null, the let is skipped and control falls
        // through to the final false.
        when (actionType.numVal) {
            ElHeaterActionType.HEAT_LEVEL -> {
                return if (actionType.isReadAction(action)) {
                    heatLevel != null
                } else {
                    // A write counts as done only when the reported level equals the request. A
                    // request for 3 stays false until update stores heatLevel 3.
                    action.value != null && action.value == heatLevel
                }
            }
            ElHeaterActionType.VALIDATE_PASSWORD -> {
                readCmd.isPasswordValidated()?.let { validationOk ->
                    if (!validationOk) {
                        throw DeviceException(ProgressErrorType.INVALID_PASSWORD, "invalid password provided.")
                    } else {
                        return true
                    }
                }
            }
            ElHeaterActionType.CHANGE_PASSWORD -> {
                readCmd.isChangePasswordOk()?.let { changeOk ->
                    if (!changeOk) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid new-password provided.")
                    } else {
                        return true
                    }
                }
            }
            ElHeaterActionType.MAX_HEAT_TIME -> {
                return if (actionType.isReadAction(action)) {
                    maxHeatTime != null
                } else {
                    // A null answer yields false through the elvis. A true answer returns from the
                    // method inside the let.
                    readCmd.isSetMaxTimeOk()?.let { validationOk ->
                        if (!validationOk) {
                            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid heat-time provided.")
                        } else {
                            return true
                        }
                    } ?: false
                }
            }
            ElHeaterActionType.GET_FIRMWARE_VERSION -> {
                return firmwareVersion != null
            }
            ElHeaterActionType.GET_SERIAL_NUMBER -> {
                return serialNumber != null
            }
            ElHeaterActionType.ANTI_FREEZE -> {
                // This branch uses its own read test rather than isReadAction. Both fields are
                // checked because an "off" reply sets only antiFreezeActivated and leaves the
                // temperature null.
                if (ElHeaterBleCommand.isReadAntiFreezeValueAction(action)) {
                    return antiFreezeTemp != null || antiFreezeActivated != null
                } else {
                    // The flag passed is true only when the action's value is exactly 1. A null
                    // value or any other number passes false.
                    readCmd.isSetAntiFreezeTempOk(action.value != null && action.value == 1)?.let { validationOk ->
                        if (!validationOk) {
                            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid antiFreezeTemperature provided.")
                        } else {
                            return true
                        }
                    }
                }
            }
            ElHeaterActionType.MAX_ROOM_TEMP -> {
                return if (actionType.isReadAction(action)) {
                    maxRoomTemp != null
                } else {
                    readCmd.isSetMaxRoomTempOk()?.let { validationOk ->
                        if (!validationOk) {
                            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid maxRoomTemperature provided.")
                        } else {
                            return true
                        }
                    } ?: false
                }
            }
            ElHeaterActionType.GET_TEMP_SENSOR_DATA -> {
                // update sets connected on every path for sensor-data replies, so any such reply
                // satisfies this check.
                return tempSensor.connected != null
            }
            ElHeaterActionType.DEACTIVATE_TEMP_SENSOR -> {
                readCmd.isDeactivatedTempSensorOk()?.let { validationOk ->
                    if (!validationOk) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid value provided.")
                    } else {
                        return true
                    }
                }
            }
            ElHeaterActionType.TIME_MODE_ACTIVATION -> {
                readCmd.isSetTimeModeOk()?.let {valueSet ->
                    if (!valueSet) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid value provided.")
                    } else {
                        return true
                    }
                }
            }
        }
        // Reached for codes with no branch and for write checks whose answer was null.
        return false
    }
}
