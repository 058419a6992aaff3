/*
 * Tests whether a capability's bit is set in a mask given as Int, Short or ByteArray. The Short
 * and ByteArray forms convert to Int and reuse the Int check.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.utilities.helper.extensions.toInt

fun BleCapabilities.hasCapability(flags: Int) = (flag and flags) != 0 // 0x03 => BleCapabilities.ADVERTISE_BLE_ID, BleCapabilities.ADVERTISE_PERSON_ID true; 0x02 => BleCapabilities.ADVERTISE_PERSON_ID true, BleCapabilities.ADVERTISE_BLE_ID false

fun BleCapabilities.hasCapability(flags: Short) = this.hasCapability(flags.toInt())

fun BleCapabilities.hasCapability(flags: ByteArray) = this.hasCapability(flags.toInt())
