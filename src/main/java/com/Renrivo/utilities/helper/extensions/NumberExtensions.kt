package com.renrivo.utilities.helper.extensions

/**
 * Converts an [Int] into a byteArray of the [bits] specified.
 * [bits] must be lower than or equal to [Int.SIZE_BITS] and be a multiple of [Byte.SIZE_BITS]
 */
fun Int.toByteArray(bits: Int = Int.SIZE_BITS): ByteArray {
    if (Byte.SIZE_BITS > bits || Int.SIZE_BITS < bits) {
        throw IllegalArgumentException("'bits' must be in range ${Byte.SIZE_BITS}..${Int.SIZE_BITS}")
    }
    if (bits % Byte.SIZE_BITS != 0) {
        throw IllegalArgumentException("'bits' must be multiple of ${Byte.SIZE_BITS}")
    }

    // Bytes are filled low-first, then reversed to big-endian. Higher bytes are dropped:
    // 0x12345678 with 16 bits gives [0x56, 0x78].
    val size = bits / Byte.SIZE_BITS
    var value = this
    val byteArray = ByteArray(size)
    for (i in 0 until size) {
        byteArray[i] = 0
    }
    for (i in 0 until size) {
        byteArray[i] = (value and 0xff).toByte()
        value = value shr Byte.SIZE_BITS
    }

    return byteArray.reversedArray()
}

/**
 * Converts an [Long] into a byteArray of the [bits] specified.
 * [bits] must be lower than or equal to [Long.SIZE_BITS] and be a multiple of [Byte.SIZE_BITS]
 */
fun Long.toByteArray(bits: Int = Long.SIZE_BITS): ByteArray {
    if (Byte.SIZE_BITS > bits || Long.SIZE_BITS < bits) {
        throw IllegalArgumentException("'bits' must be in range ${Byte.SIZE_BITS}..${Long.SIZE_BITS}")
    }
    if (bits % Byte.SIZE_BITS != 0) {
        throw IllegalArgumentException("'bits' must be multiple of ${Byte.SIZE_BITS}")
    }

    val size = bits / Byte.SIZE_BITS
    var value = this
    val byteArray = ByteArray(size)
    for (i in 0 until size) {
        byteArray[i] = 0
    }
    for (i in 0 until size) {
        byteArray[i] = (value and 0xFF).toByte()
        value = value shr Byte.SIZE_BITS
    }

    return byteArray.reversedArray()
}

/**
 * Returns a string conversion of the current [Byte] to a binary representation using a [pad]
 */
fun Byte.toBinaryString(pad: Int = 8): String {
    // Adding 256 maps negative bytes to 0..255, so -1 prints as "11111111" rather than "-1".
    val ret: String = this.toInt().let { if (it < 0) it + 256 else it }.toString(2)

    return ret.padStart(pad, '0')
}

fun Byte.toHexString(): String {
    // Digits are lowercase: -16 gives "f0". ByteArray.toHexString uses uppercase.
    val ret: String = this.toInt().let { if (it < 0) it + 256 else it }.toString(16)

    return ret.padStart(2, '0')
}

/**
 * Clamps into min..max. When min > max, values below min return min.
 */
fun Int.range(min: Int, max: Int): Int {
    if(this < min)
        return min

    if(this > max)
        return max

    return this
}
