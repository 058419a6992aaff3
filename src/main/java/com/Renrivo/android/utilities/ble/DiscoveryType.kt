/*
 * Discovery event kinds, each a distinct bit flag, with None as 0.
 */
package com.renrivo.android.utilities.ble

enum class DiscoveryType(val flag: Int) {
    None(0x00),
    Discovered(0x01),
    SignalChanged(0x02),
    Lost(0x04)
}
