/*
 * Parses and checks string forms of hex, UUIDs and identifier formats, and escapes text for use in
 * JSON. The top-level regexes are shared by the hex parsers and the is-checks.
 */
package com.renrivo.utilities.helper.extensions

import java.util.UUID

/**
 * The star also accepts an empty string, and matches() requires the whole string to fit, so the
 * parsers check length separately.
 */
val hexPattern = Regex("[0-9a-fA-F]*")
val pidPattern = Regex("^[0-9]{3}-[0-9]{5}$")
val imeiPattern = Regex("^[0-9]{15}$")
/**
 * A separator is optional after each pair and the two kinds may be mixed, so both 001A2B3C4D5E and
 * 00-1A:2B-3C:4D:5E match.
 */
val macPattern = Regex("^([0-9a-fA-F]{2}[-:]?){6}$")

fun String?.toUUIDSafe(): UUID {
    return try {
            // Any failure yields the all-zero UUID, including null input or a malformed string.
            UUID.fromString(this)
        } catch (ex: Exception) {
            UUID(0, 0)
        }
}

infix fun String?.hexToByteArray(remove: String): ByteArray {
    if (this.isNullOrEmpty())
        throw IllegalArgumentException("The string cannot be null or empty.")

    // Unlike the plain overload, null or empty input throws here. Every occurrence of remove is
    // stripped ignoring case, so "AA:BB" hexToByteArray ":" gives [AA, BB].
    return this.replace(remove, "", true).hexToByteArray()
}

fun String?.hexToByteArray(): ByteArray {
    if (this == null)
        throw IllegalArgumentException("The string cannot be null or empty.")

    if (this.isEmpty())
        return ByteArray(0)

    val len = this.length

    // we require an even-length string
    if (len % 2 != 0)
        throw IllegalArgumentException("The string length has to be an even number.")

    // Length is tested before content, so "ABC" fails with IllegalArgumentException rather than
    // NumberFormatException.
    if (!this.matches(hexPattern)) {
        throw NumberFormatException("The string must only contain hexadecimal digits [0-9a-fA-F].")
    }

    val data = ByteArray(len / 2)

    for (i in 0 until len step 2) {
        // The high digit is shifted 4 bits and the low digit added, so "FF" gives 255, which
        // toByte stores as -1.
        data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
    }

    return data
}

fun String?.hexToByte(): Byte {
    if (this.isNullOrEmpty())
        throw IllegalArgumentException("The string cannot be null or empty.")
    if (this.length != 2) {
        throw IllegalArgumentException("The string length has to be 2.")
    }
    if (!this.matches(hexPattern)) {
        throw NumberFormatException("The string must only contain hexadecimal digits [0-9a-fA-F].")
    }
    return ((Character.digit(this[0], 16) shl 4) + Character.digit(this[1], 16)).toByte()
}

fun String?.isPersonId(): Boolean {
    if (this.isNullOrEmpty())
        return false
    return this.matches(pidPattern)
}

fun String?.isImei(): Boolean {
    if (this.isNullOrEmpty())
        return false
    return this.matches(imeiPattern)
}

fun String?.isMac(): Boolean {
    if (this.isNullOrEmpty())
        return false
    return this.matches(macPattern)
}

fun String.escapeJson(): String {
    if (this.isEmpty())
        return ""

    // Backslashes are escaped first, because doing it later would double the backslashes the other
    // replacements insert.
    return this.replace("\\", """\\""")
        .replace("\"", """\"""")
        .replace("\b", """\b""")
        .replace("\n", """\n""")
        .replace("\r", """\r""")
        .replace("\t", """\t""")
}
