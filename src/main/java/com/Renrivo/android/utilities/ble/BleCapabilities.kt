/*
 * Capability bit flags, each a distinct power of two so several combine in one Int, plus a helper
 * turning such a mask into bytes.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.utilities.helper.extensions.toByteArray

enum class BleCapabilities(val flag: Int) {
    ADVERTISE_BLE_ID(0x01),
    ADVERTISE_PERSON_ID(0x02),
    ADVERTISE_DEVICE_ID(0x04),
    AUTHORIZE_PERSON(0x08),
    ADVERTISE_PERSON_ID_IBEACON(0x10);

    companion object {
        @JvmStatic
        fun getCapabilities(flags: Int) = flags.toByteArray(16)
    }
}
