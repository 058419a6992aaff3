/*
 * Builds the bytes for a BLE write in three steps. fillUpTo16BytesAndUseChallengeCodeIfNecessary
 * packs the challenge code, command type and raw data into one 16-byte block that replaces data.
 * encryptIfNecessary turns data into encryptedData using the command's auth key.
 * appendKeyIndexToEncryptedDataIfNecessary then adds the 4-byte user key id after encryptedData.
 * Each step reads the field the previous one wrote, so they must run in this order, and the key id
 * is sent outside the encryption.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofUtil

/**
 * @param rawData unencrypted bytes.
 * @param useChallengeCode prepend the first two bytes of the challenge code
 * @param commandType the command type byte for the module
 * @param appendKeyIndex append the authentication id at the end
 */
class VanMoofBleWriteCommand constructor(
        serviceUuid: String,
        characteristic: String,
        rawData: ByteArray?,
        useEncryption: Boolean,
        val useChallengeCode: Boolean,
        val commandType: Byte? = null,
        val appendKeyIndex: Boolean
) : VanMoofBleCommand(
        1, // bleActionType
        ParcelUuid.fromString(serviceUuid), // serviceUuid
        ParcelUuid.fromString(characteristic), // characteristicUuid
        rawData, // data
        useEncryption // useEncryption
) {
    private val TAG = BaseUtil.createTag(VanMoofBleWriteCommand::class.java)

    /**
     * Layout is [challenge 2 bytes][command type][data][zeros]. For example, challenge A1 B2 …,
     * commandType 05 and data 01 02 give A1 B2 05 01 02 followed by eleven zero bytes.
     */
    fun fillUpTo16BytesAndUseChallengeCodeIfNecessary(challengeCode: ByteArray?) {
        // fill up the array to 16 bytes
        val arrSto = ByteArray(16)
        for (i in 0..15) {
            arrSto[i] = 0x00
        }
        var index: Int = 0

        // A local copy is used so that a missing challenge code turns it off for this call only;
        // the property keeps its value.
        var useChallengeCode = this.useChallengeCode
        // Two bytes are read from the challenge code, so one byte or none counts as having no
        // challenge code.
        if (useChallengeCode && (challengeCode == null || challengeCode.size <= 1)) {
            // we are supposed to use challenge code, but we have none, so we skip that now..
            useChallengeCode = false
        }

        /// challenge code

        if (useChallengeCode && challengeCode != null) {
            arrSto[index++] = challengeCode[0]
            arrSto[index++] = challengeCode[1]
            LogUtil.v(TAG, "using challenge code ${BaseUtil.byteArrayToHex(challengeCode)}:")
        }

        /// command type

        if (commandType != null) {
            // The command type lands at index 2 after a challenge code, or at index 0 without one.
            arrSto[index++] = commandType
        }

        /// data

        data?.let {
            for (i in it.indices) {
                // Data starts right after whatever prefix was written, so index is the prefix
                // length.
                arrSto[index + i] = it[i]
            }
        }

        // This logs the raw data before it is replaced by the padded block.
        LogUtil.v(TAG, "data: ${BaseUtil.byteArrayToHex(data)}")
        if (useChallengeCode) {
            LogUtil.v(TAG, "data with challenge code: ${BaseUtil.byteArrayToHex(arrSto)}")
        }
        // From here data always has 16 bytes, one whole block, which the AES/ECB/NoPadding cipher
        // used by encrypt needs.
        data = arrSto
    }

    @Throws(DeviceException::class)
    fun encryptIfNecessary(deviceCommand: DeviceCommand) {

        if (useEncryption) {
            // A missing auth key fails as ENCRYPT_ERROR, while a key of the wrong length fails as
            // INVALID_PARAMETER.
            val authKey = VanMoofUtil.getAuthKey(deviceCommand) ?: throw DeviceException(ProgressErrorType.ENCRYPT_ERROR, "BLE_AUTHORIZE error, no authKey")
            if (authKey.length != VanMoofUtil.CRYPT_KEY_SIZE) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "encrypt key has not ${VanMoofUtil.CRYPT_KEY_SIZE} chars (length: ${authKey.length})")
            }

            val _data = data
            // Null or empty data is passed through as is, so no cipher call is made.
            if (_data != null && _data.isNotEmpty()) {
                this.encryptedData = VanMoofUtil.encrypt(authKey, _data)
                LogUtil.v(TAG, "data encrypted!:")
                LogUtil.v(TAG, "data: ${BaseUtil.byteArrayToHex(data)}")
                LogUtil.v(TAG, "encrypted: ${BaseUtil.byteArrayToHex(encryptedData)}")

            } else {
                this.encryptedData = data
            }

        } else {
            // Without encryption, encryptedData is the same array as data.
            this.encryptedData = data
        }
    }

    fun appendKeyIndexToEncryptedDataIfNecessary(deviceCommand: DeviceCommand) {

        if (appendKeyIndex) {
            val _encryptedData = encryptedData
            // A null encryptedData counts as length 0, so the result is just the four key id
            // bytes.
            val lengthBefore = _encryptedData?.size ?: 0

            val userKeyId = VanMoofUtil.getUserKeyId(deviceCommand) ?: throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "getAuthorizeCommand error, no userKeyId")
            // The id is written big-endian, so 258 becomes 00 00 01 02.
            val userKeyIdInt32 = VanMoofUtil.toByteArray(userKeyId)

            // we append the 4 bytes of the user key id

            val _encryptedDataWithKeyIndex = ByteArray(lengthBefore + userKeyIdInt32.size)
            if (_encryptedData != null) {
                for (i in _encryptedData.indices) {
                    _encryptedDataWithKeyIndex[i] = _encryptedData[i]
                }
            }
            for (i in userKeyIdInt32.indices) {
                _encryptedDataWithKeyIndex[lengthBefore + i] = userKeyIdInt32[i]
            }
            // For example, 16 encrypted bytes grow to 20 bytes.
            encryptedData = _encryptedDataWithKeyIndex
        }
    }
}
