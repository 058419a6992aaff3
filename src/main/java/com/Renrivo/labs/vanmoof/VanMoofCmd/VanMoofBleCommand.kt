/*
 * Base for the VanMoof BLE commands. It holds the target service and characteristic, the payload,
 * whether that payload is encrypted, and an encryptedData slot that stays null until a subclass
 * fills it.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

abstract class VanMoofBleCommand(
        val bleActionType: Int,
        val serviceUuid: ParcelUuid?,
        val characteristicUuid: ParcelUuid?,
        var data: ByteArray?,
        val useEncryption: Boolean
) : BleReadCommand() {

    var encryptedData: ByteArray? = null

    fun isSameCharacteristic(receivedCharacteristic: ParcelUuid?): Boolean {
        if (receivedCharacteristic == null) return false
        // The match compares UUID strings case-insensitively, and a command without a
        // characteristicUuid never matches.
        return characteristicUuid?.let { BaseUtil.equalsIgnoreCase(it.toString(), receivedCharacteristic.uuid.toString()) } ?: false
    }
}
