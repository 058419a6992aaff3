/*
 * Encrypts with AES-GCM under a fresh random IV and packs the output as a 4-byte IV length, the
 * IV, then the ciphertext with its 128-bit tag appended. decrypt parses that same layout and
 * returns null instead of throwing.
 */
package com.renrivo.utilities.helper.crypto

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Aes {
    private const val algo = "AES"
    private const val mode = "AES/GCM/NoPadding"

    @JvmStatic
    fun encrypt(key: ByteArray, data: ByteArray): ByteArray {
        val keySpec = SecretKeySpec(key, algo)

        // Each call gets a new 12-byte IV, because GCM must not reuse an IV under the same key.
        val iv = Random.generateIV()

        //Create the cipher
        val cipher = Cipher.getInstance(mode)

        //Initialize the cipher for encryption
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec)

        //Encrypt the data
        val encrypted = cipher.doFinal(data)

        //Combine IV and encrypted part
        val bb = ByteBuffer.allocate(4 + iv.size + encrypted.size)
        // ByteBuffer writes big-endian, so a 12-byte IV produces the prefix 00 00 00 0C.
        bb.putInt(iv.size)
        bb.put(iv)
        bb.put(encrypted)

        return bb.array()
    }

    @JvmStatic
    fun decrypt(key: ByteArray, encrypted: ByteArray): ByteArray? {
        try {
            //Extract IV
            val bb = ByteBuffer.wrap(encrypted)

            val ivSize = bb.int
            // Only lengths 12 to 15 pass, so a negative or huge length read from corrupt input is
            // rejected before any allocation.
            if (ivSize < 12 || ivSize >= 16)
                throw IllegalArgumentException("invalid iv length")

            val iv = ByteArray(ivSize)
            bb.get(iv)

            //Extract encrypted part
            val encryptedSize = bb.remaining()
            val ciphertext = ByteArray(encryptedSize)
            bb.get(ciphertext)

            //Decrypt the ciphertext
            val cipher = Cipher.getInstance(mode)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, algo), GCMParameterSpec(128, iv))

            return cipher.doFinal(ciphertext)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }
}
