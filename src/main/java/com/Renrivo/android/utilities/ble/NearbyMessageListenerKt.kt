/*
 * Tests whether a Nearby message is an iBeacon sighting by its namespace and type.
 */
@file:JvmName("NearbyMessageListenerKt")

package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.Message

internal fun Message.isIBeacon(): Boolean {
    return namespace == "__reserved_namespace"
            && type == "__i_beacon_id"
}
