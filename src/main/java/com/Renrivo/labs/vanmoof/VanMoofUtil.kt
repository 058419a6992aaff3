package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

class VanMoofUtil {
    companion object {
        private val TAG = BaseUtil.createTag(VanMoofUtil::class.java)

        private const val AES_BLOCK_SIZE = 16
        private const val AUTH_KEY_SIZE = 16
        /**
         * A length in characters of the key string as checked by callers, not a byte count.
         */
        val CRYPT_KEY_SIZE = 32
        private const val cryptAlgorithm = "AES"
        private const val cryptInstance = "AES/ECB/NoPadding"

        val wakeUpAction = DeviceAction(105, 0)
        val readModuleStateAction = DeviceAction(105, -1)

        fun registerGsonTypeAdapters() {
            BaseUtil.rebuildPrettyGson()
        }

        /**
         * Encrypt data.
         *
         * If encryption fails, it throws an exception.
         *
         * @return encrypted data. Because of AES encryption, the data length is always a multiple of 16.
         */
        @Throws(DeviceException::class) fun encrypt(encryptKey: String, data: ByteArray): ByteArray {

            // Any failure, including a wrong key or block size, surfaces as ENCRYPT_ERROR with the
            // input length.
            try {
                return doCryption(encryptKey, Cipher.ENCRYPT_MODE, data)
            } catch (e: Exception) {
                e.printStackTrace()
                throw DeviceException(ProgressErrorType.ENCRYPT_ERROR, "data-length: " + data.size + ", error: " + e.message)
            }
        }

        /**
         * Decrypt data.
         *
         * If decryption fails, it throws an exception.
         *
         * @return decrypted data. Because of AES decryption, the data length is always a multiple of 16 bytes.
         */
        @Throws(DeviceException::class) fun decrypt(decryptKey: String, data: ByteArray): ByteArray {

            try {
                // This throws inside the try, so the catch below rewraps it as DECRYPT_ERROR
                // rather than INVALID_PARAMETER.
                if (decryptKey.length != CRYPT_KEY_SIZE) {
                    throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "decrypt key has not $CRYPT_KEY_SIZE chars (length: ${decryptKey.length})")
                }

                return doCryption(decryptKey, Cipher.DECRYPT_MODE, data)

            } catch (e: Exception) {
                e.printStackTrace()
                throw DeviceException(ProgressErrorType.DECRYPT_ERROR, "data-length: " + data.size + ", error: " + e.message)
            }
        }

        /** @param cryptMode [Cipher.ENCRYPT_MODE] or [Cipher.DECRYPT_MODE]. */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
        private fun doCryption(cryptKey: String, cryptMode: Int, data: ByteArray): ByteArray {

            var _key = BaseUtil.hexStringToByteArray(cryptKey)
            LogUtil.v(TAG, "doCryption, cryptMode: $cryptMode, _key-size: ${_key.size}")

            // Normalizes the decoded key. 17 bytes drop the first byte. 0 to 15 bytes are
            // right-aligned in 16 zero bytes, so 3 bytes become 13 zeros followed by those 3.
            // Other lengths reach the cipher unchanged, where only AES key sizes are accepted.
            when (_key.size) {
                AUTH_KEY_SIZE + 1 -> _key = _key.copyOfRange(1, _key.size) // at this point _key can be greater than 16, includes a leading 0
                in 0..AUTH_KEY_SIZE - 1 -> { // key has length 0..15
                    // fill up a 16x0 array with the data bytes at the end
                    val __key = ByteArray(AES_BLOCK_SIZE)
                    for (i in _key.indices) {
                        __key[AES_BLOCK_SIZE - _key.size + i] = _key[i]
                    }
                    _key = __key
                }
            }
            // now key is either exactly AES_BLOCK_SIZE or greater

            val cipher = Cipher.getInstance(VanMoofUtil.cryptInstance)
            cipher.init(cryptMode, SecretKeySpec(_key, VanMoofUtil.cryptAlgorithm))
            // With AES/ECB/NoPadding, doFinal throws IllegalBlockSizeException unless data is a
            // multiple of 16 bytes. The output has the same length as the input.
            val cryptedBytes = cipher.doFinal(data)
            return cryptedBytes
        }

        /** Whether [data] is non-null and its length is a multiple of the AES block size. */
        fun isDecryptionPossible(data: ByteArray?): Boolean {
            // Null is never decryptable. An empty array passes because 0 % 16 == 0.
            if (data == null) return false
            return data.size % AES_BLOCK_SIZE == 0
        }

        /** Extracts the auth key from an authorize command. */
        fun getAuthKey(deviceCommand: DeviceCommand): String? {
            // Only the first action of type 300 counts. Actions without a type are skipped.
            for (action in deviceCommand.actions) {
                val type = action.type ?: continue
                when (type) {
                    300 -> { // authorize action
                        return action.stringValue
                    }
                }
            }
            return null
        }

        /** Extracts the user key id from an authorize command. */
        fun getUserKeyId(deviceCommand: DeviceCommand): Int? {
            // Same lookup as getAuthKey, but returns the numeric value of that action.
            for (action in deviceCommand.actions) {
                val type = action.type ?: continue
                when (type) {
                    300 -> { // authorize action
                        return action.value
                    }
                }
            }
            return null
        }

        /**
         * Reads the first 4 bytes, lowest byte first, so 04 03 02 01 gives 0x01020304. Fewer than
         * 4 bytes throws BufferUnderflowException.
         */
        fun toIntLittleEndian(bArr: ByteArray): Int {
            val buffer = ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN)
            return buffer.int
        }

        fun toAsciiString(bArr: ByteArray): String {
            // Decodes as UTF-8. For plain ASCII bytes the result is the same.
            return String(bArr, Charsets.UTF_8)
        }

        /**
         * Big-endian, highest byte first, so 0x01020304 gives 01 02 03 04. This is the opposite
         * byte order to toIntLittleEndian.
         */
        fun toByteArray(i: Int): ByteArray {
            return byteArrayOf((i shr 24 and 0xff).toByte(), (i shr 16 and 0xff).toByte(), (i shr 8 and 0xff).toByte(), (i shr 0 and 0xff).toByte())
        }
    }
}
