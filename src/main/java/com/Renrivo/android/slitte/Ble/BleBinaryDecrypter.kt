/*
 * Decodes a binary BLE response into a BleResult and provides the byte, hex and MAC helpers shared
 * with the encoder. A single cursor, dataIdx, walks the buffer: a response byte, a command byte
 * and a flags byte come first. Bits 0, 1 and 2 of the flags byte then select a device block, a
 * WLAN MAC block and an access-point block, in that order. Each block reads from the cursor and
 * moves it forward.
 */
package com.Renrivo.android.slitte.Ble

import com.Renrivo.android.chayns.calls.data.BleAccessPoint
import com.Renrivo.android.chayns.calls.data.BleDevice
import com.Renrivo.android.chayns.calls.data.BleResult
import com.google.gson.Gson
import com.renrivo.utilities.logger.Log
import java.math.BigInteger

class BleBinaryDecrypter(prefixLength: Int = 0) {
    /**
     * Starts after any prefix bytes. Each decode advances it and never resets it, so afterwards it
     * points past the last field read.
     */
    var dataIdx: Int = prefixLength

    companion object {
        private val TAG = BleServerService.TAG + ", " + BleBinaryDecrypter::class.java.simpleName

        val macSeparator = ":"
        val gson = Gson()

        fun setBit(bitPos: Int): Byte {
            return (1 shl bitPos).toByte()
        }

        fun setBit(b: Byte, bitPos: Int): Byte {
            return (b.toInt() or setBit(bitPos).toInt()).toByte()
        }

        fun isBitSet(b: Byte, bitPos: Int): Boolean {
            return b.toInt() and (1 shl bitPos) != 0
        }

        fun byteArrayToHex(a: ByteArray?): String {
            a ?: return ""
            val sb = StringBuilder(a.size * 2)
            for (b in a) {
                // Each byte gets a leading space, so [0x0a, 0x1b] gives " 0A 1B".
                sb.append(String.format(" %02x", b).uppercase())
            }
            return sb.toString()
        }

        fun convertToHex(number: Byte): String {
            return String.format("%02x", number).uppercase()
        }

        fun getMacString(byte0: Byte, byte1: Byte, byte2: Byte, byte3: Byte, byte4: Byte, byte5: Byte): String {
            return "${convertToHex(byte0)}:${convertToHex(byte1)}:${convertToHex(byte2)}:${convertToHex(byte3)}:${convertToHex(byte4)}:${convertToHex(byte5)}"
        }

        fun convertMacAddress(mac: ByteArray): String {
            val sb = StringBuilder(18)
            for (b in mac) {
                if (sb.isNotEmpty()) {
                    sb.append(':')
                }
                // Unlike getMacString, this gives lowercase pairs with no leading space, e.g.
                // "0a:1b:…".
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        }

        /**
         * Parses a mac address like "AA:BB:CC:DD:EE:FF" into its bytes
         */
        fun parseMacAddress(macAddress: String): ByteArray {
            val parts = macAddress.split(Regex(macSeparator)).toTypedArray()
            val bytes = ByteArray(parts.size)
            for (i in parts.indices) {
                // For values of 0x80 or more, BigInteger adds a sign byte: "FF" gives [0x00,
                // 0xFF]. Taking the last byte gives the value itself in both cases.
                val temp = BigInteger(parts[i], 16).toByteArray()
                bytes[i] = temp[temp.size - 1]
            }
            return bytes
        }

        fun addStringWithLength(res: ArrayList<Byte>, strToAdd: String?) {
            strToAdd?.let {
                res.add(it.length.toByte())
                for (i in it.indices) {
                    // The length byte counts chars, and each char keeps only its low 8 bits, so
                    // one char is one byte on the wire.
                    res.add(it[i].code.toByte())
                }
            } ?: run {
                res.add(0)
            }
        }

        fun replaceSpecialChar(str: String): String {
            return str.replace("\uFFAE", "®")
        }

        fun toUByte(v: Byte): Int = v.toInt() and 0xFF

        /**
         * Extract string
         * * first byte represents the length
         * * remaining bytes are the string itself
         * * the string has the length of given first byte
         *
         * @param data The byte array to extract string from
         * @param dataIdx The index of the byte array which represents the first byte (length of string) of the string
         * @return return extracted string
         */
        private fun extractString(data: ByteArray, dataIdx: Int): String {
            val length = data[dataIdx]
            val stringBuilder1 = java.lang.StringBuilder()
            // The range runs from the byte after the length byte to dataIdx + length inclusive,
            // which is exactly length bytes.
            for (i in (dataIdx+1) .. (dataIdx + length)) {
                stringBuilder1.append(data[i].toInt().toChar())
            }
            val extractedString = stringBuilder1.toString()
            return replaceSpecialChar(extractedString)
        }
    }

    fun decryptBinaryToBleResult(data: ByteArray): BleResult? {
        return try {
            // The three header bytes after the prefix (response, command, flags) must exist before
            // anything is read.
            if (data.size < dataIdx + 3) {
                return null
            }
            val isRsp = data[dataIdx++]
            val command = data[dataIdx++]
            val isBleConfigSet = isBitSet(data[dataIdx], 0)
            val isWifiConfigSet = isBitSet(data[dataIdx], 1)
            val isAccessPointConfigSet = isBitSet(data[dataIdx], 2)
            val result = BleResult(isRsp.toInt())
            result.setResult(command.toInt())
            // The cursor now sits on the first block byte. With no prefix, the header is bytes 0–2
            // and the device flags are byte 3.
            dataIdx++

            if (isBleConfigSet) {
                val useWifi = isBitSet(data[dataIdx], 0)
                val active = isBitSet(data[dataIdx], 1)
                val internetConnected = isBitSet(data[dataIdx], 2)
                val dhcp = isBitSet(data[dataIdx], 3)
                val canListenBleDfu = isBitSet(data[dataIdx], 4)
                val hasOnlineAccessPoint = isBitSet(data[dataIdx], 5)
                val hasOnlineInterface = isBitSet(data[dataIdx], 6)
                // Pre-increment is used because the cursor still sits on the flags byte. With no
                // prefix, the MAC is bytes 4–9, and the cursor ends on byte 9.
                val wlanMacAddress = getMacString(data[++dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx], data[++dataIdx])
                // Stepping past the last MAC byte, the manufacturer's length byte is at 10.
                val manufacturer = extractString(data, ++dataIdx)
                // The replacement keeps one char per byte, so the decoded length still matches the
                // bytes consumed.
                dataIdx += manufacturer.length + 1
                val model = extractString(data, dataIdx)
                dataIdx += model.length + 1
                val serialNumber = extractString(data, dataIdx)
                dataIdx += serialNumber.length + 1
                // dhcp is reported only when bit 5 is set, and canListenBleDfu only when bit 6 is
                // set. Otherwise both are null.
                val bleDevice = BleDevice(model, wlanMacAddress, manufacturer, serialNumber, useWifi, active, internetConnected, if (hasOnlineAccessPoint) dhcp else null, if (hasOnlineInterface) canListenBleDfu else null)
                result.setBleDevice(bleDevice)
            }

            if (isWifiConfigSet) {
                // Post-increment is used here because the cursor already points at the first MAC
                // byte.
                val mac = getMacString(data[dataIdx++], data[dataIdx++], data[dataIdx++], data[dataIdx++], data[dataIdx++], data[dataIdx++])
                result.setWlanMacAddress(mac)
            }

            if (isAccessPointConfigSet) {
                val active = isBitSet(data[dataIdx], 0)
                val signalLevel = data[++dataIdx]
                val securityType = data[++dataIdx]
                val name = extractString(data, ++dataIdx)
                dataIdx += name.length + 1
                result.setAccessPoint(BleAccessPoint(name, securityType.toInt(), signalLevel.toInt(), active))
            }
            Log.v(TAG, "decrypted OK, dataIdx: $dataIdx, binary data: ${byteArrayToHex(data)}\nresult: ${gson.toJson(result)}")
            result
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to decrypt, binary data: ${byteArrayToHex(data)}")
            null
        }
    }
}
