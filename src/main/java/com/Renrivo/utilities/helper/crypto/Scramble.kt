package com.renrivo.utilities.helper.crypto

import com.renrivo.utilities.helper.extensions.hexToByte
import com.renrivo.utilities.helper.extensions.hexToByteArray
import com.renrivo.utilities.helper.extensions.isImei
import com.renrivo.utilities.helper.extensions.isMac
import com.renrivo.utilities.helper.extensions.isPersonId
import com.renrivo.utilities.helper.extensions.toByteArray
import com.renrivo.utilities.helper.extensions.toHexString
import com.renrivo.utilities.helper.extensions.toInt
import com.renrivo.utilities.helper.extensions.toLong
import com.renrivo.utilities.helper.extensions.toUUID
import java.util.UUID
import kotlin.experimental.and
import kotlin.experimental.or

object Scramble {

    // 4-byte mix values added to the PersonId bytes
    private val pidMix = ByteArray(4)

    // 256-entry key table
    private val pidKey = ByteArray(256)

    /**
     * Scrambles (encrypts) a PersonId to a byte array of size [size]
     * @param personId The unscrambled PersonId, e.g. 123-45678
     * @param size The size of the byte array, has to be at least 4
     * @return The scrambled PersonId
     */
    @JvmStatic
    fun scramblePersonId(personId: String?, size: Int): ByteArray {
        if (!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")
        if (size < 4)
            throw IllegalArgumentException("Parameter 'size' has to be 4 or greater")
        val data = Random.generateRandom(size)

        // Size 4 gives offset 0, 5 to 10 gives 1, and 11 or more gives 4. unscramblePersonId
        // applies the same rule to data.size, so the array length must be kept.
        val startIndex = when {
            size - 4 > 6 -> 4
            size - 4 > 0 -> 1
            else -> 0
        }

        val personIdHex = personId!!.replace("-", "")
        // Example: "123-45678" becomes hex "12345678", stored as 78 56 12 34 with pidMix added.
        // toByte wraps the sum mod 256, and the subtraction in unscramblePersonId undoes it.
        data[startIndex] = personIdHex.substring(6, 8).hexToByte().plus(pidMix[0]).toByte()
        data[startIndex + 1] = personIdHex.substring(4, 6).hexToByte().plus(pidMix[1]).toByte()
        data[startIndex + 2] = personIdHex.substring(0, 2).hexToByte().plus(pidMix[2]).toByte()
        data[startIndex + 3] = personIdHex.substring(2, 4).hexToByte().plus(pidMix[3]).toByte()

        return data
    }

    /**
     * Unscramble (decrypt) a scrambled PersonId
     * @param data The scrambled PersonId
     * @return the unscrambled PersonId, e.g. 123-45678
     */
    @JvmStatic
    fun unscramblePersonId(data: ByteArray): String {
        if (data.size < 4)
            throw IllegalArgumentException("The size of 'data' has to be 4 or greater")

        val startIndex = when {
            data.size - 4 > 6 -> 4
            data.size - 4 > 0 -> 1
            else -> 0
        }

        val result = ByteArray(4) { _ -> 0 }

        // Restores the order 12 34 56 78, whose 8 hex digits are split back as 3 + 5.
        result[0] = (data[startIndex + 2] - pidMix[2]).toByte()
        result[1] = (data[startIndex + 3] - pidMix[3]).toByte()
        result[2] = (data[startIndex + 1] - pidMix[1]).toByte()
        result[3] = (data[startIndex] - pidMix[0]).toByte()

        val personId = result.toHexString()
        return "${personId.substring(0, 3)}-${personId.substring(3)}"
    }

    /**
     * Scrambles (encrypts) a PersonId to a byte array of size [size] - Advanced
     * @param personId The unscrambled PersonId, e.g. 123-45678
     * @param size The size of the byte array, has to be at least 6
     * @return The scrambled PersonId
     */
    @JvmStatic
    fun scramblePersonIdAdv(personId: String?, size: Int): ByteArray {
        if (!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")
        if (size < 6)
            // Below 6 bytes there is no room for both seed bytes and the id, so the plain scheme
            // is used. unscramblePersonIdAdv falls back on the same rule.
            return scramblePersonId(personId, size)
        val data = Random.generateRandom(size)

        val personIdHex = personId!!.replace("-", "")
        data[2] = personIdHex.substring(6, 8).hexToByte()
        data[3] = personIdHex.substring(4, 6).hexToByte()
        data[4] = personIdHex.substring(0, 2).hexToByte()
        data[5] = personIdHex.substring(2, 4).hexToByte()
        // Bytes 0 and 1 stay random and choose the key start, so the same id scrambles differently
        // each time. Every byte from 2 on, random padding included, is XORed with consecutive
        // pidKey entries.
        var keyStart = getKeyStart(data[0], data[1])

        for (i in 2 until data.size) {
            data[i] = ((data[i].toInt() xor pidKey[keyStart].toInt()) % 256).toByte()
            // Wraps the key index so it stays within the 256-entry table.
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }

        return data
    }

    /**
     * Unscramble (decrypt) a scrambled PersonId - Advanced
     * @param data The scrambled PersonId
     * @return the unscrambled PersonId, e.g. 123-45678
     */
    @JvmStatic
    fun unscramblePersonIdAdv(data: ByteArray): String {
        if (data.size < 6)
            return unscramblePersonId(data)

        // Decrypts the caller's array in place.
        var keyStart = getKeyStart(data[0], data[1])

        for (i in 2 until data.size) {
            data[i] = ((data[i].toInt() xor pidKey[keyStart].toInt()) % 256).toByte()
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }

        val result = ByteArray(4) { _ -> 0 }

        result[0] = data[4]
        result[1] = data[5]
        result[2] = data[3]
        result[3] = data[2]

        val personId = result.toHexString()
        return "${personId.substring(0, 3)}-${personId.substring(3)}"
    }

    /**
     * Scrambles (encrypts) a DeviceId to a byte array of size [size]
     * @param deviceId The unscrambled DeviceId, e.g. 0000000000000042 or 0a1b2c3d4e5f
     * @param size The size of the byte array, has to be at least 8
     * @return The scrambled DeviceId
     */
    @JvmStatic
    fun scrambleDeviceId(deviceId: String, size: Int): ByteArray {
        if (size < 8)
            throw IllegalArgumentException("Parameter 'size' has to be 8 or greater")

        val data = Random.generateRandom(size)

        // The "8000" prefix makes a 12-hex-digit MAC 8 bytes long, like an IMEI stored as a Long.
        // It also sets the high bit that unscrambleDeviceId tests to tell the two apart.
        val deviceIdArray = when {
            deviceId.isImei() -> deviceId.toLong().toByteArray()
            else -> "8000$deviceId".hexToByteArray()
        }

        // Size 8 has no spare byte, so the key start is fixed at 0x42. Size 9 seeds it from byte
        // 0, and size 10 or more from bytes 0 and 1.
        val startIndex = when {
            data.size > 9 -> 2
            data.size > 8 -> 1
            else -> 0
        }

        var keyStart = when {
            startIndex > 1 -> getKeyStart(data[0], data[1])
            startIndex > 0 -> getKeyStart(data[0])
            else -> 0x42
        }

        for (i in deviceIdArray.indices) {
            data[i + startIndex] =
                ((deviceIdArray[i].toInt() xor pidKey[keyStart].toInt()) % 256).toByte()
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }
        return data
    }

    /**
     * Unscramble (decrypt) a scrambled DeviceId
     * @param data The scrambled DeviceId
     * @return the unscrambled DeviceId, e.g. 0000000000000042 or 0a1b2c3d4e5f
     */
    @JvmStatic
    fun unscrambleDeviceId(data: ByteArray): String {
        if (data.size < 8)
            throw IllegalArgumentException("The size of 'data' has to be 8 or greater")

        val startIndex = when {
            data.size > 9 -> 2
            data.size > 8 -> 1
            else -> 0
        }

        var keyStart = when {
            startIndex > 1 -> getKeyStart(data[0], data[1])
            startIndex > 0 -> getKeyStart(data[0])
            else -> 0x42
        }

        // Decrypts the caller's array in place. Trailing random bytes are XORed too but discarded.
        for (i in startIndex until data.size) {
            data[i] = ((data[i].toInt() xor pidKey[keyStart].toInt()) % 256).toByte()
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }

        val result = ByteArray(8) { _ -> 0 }

        for (i in 0 until 8) {
            result[i] = data[i + startIndex]
        }

        // A 15-digit IMEI is below 10^15, so its leading byte has the high bit clear. Only the
        // "8000" MAC prefix sets that bit.
        return if (result[0].toInt() and 0x80 != 0) {
            result.sliceArray(2 until 8).toHexString()
        } else {
            result.toLong().toString().padStart(15, '0')
        }
    }

    /**
     * Scrambles (encrypts) a PersonId to a UUID
     * @param personId The unscrambled PersonId, e.g. 123-45678
     * @return The scrambled PersonId
     */
    @JvmStatic
    fun scramblePersonId(personId: String): UUID {
        if (!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")

        val result = ByteArray(4) { _ -> 0 }

        val personIdHex = personId.replace("-", "")

        result[0] = personIdHex.substring(0, 2).hexToByte()
        result[1] = personIdHex.substring(2, 4).hexToByte()
        result[2] = personIdHex.substring(4, 6).hexToByte()
        result[3] = personIdHex.substring(6, 8).hexToByte()

        return encryptBytes(result)
    }

    /**
     * Unscramble (decrypt) a scrambled PersonId
     * @param value The scrambled PersonId
     * @return the unscrambled PersonId, e.g. 123-45678
     */
    @JvmStatic
    fun unscramblePersonId(value: UUID): String {
        // The first four decrypted bytes are the hex pairs of the id, e.g. 12 34 56 78 for
        // 123-45678.
        val result = decryptBytes(value).sliceArray(0..3).toHexString()
        return "${result.substring(0, 3)}-${result.substring(3)}"
    }

    /**
     * Scrambles (encrypts) a DeviceId to a UUID
     * @param deviceId The unscrambled DeviceId, e.g. 0000000000000042 or 0a1b2c3d4e5f
     * @return The scrambled DeviceId
     */
    @JvmStatic
    fun scrambleDeviceId(deviceId: String): UUID {
        if (!deviceId.isImei() && !deviceId.isMac())
            throw IllegalArgumentException("Parameter 'deviceId' is not a valid deviceId")

        val data = when {
            deviceId.isImei() -> deviceId.toLong().toByteArray()
            else -> "8000$deviceId".hexToByteArray()
        }

        return encryptBytes(data)
    }

    /**
     * Unscramble (decrypt) a scrambled DeviceId
     * @param value The scrambled DeviceId
     * @return the unscrambled DeviceId, e.g. 0000000000000042 or 0a1b2c3d4e5f
     */
    @JvmStatic
    fun unscrambleDeviceId(value: UUID): String {
        val data = decryptBytes(value).sliceArray(0..7)

        return if (data[0].toInt() and 0x80 != 0) {
            data.sliceArray(2 until data.size).toHexString()
        } else {
            data.toLong().toString().padStart(15, '0')
        }
    }

    /**
     * Scrambles (encrypts) a PersonId to major & minor values
     * @param personId The unscrambled PersonId, e.g. 123-45678
     * @return The scrambled PersonId as major and minor values
     */
    @JvmStatic
    fun scramblePersonIdToMajorMinor(personId: String): Pair<Int, Int> {
        if (!personId.isPersonId())
            throw IllegalArgumentException("Parameter 'personId' is not a personId")

        // the low 5 bits are kept free for the random key offset
        val data = personId.replace("-", "").toInt().shl(5).toByteArray(32)

        // Up to 99,999,999 is below 2^27 (134,217,728), so the shifted id fits in 32 bits. iv is
        // 0..31: an odd iv gives key starts 43..73, an even one 65..95.
        val iv = Random.generateRandom(1)[0].toInt().and(31).toByte()

        var keyStart = when {
            iv.toInt() and 1 == 1 -> iv + 42
            else -> iv + 65
        }
        for (i in 0..3) {
            data[i] = data[i].toInt().xor(pidKey[keyStart].toInt()).rem(256).toByte()
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }

        // Replaces the low 5 bits with the plain iv so unscramblePersonId can recover the key
        // start. The XORed top 3 bits are kept.
        data[3] = iv.or(data[3].and(224.toByte()))

        val major = data.sliceArray(0..1).toInt()
        val minor = data.sliceArray(2..3).toInt()

        return Pair(major, minor)
    }

    /**
     * Unscramble (decrypt) a scrambled PersonId from major & minor values
     * @param major The scrambled major value
     * @param minor The scrambled minor value
     * @return the unscrambled PersonId, e.g. 123-45678
     */
    @JvmStatic
    fun unscramblePersonId(major: Int, minor: Int): String {
        val data = major.toByteArray(16) + minor.toByteArray(16)

        // The iv is read before decrypting. The XOR then turns those 5 bits into filler that
        // shr(5) drops.
        val iv = data[3].and(31)
        var keyStart = when {
            iv.toInt() and 1 == 1 -> iv + 42
            else -> iv + 65
        }

        for (i in 0..3) {
            data[i] = data[i].toInt().xor(pidKey[keyStart].toInt()).rem(256).toByte()
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }

        val resultArray = data.toInt().shr(5).toByteArray()
        // shr(5) sign-extends when the top bit was set, so the leading byte is masked to 3 bits,
        // leaving the 27 bits of the id.
        resultArray[0] = resultArray[0].and(7)

        // Padded to 8 decimal digits, e.g. 1234567 gives "012-34567".
        val result = resultArray.toInt().toString().padStart(8, '0')

        return "${result.substring(0, 3)}-${result.substring(3)}"
    }

    /**
     * Encrypts up to 15 bytes to UUID
     * @param value The data to encrypt
     * @return the encrypted data
     */
    @JvmStatic
    fun encryptBytes(value: ByteArray): UUID {
        if (value.size > 15)
            throw IllegalArgumentException("The data to pack must not exceed 15 bytes")
        var offset: Byte = 0
        var usedLengthPrefix = false

        val data = Random.generateRandom(16)
        var offset1 = 0
        // Filled from byte 15 down. value[0..6] go to bytes 15..9, and value[7] is split between
        // the low nibbles of bytes 8 and 6. Byte 8 comes first in this order, so its high nibble
        // is saved in offset. value[8] goes to byte 7 and value[9..14] to bytes 5..0. Positions
        // not reached keep their random bytes.
        for (i1 in data.size - 1 downTo 0) {
            if (i1 == 6) {
                data[i1] =
                    (data[i1].and(0xF0.toByte())).or(offset).toByte()
            } else if (i1 == 8) {
                if (offset1 < value.size) {
                    data[i1] = data[i1].and(0xF0.toByte()).or((value[offset1].and(0x0F)))
                    offset = (value[offset1++].toInt() shr 4).and(0x0F).toByte()
                }
            } else {
                if (offset1 < value.size) {
                    data[i1] = value[offset1++]
                }
            }
        }

        // A 15-byte value fills every spare byte, so no random byte is left to seed the key and
        // 0x42 is used. 14 bytes leave byte 0 random, and shorter values leave bytes 0 and 1.
        // These leading bytes are not XORed, so decryption can read them as the seed.
        val localOffset = when {
            value.size == 15 -> 0
            value.size == 14 -> {
                usedLengthPrefix = true
                1
            }
            else -> 2
        }

        var keyStart = when {
            localOffset > 1 -> {
                usedLengthPrefix = true
                getKeyStart(data[0], data[1])
            }
            localOffset > 0 -> getKeyStart(data[0])
            else -> 0x42
        }

        for (i in localOffset until data.size) {
            data[i] = ((data[i].toInt() xor pidKey[keyStart].toInt()) % 256).toByte()
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }

        // The high nibble of byte 8 records the offset for decryptBytes: 0x60 for 2, 0x40 for 1,
        // 0x20 for 0.
        val prefix = when {
            localOffset == 2 -> 0x60
            usedLengthPrefix -> 0x40
            else -> 0x20
        }.toByte()

        // The version nibble and the offset prefix are written after the XOR pass, so decryptBytes
        // can read the prefix without the key. The XORed high nibbles of bytes 6 and 8 are lost,
        // which is why only their low nibbles carry data.
        data[6] = 0x40.toByte().or(data[6].and(0x0F))
        data[8] = prefix.or(0x0F.and(data[8].toInt()).toByte())

        return data.toUUID()
    }

    /**
     * Decrypts a UUID to 15 bytes
     * @param value The data to decrypt
     * @return the decrypted data
     */
    @JvmStatic
    fun decryptBytes(value: UUID): ByteArray {
        var data = value.mostSignificantBits.toByteArray() + value.leastSignificantBits.toByteArray()

        // Any high nibble other than 0x60 or 0x40 means every byte was XORed, starting from key
        // index 0x42.
        val isLenPrefix = ((0 or (0xF0 and data[8].toInt()))).toByte()

        val localOffset = when (isLenPrefix) {
            0x60.toByte() -> 2
            0x40.toByte() -> 1
            else -> 0
        }

        var keyStart = when {
            localOffset > 1 -> getKeyStart(data[0], data[1])
            localOffset > 0 -> getKeyStart(data[0])
            else -> 0x42
        }

        for (i in localOffset until data.size) {
            data[i] = ((data[i].toInt() xor pidKey[keyStart].toInt()) % 256).toByte()
            keyStart = if (keyStart + 1 > 255) 0 else keyStart + 1
        }

        val result = ByteArray(15) { _ -> 0 }

        var offset = 0
        // Reverses the packing order of encryptBytes. Byte 6 is skipped because its low nibble is
        // rebuilt together with byte 8. Bytes past the original length are random filler, so
        // callers slice off what they stored.
        for (i in result.size downTo 0) {
            when (i) {
                8 -> {
                    result[offset++] =
                        (((data[6].and(0xF).toInt() shl 4) or data[8].and(0xF).toInt()).toByte())
                }
                6 -> {}
                else -> {
                    result[offset++] = data[i]
                }
            }
        }

        return result
    }

    /**
     * Passing 0, which is even, makes the two-byte form use b0 as the start.
     */
    private fun getKeyStart(b0: Byte): Int {
        return getKeyStart(0, b0)
    }

    /**
     * Calculates the start index into the key table.
     * @return The start index
     */
    private fun getKeyStart(b0: Byte, b1: Byte): Int {
        // An odd b0 is used, otherwise b1. A negative byte is shifted into 0..255, e.g. 0xFD (-3)
        // gives 253.
        val result = when {
            b0 % 2 != 0 -> b0.toInt()
            else -> b1.toInt()
        }

        return when {
            result < 0 -> result.plus(256)
            else -> result
        }
    }
}
