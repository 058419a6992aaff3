/*
 * Turns a DeviceAction into the raw bytes written to the heater over BLE and wraps them in an
 * ElHeaterBleWriteCommand. getWriteCommand is the only public entry point: it decides whether the
 * action is a read, branches on the action type to a private builder, and pairs the result with
 * one fixed write characteristic. Each builder starts with a three-letter ASCII opcode and may
 * append argument bytes. Setters check their input first and throw DeviceException with
 * INVALID_PARAMETER, so bad input never produces a command object.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd

import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType
import com.renrivo.labs.extremelineheater.ElHeaterModule

/**
 * Holds a single opcode payload together with the characteristic it must be written to.
 */
internal class ElHeaterBleWriteCommand
internal constructor(
        characteristic: ParcelUuid,
        rawData: ByteArray
) : ElHeaterBleCommand(characteristic, rawData) {

    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterModule::class.java)

        /**
         * getWriteCommand sends every command it builds to this characteristic.
         */
        val writeCharacteristicDevice: ParcelUuid = ParcelUuid.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")

        @Throws(Exception::class)
        private fun getHeatLevelCmd(): ByteArray {
            return "GHL".toByteArray()
        }

        @Throws(Exception::class)
        private fun setHeatLevelCmd(level: Int?): ByteArray {
            val innerLevel: Int
            // Maps levels 0 to 3 to the bit patterns the device expects. For example, level 2
            // gives 32, so the payload is "SHL" followed by 0x20, four bytes in all. A null level
            // matches no branch and reaches the throw.
            when {
                level == 0 -> innerLevel = 0
                level == 1 -> innerLevel = 8  // 00001000
                level == 2 -> innerLevel = 32 // 00100000
                level == 3 -> innerLevel = 56  // 00111000
                else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid temp level: $level")
            }

            val cmd = "SHL".toByteArray() + innerLevel.toByte()
            return cmd
        }

        @Throws(Exception::class)
        private fun setMaxPowerTimeCmd(minutes: Int?): ByteArray {
            // A null or negative value is rejected before the upper bound is checked.
            if (minutes == null || minutes < 0) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid max power time: $minutes")
            }
            // The value must fit in the two bytes produced by splitShort below.
            if (minutes > 65535) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "max power time too big: ($minutes > 65535)")
            }

            val minutesSplit = BaseUtil.splitShort(minutes)
            // The payload is six bytes: the opcode, a literal 2, and the two bytes from splitShort
            // in index order.
            val cmd = "SMT".toByteArray() + byteArrayOf(2, minutesSplit[0], minutesSplit[1])
            return cmd
        }

        @Throws(Exception::class)
        private fun getMaxPowerTimeCmd(): ByteArray {
            val cmd = "GMT".toByteArray()
            return cmd
        }

        @Throws(Exception::class)
        private fun getAntiFreezeInfoCmd(): ByteArray {
            val cmd = "GTA".toByteArray()
            return cmd
        }

        @Throws(Exception::class)
        private fun getSerialNumberCmd(): ByteArray {
            val cmd = "CFG".toByteArray()
            return cmd
        }

        @Throws(Exception::class)
        private fun getFirmwareVersionCmd(): ByteArray {
            val cmd = "GAV".toByteArray()
            return cmd
        }

        @Throws(Exception::class)
        private fun getTempSensorCmd(): ByteArray {
            val cmd = "GTS".toByteArray()
            return cmd
        }

        @Throws(Exception::class)
        private fun getMaxRoomTempCmd(): ByteArray {
            val cmd = "GTM".toByteArray()
            return cmd
        }

        @Throws(Exception::class)
        private fun setTimeModeActivatedCmd(activated: Boolean): ByteArray {
            // There is no plain zero for "off": false is sent as 0xFF. The payload is "STI", 28,
            // 0, then the flag byte.
            val valueByte = if (activated) 0x01.toByte() else 0xFF.toByte()
            val cmd = "STI".toByteArray() + byteArrayOf(28, 0, valueByte)
            return cmd
        }

        @Throws(Exception::class)
        private fun deactivateAntiFreezeCmd(): ByteArray {
            // 0xFF is sent in place of a temperature to switch the feature off. toByte turns it
            // into -1.
            return innerSetAntiFreezeTempCmd(0xFF)
        }

        @Throws(Exception::class)
        private fun setAntiFreezeTempCmd(temperature: String?): ByteArray {
            if (temperature == null || temperature.toDoubleOrNull() == null) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "setAntiFreezeTempCmd, invalid temperature: $temperature")
            }
            val tempFloat = temperature.toFloat()
            // Both bounds are inclusive. For example, "8" is accepted, while "8.5" and "-5.5" are
            // rejected.
            if (tempFloat < minAntiFreezeTemp || tempFloat > maxAntiFreezeTemp) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "setAntiFreezeTempCmd, temperature ($temperature) not in valid range")
            }

            val tempByte = getHalfDegreesValueSigned(temperature)
            return innerSetAntiFreezeTempCmd(tempByte)
        }

        @Throws(Exception::class)
        private fun innerSetAntiFreezeTempCmd(halfDegreeCount: Int): ByteArray {
            // toByte keeps only the low 8 bits of the count, so the STA payload is always four
            // bytes.
            val cmd = "STA".toByteArray() + halfDegreeCount.toByte()
            return cmd
        }

        @Throws(Exception::class)
        private fun deactivateTempSensor(): ByteArray {
            // Uses the same 0xFF off marker as the anti-freeze path, but with the STM opcode.
            return innerSetMaxRoomTempCmd(0xFF)
        }

        @Throws(Exception::class)
        private fun setMaxRoomTempCmd(temperature: String?): ByteArray {
            if (temperature == null || temperature.toDoubleOrNull() == null) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "setMaxRoomTempCmd, invalid temperature: $temperature")
            }
            val tempFloat = temperature.toFloat()
            // The room limit is 15 to 30 °C inclusive. The same half-degree conversion follows.
            if (tempFloat < minRoomTemp || tempFloat > maxRoomTemp) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "setMaxRoomTempCmd, temperature ($temperature) not in valid range")
            }

            val tempByte = getHalfDegreesValueSigned(temperature)
            return innerSetMaxRoomTempCmd(tempByte)
        }

        @Throws(Exception::class)
        private fun innerSetMaxRoomTempCmd(halfDegreeCount: Int): ByteArray {
            val cmd = "STM".toByteArray() + halfDegreeCount.toByte()
            return cmd
        }

        @Throws(Exception::class)
        private fun getValidatePasswordCmd(currentPw: String?): ByteArray {
            if (currentPw == null) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "password missing")
            }
            // Exactly four characters are required, which fixes the length byte written below.
            if (currentPw.length != 4) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid password length: ${currentPw.length}")
            }

            val cmd = ("RPW0" + currentPw).toByteArray()
            // The '0' in the template only reserves index 3. It is overwritten with the length 4,
            // giving "RPW", 0x04, then the password bytes.
            cmd[3] = currentPw.length.toByte()
            return cmd
        }

        @Throws(Exception::class)
        private fun changePasswordCmd(newPw: String?): ByteArray {
            if (newPw == null) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "password missing")
            }
            if (newPw.length != 4) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "invalid password length: ${newPw.length}")
            }

            val cmd = ("SPW0" + newPw).toByteArray()
            // Same layout as the validate command, but with the SPW opcode, so the payload is
            // "SPW", 0x04, then the new password.
            cmd[3] = newPw.length.toByte()
            return cmd
        }

        fun getWriteCommand(currentAction: DeviceAction, actionType: ElHeaterActionType): ElHeaterBleWriteCommand {
            // Computed once. Only HEAT_LEVEL, MAX_HEAT_TIME and MAX_ROOM_TEMP use it; the other
            // branches decide for themselves.
            val isRead = actionType.isReadAction(currentAction)
            val cmd = when (currentAction.type) {
                ElHeaterActionType.HEAT_LEVEL ->
                    if (isRead) getHeatLevelCmd()
                    else setHeatLevelCmd(currentAction.value)

                ElHeaterActionType.VALIDATE_PASSWORD ->
                    getValidatePasswordCmd(currentAction.stringValue)

                ElHeaterActionType.CHANGE_PASSWORD ->
                    changePasswordCmd(currentAction.stringValue)

                ElHeaterActionType.MAX_HEAT_TIME ->
                    if (isRead) getMaxPowerTimeCmd()
                    else setMaxPowerTimeCmd(currentAction.value)

                // The order of checks matters. A read is recognised before value is required. A
                // value of 1 activates the feature, with stringValue as the temperature. Any other
                // non-null value deactivates it.
                ElHeaterActionType.ANTI_FREEZE ->
                    when {
                        isReadAntiFreezeValueAction(currentAction) -> getAntiFreezeInfoCmd()
                        currentAction.value == null -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "action.value is missing for ANTI_FREEZE command")
                        currentAction.value == typeAntiFreezeActivate -> setAntiFreezeTempCmd(currentAction.stringValue)
                        else -> deactivateAntiFreezeCmd()
                    }

                ElHeaterActionType.MAX_ROOM_TEMP ->
                    when {
                        isRead -> getMaxRoomTempCmd()
                        else -> setMaxRoomTempCmd(currentAction.stringValue)
                    }

                // Ignores value and stringValue; it always sends the STM off marker.
                ElHeaterActionType.DEACTIVATE_TEMP_SENSOR ->
                    deactivateTempSensor()

                ElHeaterActionType.TIME_MODE_ACTIVATION ->
                    when {
                        // A missing value throws. A value of 1 turns time mode on, and any other
                        // number turns it off.
                        currentAction.value == null ->
                            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "action.value is missing for TIME_MODE_ACTIVATION command")

                        else ->
                            setTimeModeActivatedCmd(currentAction.value == 1)
                    }

                ElHeaterActionType.GET_SERIAL_NUMBER ->
                    getSerialNumberCmd()

                ElHeaterActionType.GET_FIRMWARE_VERSION ->
                    getFirmwareVersionCmd()

                ElHeaterActionType.GET_TEMP_SENSOR_DATA ->
                    getTempSensorCmd()

                else -> {
                    // Action types with no branch above are reported as unsupported instead of
                    // sending bytes.
                    throw DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "elHeater, action ${currentAction.type} is not supported")
                }
            }


            // Only reached when a builder returned without throwing.
            return ElHeaterBleWriteCommand(writeCharacteristicDevice, cmd)
        }

        /**
         * Inclusive bounds, in °C, for setAntiFreezeTempCmd.
         */
        const val maxAntiFreezeTemp = 8 //°C
        const val minAntiFreezeTemp = -5 //°C
        /**
         * The action value that selects activation in the ANTI_FREEZE branch.
         */
        const val typeAntiFreezeActivate: Int = 1

        /**
         * Inclusive bounds, in °C, for setMaxRoomTempCmd.
         */
        const val maxRoomTemp = 30 //°C
        const val minRoomTemp = 15 //°C
    }
}
