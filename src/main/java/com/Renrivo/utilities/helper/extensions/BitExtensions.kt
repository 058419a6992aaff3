package com.renrivo.utilities.helper.extensions

import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.experimental.xor

/**
 * Returns `true` if the bit at position [bitIndex] is set within the byte data type.
 * [bitIndex] must be within range 0..7, otherwise an [IllegalArgumentException] is thrown.
 * For example we have a byte data of binary value of 00111001.
 * Bit at index 3 and 0 is set so it will return true, otherwise it returns false.
 */
fun Byte.isSet(bitIndex: Int): Boolean {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // Infix `and` binds tighter than `>`, so the masked value is compared. toInt sign-extends, but
    // the mask keeps only the tested bit, so bit 7 of -128 reads true.
    return this.toInt() and (1 shl bitIndex) > 0
}

/**
 * Returns byte value with bit at position [bitIndex] set.
 * [bitIndex] must be within range 0..7, otherwise an [IllegalArgumentException] is thrown.
 */
fun Byte.set(bitIndex: Int): Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // (1 shl 7).toByte() is -128, so bit 7 is set through the signed byte.
    return (this or (1 shl bitIndex).toByte())
}

/**
 * Returns byte value with bit at position [bitIndex] set / unset according to [value].
 * [bitIndex] must be within range 0..7, otherwise an [IllegalArgumentException] is thrown.
 */
fun Byte.set(bitIndex: Int, value: Boolean): Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    return if (value) {
        set(bitIndex)
    } else {
        clear(bitIndex)
    }
}

/**
 * Returns byte value with bit at position [bitIndex] cleared.
 * [bitIndex] must be within range 0..7, otherwise an [IllegalArgumentException] is thrown.
 */
fun Byte.clear(bitIndex: Int): Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // toByte keeps the low 8 bits of the inverted mask, so bitIndex 2 gives 0xFB and clears only
    // that bit.
    return (this and (1 shl bitIndex).inv().toByte())
}

/**
 * Returns byte value with bit at position [bitIndex] toggled.
 * [bitIndex] must be within range 0..7, otherwise an [IllegalArgumentException] is thrown.
 */
fun Byte.toggle(bitIndex: Int): Byte {
    if (bitIndex < 0 || bitIndex > 7) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // XOR with the single-bit mask flips only that bit. Toggling twice restores the byte.
    return (this xor (1 shl bitIndex).toByte())
}

/**
 * Returns `true` if the bit at position [bitIndex] is set within the byte data type.
 * [bitIndex] must be within range 0..8*byteCount-1, otherwise an [IllegalArgumentException] is thrown.
 * For example we have a byte data of binary value of 00111001.
 * Bit at index 3 and 0 is set so it will return true, otherwise it returns false.
 */
fun ByteArray.isSet(bitIndex: Int): Boolean {
    // An empty array throws for every index.
    if (this.isEmpty() || bitIndex < 0 || bitIndex > 8 * this.size - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // Bit 0 is the lowest bit of element 0. For example, bitIndex 10 addresses element 1, bit 2.
    val idx = bitIndex / 8
    return this[idx].isSet(bitIndex - 8 * idx)
}

/**
 * Sets bit at position [bitIndex].
 * [bitIndex] must be within range 0..8*byteCount-1, otherwise an [IllegalArgumentException] is thrown.
 */
fun ByteArray.set(bitIndex: Int) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > 8 * this.size - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    val idx = bitIndex / 8
    this[idx] = this[idx].set(bitIndex - 8 * idx)
}

/**
 * Sets / clears bit at position [bitIndex] according to [value].
 * [bitIndex] must be within range 0..8*byteCount-1, otherwise an [IllegalArgumentException] is thrown.
 */
fun ByteArray.set(bitIndex: Int, value: Boolean) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > 8 * this.size - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    // set and clear check the range again.
    if (value) set(bitIndex)
    else clear(bitIndex)
}

/**
 * Clears bit at position [bitIndex].
 * [bitIndex] must be within range 0..8*byteCount-1, otherwise an [IllegalArgumentException] is thrown.
 */
fun ByteArray.clear(bitIndex: Int) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > 8 * this.size - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    val idx = bitIndex / 8
    this[idx] = this[idx].clear(bitIndex - 8 * idx)
}

/**
 * Toggles bit at position [bitIndex].
 * [bitIndex] must be within range 0..8*byteCount-1, otherwise an [IllegalArgumentException] is thrown.
 */
fun ByteArray.toggle(bitIndex: Int) {
    if (this.isEmpty() || bitIndex < 0 || bitIndex > 8 * this.size - 1) {
        throw IllegalArgumentException("`bitIndex` between 0 and 7 expected")
    }
    val idx = bitIndex / 8
    this[idx] = this[idx].toggle(bitIndex - 8 * idx)
}
