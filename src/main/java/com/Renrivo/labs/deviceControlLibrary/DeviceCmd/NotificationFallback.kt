/*
 * Holds a service UUID and a characteristic UUID pair, both as ParcelUuid.
 */
package com.renrivo.labs.deviceControlLibrary.DeviceCmd

import android.os.ParcelUuid

class NotificationFallback(
    val serviceUuid: ParcelUuid,
    val characteristicUuid: ParcelUuid
) {
}
