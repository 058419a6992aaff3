package com.renrivo.labs.vanmoof.VanMoofResponse

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofLockState
import com.renrivo.labs.vanmoof.VanMoofUtil

/**
 * Value of a bike characteristic, decrypted with the auth key of the command (action 300) when encrypted.
 */
class VanMoofBleResponse(
    val characteristicUuid: ParcelUuid,
    rawData: ByteArray?,
    command: DeviceCommand,
    useEncryption: Boolean
) {
    /**
     * Computed once at construction; stays the raw bytes when encryption is off, decryption is not
     * possible, or no auth key is found.
     */
    val decryptedData: ByteArray? = decrypt(rawData, command, useEncryption)

    fun isSameCharacteristic(uuid: String): Boolean {
        // Case-insensitive, since UUID.toString gives lowercase hex.
        return BaseUtil.equalsIgnoreCase(uuid, characteristicUuid.uuid.toString())
    }

    /**
     * A write action is finished once the bike reports the value written; a read action once its value is set.
     */
    fun isFinishingAction(action: DeviceAction, data: VanMoofData): Boolean {
        val value = action.value
        return when (action.type) {
            // A null value is a read; any value other than UNLOCKED waits for a locked report.
            VanMoofActionType.LOCK -> data.unlocked != null && (value == null || data.unlocked == (value == VanMoofLockState.UNLOCKED))
            VanMoofActionType.LIGHT_MODE -> isSet(data.lightMode, value)
            VanMoofActionType.POWER_LEVEL -> isSet(data.powerLevel, value)
            VanMoofActionType.ALARM_STATE -> isSet(data.alarmState, value)
            VanMoofActionType.ALARM_MODE -> isSet(data.alarmMode, value)
            // Read-only types finish as soon as the field is reported, whatever the action value.
            VanMoofActionType.MODULE_STATE -> data.moduleState != null
            VanMoofActionType.MOTOR_BATTERY_VALUE -> data.motorBatVal != null
            VanMoofActionType.MODULE_BATTERY_VALUE -> data.moduleBatVal != null
            VanMoofActionType.DISTANCE -> data.distance != null
            VanMoofActionType.BIKE_FIRMWARE_VERSION -> data.bikeFirmwareVersion != null
            VanMoofActionType.MOTOR_BATTERY_STATE -> data.motorBatState != null
            VanMoofActionType.MODULE_BATTERY_STATE -> data.moduleBatState != null
            VanMoofActionType.MODULE_MODE -> data.moduleMode != null
            VanMoofActionType.BELL_BUTTON_STATE -> data.bellButtonPressed != null
            else -> false
        }
    }

    private fun isSet(current: Byte?, value: Int?): Boolean {
        // A null or negative value counts as a read, so any reported byte finishes it.
        return current != null && (value == null || value < 0 || current.toInt() == value)
    }

    companion object {
        private fun decrypt(rawData: ByteArray?, command: DeviceCommand, useEncryption: Boolean): ByteArray? {
            if (!useEncryption || !VanMoofUtil.isDecryptionPossible(rawData)) return rawData
            val authKey = VanMoofUtil.getAuthKey(command) ?: return rawData
            return VanMoofUtil.decrypt(authKey, rawData!!)
        }
    }
}
