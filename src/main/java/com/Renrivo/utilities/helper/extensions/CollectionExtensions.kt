/*
 * Converts between byte arrays and numbers or UUIDs, formats bytes as hex, and rotates arrays in
 * place. toUUID builds on toLong, and the shift functions change the receiver.
 */
package com.renrivo.utilities.helper.extensions

import java.nio.ByteBuffer
import java.util.UUID

fun ByteArray.toInt(): Int {
    // The bytes are read big-endian and padded with zeros on the left, so [01, 02] becomes 00 00
    // 01 02, which is 258. Short input is never sign-extended, so [FF] gives 255.
    var pos = 4 - this.size
    if(pos < 0)
        throw IllegalArgumentException("maximum of 4 bytes allowed")

    val tmp = ByteArray(Integer.BYTES)
    var srcPos = 0
    for(i in 0 until Integer.BYTES)
        tmp[i] = 0

    while (pos < Integer.BYTES)
        tmp[pos++] = this[srcPos++]

    return ByteBuffer.wrap(tmp).int
}

fun List<Byte>.toInt(): Int {
    return this.toByteArray().toInt()
}

fun ByteArray.toLong(): Long {
    var pos = 8 - this.size
    if(pos < 0)
        throw IllegalArgumentException("maximum of 8 bytes allowed")

    val tmp = ByteArray(java.lang.Long.BYTES)
    var srcPos = 0
    for(i in 0 until java.lang.Long.BYTES)
        tmp[i] = 0

    while (pos < java.lang.Long.BYTES)
        tmp[pos++] = this[srcPos++]

    return ByteBuffer.wrap(tmp).long
}

/**
 * Converts a [ByteArray] to a hex string (i.e. `23FF46FF`) or `"null"`.
 */
fun ByteArray?.toHexString(prefix: String = "", delimiter: String = ""): String {
    if(this == null) return "null"
    if (this.isEmpty()) return ""

    val sb = StringBuilder(this.count() * 6 + 1)

    for (b in this) {
        // Each byte adds the prefix, two uppercase digits and the delimiter. With prefix "0x" and
        // delimiter " ", [23, FF] gives "0x23 0xFF" once the trailing delimiter is cut.
        sb.append(String.format("%02X", b).let { prefix + it + delimiter })
    }

    // remove last delimiter
    if (delimiter.isNotEmpty() && sb.length > delimiter.length)
        sb.setLength(sb.length - delimiter.length)

    return sb.toString()
}

fun ByteArray?.toHexString(delimiter: String = ""): String {
    return toHexString("", delimiter)
}

fun ByteArray?.toUUID(): UUID {
    // Null or fewer than 16 bytes gives the all-zero UUID, and any bytes past 16 are ignored.
    return if(this == null ||this.size < 16) UUID(0,0) else UUID(this.sliceArray(0..7).toLong(), this.sliceArray(8..15).toLong())
}

fun <T> Array<T>.shiftRight(elements: Int) {
    // Rotates right, so [1,2,3,4,5] shifted by 2 becomes [4,5,1,2,3]. A count of zero, or one at
    // least the size, leaves the array unchanged.
    if(elements >= this.size)
        return

    // The tail is saved first because the backward copy overwrites it.
    val tmp = this.copyOfRange(this.size - elements, this.size)

    for(i in this.size - elements-1 downTo 0)
        this[i + elements] = this[i]

    for (i in tmp.indices)
        this[i] = tmp[i]
}

fun <T> Array<T>.shiftLeft(elements: Int) {
    // Rotates left, so [1,2,3,4,5] shifted by 2 becomes [3,4,5,1,2].
    if(elements >= this.size)
        return

    val tmp = this.copyOfRange(0, elements)

    for(i in 0 until  this.size - elements)
        this[i] = this[i + elements]

    for (i in tmp.indices)
        this[this.size - elements + i] = tmp[i]
}
