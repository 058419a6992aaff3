/*
 * Pairs an action UUID with an optional byte payload. equals and hashCode compare the payload by
 * its bytes, and two null payloads count as equal.
 */
package com.renrivo.android.utilities.ble.ride

import java.util.UUID

data class ExternalRideServerAction(val action: UUID, val value: ByteArray? = null) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ExternalRideServerAction

        if (action != other.action) return false
        // A null payload matches only another null payload.
        if (value != null) {
            if (other.value == null) return false
            if (!value.contentEquals(other.value)) return false
        } else if (other.value != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        result = 31 * result + (value?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "[$action]: $value"
    }
}
