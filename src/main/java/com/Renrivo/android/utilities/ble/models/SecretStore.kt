/*
 * Stores recent secrets keyed by a one-byte id, dropping each one after maxHoldTime milliseconds.
 * Both public methods are synchronized so shifting and lookup don't interleave. Id 0 marks an
 * empty slot, so it can be neither stored nor looked up.
 */
package com.renrivo.android.utilities.ble.models

/** ring buffer for secrets with maximize age (len)*/
class SecretStore(size: Int = 5, private val maxHoldTime: Long = 60000L) {

    private val secrets = Array(size) { Secret() }

    @Synchronized
    fun putSecret(id: Byte, secret: ByteArray) {
        if (id == 0.toByte())
            return

        // shift & clean
        for (i in secrets.size-1 downTo 1) {
            // Each put moves entries one slot toward the end, dropping the last and emptying
            // expired ones, so the newest sits at index 0.
            secrets[i] = if (secrets[i-1].outdated()) Secret() else (secrets[i-1])
        }

        // add data
        secrets[0] = Secret(id, secret, maxHoldTime)
    }

    @Synchronized
    fun getSecret(id: Byte): ByteArray? {
        if (id == 0.toByte())
            return null

        // clean
        for(i in secrets.indices) {
            if (secrets[i].outdated()) secrets[i] = Secret()
        }
        // search for secret
        for(i in secrets.indices) {
            // Returns the first match, so a re-used id yields its newest secret.
            if (secrets[i].id == id) return secrets[i].secret
        }
        // not found
        return null
    }

    override fun toString(): String {
        return "SecretStore(secrets=${secrets.contentToString()})"
    }

    private inner class Secret(val id: Byte = 0, val secret: ByteArray? = null, val maxHoldTime: Long = 60000L) {
        var created: Long = System.currentTimeMillis()

        fun outdated(): Boolean {      // age > maxHoldTime
            // Empty slots never count as outdated.
            if (id == 0.toByte()) return false
            return System.currentTimeMillis() - created > maxHoldTime
        }

        override fun toString(): String {
            return "Secret(bleId=$id, secret=${secret.contentToString()}, created=$created)"
        }
    }
}
