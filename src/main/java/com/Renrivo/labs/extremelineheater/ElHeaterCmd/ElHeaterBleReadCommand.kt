/*
 * Wraps one notification payload from the receive characteristic and decodes typed fields from it.
 * The bytes are turned into a string once, and each parser first checks that its command prefix
 * occurs somewhere in that string, returning null when it does not. Some fields are read from
 * character positions of the string and others from byte positions of the raw array. Replies to
 * set and password commands all go through isCommandOk, which checks for "NO" before "OK" and
 * returns null when neither appears after the prefix.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.extremelineheater.ElHeaterState.HeatMode

class ElHeaterBleReadCommand(
    characteristicUuid: ParcelUuid,
    rawData: ByteArray
) : ElHeaterBleCommand(
    characteristicUuid,
    rawData
) {

    companion object {
        private val TAG = BaseUtil.createTag(ElHeaterBleReadCommand::class.java)

        val receiveCharacteristicDevice = ParcelUuid.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val heatLevelModeChars = arrayOf('H', 'F', 'A')
        private const val normalHeatModeChar = 'H'
        private const val antiFreezeHeatModeChar = 'F'
        private const val autoHeatModeChar = 'A'
        const val antiFreezeValueNotSet = 0xFF
        const val maxRoomTemperatureValueNotSet = 0xFF
        const val eofChar = 0x04.toByte()

        val notifyCharacteristics = arrayListOf(receiveCharacteristicDevice)

    }

    /**
     * Decoded with the platform default charset, so for bytes outside ASCII the character count
     * and positions can differ from those of the raw array that the byte-based parsers index
     * directly.
     */
    private val strData = String(data)
    /**
     * Tries each mode letter with the four level codes in order and maps them to 0 through 3, so a
     * payload containing "F086" yields 2; it returns null when no combination appears.
     */
    fun parseHeatLevel(): Int? {
        for (charValue in heatLevelModeChars) {
            if (strData.contains(charValue+"000")) return 0
            if (strData.contains(charValue+"068")) return 1
            if (strData.contains(charValue+"086")) return 2
            if (strData.contains(charValue+"100")) return 3
        }
        return null
    }

    /**
     * A recognised level is required first, but the mode is then taken from the payload's first
     * character, not from the letter that matched the level code.
     */
    fun parseHeatMode(): HeatMode? {
        val lvl = parseHeatLevel() ?: return null
        return when (strData[0]) {
            normalHeatModeChar -> HeatMode.Normal
            autoHeatModeChar -> HeatMode.Auto
            antiFreezeHeatModeChar -> HeatMode.AntiFreeze
            else -> null
        }
    }

    fun parseMaxHeatTime() : Int? {
        val cmdPrefix = getMaxPowerTimeCmdPrefix
        if (!strData.contains(cmdPrefix)) return null
        // At least six bytes are needed because the value is built from bytes 4 and 5, with byte 5
        // passed first to BaseUtil.getSInt.
        if (data.size < cmdPrefix.length + 3) return null

        return BaseUtil.getSInt(data[cmdPrefix.length + 2], data[cmdPrefix.length + 1])
    }

    /**
     * Collects every character after the first three positions and stops at the 0x04 end marker;
     * if no marker is present, it returns the rest of the string.
     */
    fun parseSerialNumber() : String? {
        val cmdPrefix = getSerialNumberCmdPrefix
        if (!strData.contains(cmdPrefix)) return null

        val serial = StringBuilder()
        var i = 0
        strData.forEach {
            if(i >= cmdPrefix.length) {
                if (it.code.toByte() == eofChar) return serial.toString()
                serial.append(it)
            }
            i += 1
        }
        return serial.toString()
    }

    fun parseFirmwareVersion() : String? {
        val cmdPrefix = getFirmwareVersionCmdPrefix
        if (!strData.contains(cmdPrefix)) return null

        // Returns everything after the first three characters, whatever their encoding.
        return strData.substring(cmdPrefix.length)
    }

    fun parseAntiFreezeRawTemp() : Int?{
        val cmdPrefix = getAntiFreezeTempCmdPrefix
        if (!strData.contains(cmdPrefix)) return null

        try {
            if (data.size > cmdPrefix.length) {
                // Formatting the byte as two hex digits and parsing them back gives its unsigned
                // value, so byte 0x87 (-121 as a signed byte) becomes 135.
                val tempHex =(String.format("%02x", data[cmdPrefix.length] ))
                return tempHex.toInt(16)
            }
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "parseAntiFreezeRawTemp failed")
        }

        return null
    }

    fun parseMaxRoomRawTemp() : Int?{
        val cmdPrefix = getMaxRoomTempCmdPrefix
        if (!strData.contains(cmdPrefix)) return null


        try {
            if (data.size > cmdPrefix.length) {
                // Works the same way as the anti-freeze reader, giving 0 to 255 from the byte that
                // follows the three-letter prefix.
                val tempHex =(String.format("%02x", data[cmdPrefix.length] ))
                return tempHex.toInt(16)
            }
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "getTempMaxCmdPrefix failed")
        }

        return null
    }

    fun isTempSensorData(): Boolean {
        return strData.contains(getTempSensorCmdPrefix)
    }

    fun parseTempSensorMacAddress(): String? {
        if (!isTempSensorData()) return null
        // Requires 18 characters, which covers the three-letter prefix and 15 more.
        if (strData.length < 3 + 15) return null

        // Takes the last six raw bytes as the MAC, and rejects the all-FF and all-00 patterns as
        // having no sensor address.
        val mac = toMacString(data.takeLast(6).toByteArray())
        if (mac.equals("FF:FF:FF:FF:FF:FF", true) ||
            mac.equals("00:00:00:00:00:00", true)) return null

        return mac
    }

    fun parseTempSensorTemperature(): Double? {
        if (!isTempSensorData()) return null
        val len = 4
        val start = 4
        if (strData.length < start + len) return null
        // Reads characters 4 to 7 as a decimal number, and returns null when they do not parse.
        return strData.substring(start, start + len).toDoubleOrNull()
    }

    fun parseTempSensorBatVal(): Int? {
        if (!isTempSensorData()) return null
        val pos = 3
        if (strData.length < pos + 1) return null
        // The battery value is the raw byte at index 3 as a signed Int, so bytes above 0x7F come
        // out negative.
        return data[pos].toInt()
    }

    fun parseTempSensorRoomHumidity():  Double? {
        if (!isTempSensorData()) return null
        val len = 4
        val start = 8
        if (strData.length < start + len) return null
        // Reads characters 8 to 11 as a decimal number, and returns null when they do not parse.
        return strData.substring(start, start + len).toDoubleOrNull()
    }

    fun isPasswordValidated(): Boolean? {
        return isCommandOk(getValidatePasswordCmdPrefix)
    }

    fun isChangePasswordOk(): Boolean? {
        return isCommandOk(getChangePasswordCmdPrefix)
    }

    fun isSetMaxTimeOk(): Boolean? {
        return isCommandOk(setMaxPowerTimeCmdPrefix)
    }

    fun isSetAntiFreezeTempOk(antiFreezeActivated: Boolean): Boolean? {
        return isCommandOk(setAntiFreezeTmpCmdPrefix).let {
            // A "NO" reply is reported as success when anti-freeze is not activated; an "OK" reply
            // or no reply status passes through unchanged.
            if (it != null && !it && !antiFreezeActivated) return true
            return it
        }
    }

    fun isSetMaxRoomTempOk(): Boolean? {
        return isCommandOk(setMaxRoomTempCmdPrefix)
    }

    fun isDeactivatedTempSensorOk(): Boolean? {
        // Reuses the set-max-room-temperature reply check, so a deactivation is confirmed by that
        // same reply.
        return isSetMaxRoomTempOk()
    }

    fun isSetTimeModeOk(): Boolean? {
        // Payloads of three bytes or fewer return false instead of null.
        if (data.size <= 3) return false
        val dataWithoutCmdInfo = arrayListOf<Byte>()
        var byteCount = 0
        data.forEach {
            // Removes only the byte at index 3, then decodes the rest as UTF-8 and searches it for
            // the "STIOK" or "STINO" status.
            if (byteCount != 3) dataWithoutCmdInfo.add(it)
            byteCount += 1
        }
        val dataStr = dataWithoutCmdInfo.toByteArray().decodeToString()
        return isCommandOk(setTimeModeActivatedCmdPrefix, dataStr)
    }


    private fun toMacString(bytes: ByteArray): String {
        // Each byte becomes two uppercase hex digits, joined by colons.
        return bytes.joinToString(":") { "%02x".format(it).uppercase() }
    }

    private fun isCommandOk(requiredCmdPrefix: String) : Boolean? {
        return isCommandOk(requiredCmdPrefix, strData)
    }

    private fun isCommandOk(requiredCmdPrefix: String, receivedStr: String) : Boolean? {
        return if (receivedStr.contains(requiredCmdPrefix + "NO")) false
            else if (receivedStr.contains(requiredCmdPrefix + "OK")) true
            else null
    }

    fun parseRawHexTemp(rawHexTemp : Int) : Double {
        var tempVal = rawHexTemp
        var isNegative = false
        // Only values above 128 count as negative, so 128 itself decodes to 64.0; 135 becomes 7
        // half-degrees, which gives -3.5.
        if (rawHexTemp > 128) {
            isNegative = true
            tempVal = rawHexTemp - 128
        }
        val tempDouble = (tempVal * 0.5)
        return if (isNegative)  -tempDouble
            else tempDouble
    }
}
