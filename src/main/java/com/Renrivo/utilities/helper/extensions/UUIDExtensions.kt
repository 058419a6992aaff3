/*
 * Reports a UUID as empty when both 64-bit halves are zero, and joins the high half then the low
 * half into one byte array.
 */
package com.renrivo.utilities.helper.extensions

import java.util.UUID

fun UUID.isEmpty() = mostSignificantBits == 0L && leastSignificantBits == 0L
fun UUID.isNotEmpty() = !isEmpty()

fun UUID.getBytes(): ByteArray {
	return mostSignificantBits.toByteArray() + leastSignificantBits.toByteArray()
}
