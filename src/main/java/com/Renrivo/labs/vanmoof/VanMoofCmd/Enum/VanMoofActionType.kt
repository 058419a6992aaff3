/*
 * Wraps an integer action code and answers the device-control library's questions about it: which
 * BLE command ids it needs, whether it is supported, whether it is a read, and whether a reply or
 * a wake-up is needed. Read versus write is decided from the DeviceAction. For BLE_AUTHORIZE a
 * null stringValue means read, and for every other code a negative value does. Both
 * responseExpected and isWakeUpRequired depend on isReadAction, so changing that rule changes
 * both.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType

class VanMoofActionType(
    numVal: Int
) : DeviceActionType(numVal) {
    /**
     * Every action maps to the single command id 1, whatever the action or device type, and a new
     * list is built on each call.
     */
    override fun getFittingBleCommandIds(
        deviceAction: DeviceAction?,
        deviceType: Int
    ): List<Int> = mutableListOf(1)

    /**
     * The needed ids are the fitting ids, so this also yields [1].
     */
    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): List<Int> {
        return getFittingBleCommandIds(deviceAction, deviceType)
    }

    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean {
        // A false from the superclass overrides everything below.
        if (!super.responseExpected(deviceAction, bleCmdId)) return false
        // read should always provide a response
        if (deviceAction != null && !isReadAction(deviceAction)) {
            return when (numVal) {
                LOCK, LIGHT_MODE, POWER_LEVEL, ALARM_STATE, ALARM_MODE, MODULE_STATE -> true
                else -> false
            }
        }
        return true
    }

    override fun isSupported(): Boolean {
        // Superclass support wins first. Otherwise the cases below cover all 15 constants in the
        // companion.
        if (super.isSupported()) return true
        return when (numVal) {
            LOCK, LIGHT_MODE, POWER_LEVEL -> true
            ALARM_STATE, ALARM_MODE, MODULE_STATE -> true
            MOTOR_BATTERY_VALUE, MODULE_BATTERY_VALUE, DISTANCE -> true
            BIKE_FIRMWARE_VERSION, MOTOR_BATTERY_STATE, MODULE_BATTERY_STATE -> true
            MODULE_MODE, BELL_BUTTON_STATE, BLE_AUTHORIZE -> true
            else -> false
        }
    }

    /**
     * This switches isReadAction from the int rule to the string rule.
     */
    override fun mustUseStringValue(): Boolean {
        return numVal == BLE_AUTHORIZE
    }

    /**
     * A null action counts as value 0, so it is a write except for BLE_AUTHORIZE, where it is a
     * read. A value of -1 is a read, and 0 or more is a write.
     */
    public override fun isReadAction(deviceAction: DeviceAction?): Boolean {
        return if (mustUseStringValue()) {
            deviceAction?.stringValue == null
        } else {
            (deviceAction?.value ?: 0) < 0
        }
    }

    /**
     * Reads never wake the bike. Of the writes, LOCK and MODULE_STATE also skip the wake-up.
     */
    fun isWakeUpRequired(deviceAction: DeviceAction): Boolean {
        if (isReadAction(deviceAction)) return false
        return when (numVal) {
            LIGHT_MODE, POWER_LEVEL, ALARM_STATE, ALARM_MODE -> true
            else -> false
        }
    }

    companion object {
        /**
         * Codes 100–105 are the ones VanMoofBikeProfile.getWriteCommand can build as well as read.
         */
        const val LOCK = 100
        const val LIGHT_MODE = 101
        const val POWER_LEVEL = 102
        const val ALARM_STATE = 103
        const val ALARM_MODE = 104
        const val MODULE_STATE = 105
        /**
         * Codes 200–207 are read-only, and getWriteCommand rejects them.
         */
        const val MOTOR_BATTERY_VALUE = 200
        const val MODULE_BATTERY_VALUE = 201
        const val DISTANCE = 202
        const val BIKE_FIRMWARE_VERSION = 203
        const val MOTOR_BATTERY_STATE = 204
        const val MODULE_BATTERY_STATE = 205
        const val MODULE_MODE = 206
        const val BELL_BUTTON_STATE = 207

        // internal
        const val BLE_AUTHORIZE = 300
    }
}
