/*
 * A read command has action type 0 and no payload, and parses its service and characteristic from
 * UUID strings; ParcelUuid.fromString throws on a malformed string.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd

import android.os.ParcelUuid

class VanMoofBleReadCommand constructor(
        serviceUuid: String,
        characteristicRead: String,
        useEncryption: Boolean
) : VanMoofBleCommand(
        0, // bleActionType
        ParcelUuid.fromString(serviceUuid), // serviceUuid
        ParcelUuid.fromString(characteristicRead), // characteristicUuid
        null, // data
        useEncryption // useEncryption
)
