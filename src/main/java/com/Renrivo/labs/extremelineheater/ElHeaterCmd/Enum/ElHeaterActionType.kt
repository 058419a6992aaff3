/*
 * Defines the heater's numeric action codes and how they fit the generic action-type contract.
 * isSupported accepts these codes on top of whatever the base accepts. mustUseStringValue picks
 * the codes whose payload is text, and isReadAction uses that choice to tell a read from a write.
 * Every action maps to the single BLE command id 1, which serves as both the fitting and the
 * necessary command list.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType

class ElHeaterActionType(numVal: Int) : DeviceActionType(numVal) {

    companion object {
        val HEAT_LEVEL = 100
        val MAX_HEAT_TIME = 101
        val ANTI_FREEZE = 102
        val MAX_ROOM_TEMP = 103
        val GET_SERIAL_NUMBER = 200
        val GET_FIRMWARE_VERSION = 201
        val GET_TEMP_SENSOR_DATA = 202
        val VALIDATE_PASSWORD = 300
        val CHANGE_PASSWORD = 301
        val DEACTIVATE_TEMP_SENSOR = 302
        val TIME_MODE_ACTIVATION = 303
    }

    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        val bleCommandIds = mutableListOf<Int>()
        bleCommandIds.add(1)
        return bleCommandIds
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        return getFittingBleCommandIds(deviceAction, deviceType)
    }

    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean {
        if (!super.responseExpected(deviceAction, bleCmdId)) {
            return false
        }
        return true
    }

    override fun isSupported(): Boolean {
        return super.isSupported() || when (numVal) {
            HEAT_LEVEL, VALIDATE_PASSWORD, CHANGE_PASSWORD, MAX_HEAT_TIME,
            GET_SERIAL_NUMBER, GET_FIRMWARE_VERSION, ANTI_FREEZE, MAX_ROOM_TEMP,
            GET_TEMP_SENSOR_DATA, DEACTIVATE_TEMP_SENSOR, TIME_MODE_ACTIVATION -> true
            else -> false
        }
    }

    override fun mustUseStringValue(): Boolean {
        return when (numVal) {
            VALIDATE_PASSWORD, CHANGE_PASSWORD, ANTI_FREEZE, MAX_ROOM_TEMP -> {
                true
            }
            else -> false
        }
    }

    /**
     * A text-valued action is a read when it carries no text. Any other action is a read when its
     * numeric value is negative, so HEAT_LEVEL with value -1 reads and with 3 writes. A null
     * numeric value throws here.
     */
    override fun isReadAction(deviceAction: DeviceAction): Boolean {
        return if (mustUseStringValue())
            deviceAction.stringValue == null
        else
            deviceAction.value!! < 0
    }
}
