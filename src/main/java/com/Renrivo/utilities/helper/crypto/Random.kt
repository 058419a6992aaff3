/*
 * Fills byte arrays from one shared SecureRandom. The key helpers request 16, 32 or 64 bytes, and
 * the IV helper requests 12, the size the AES-GCM code writes.
 */
package com.renrivo.utilities.helper.crypto

import java.security.SecureRandom

object Random {
    private val rnd = SecureRandom()

    @JvmStatic
    fun generateRandom(size:Int): ByteArray
    {
        val random = ByteArray(size)
        for(i in 0 until size)
            random[i] = 0
        rnd.nextBytes(random)
        return random
    }

    @JvmStatic
    fun generateKey128(): ByteArray {
        return generateRandom(128 / 8)
    }

    @JvmStatic
    fun generateKey256(): ByteArray {
        return generateRandom(256 / 8)
    }

    @JvmStatic
    fun generateKey512(): ByteArray {
        return generateRandom(512 / 8)
    }

    @JvmStatic
    fun generateIV(): ByteArray{
        return generateRandom(12)
    }
}
