package com.renrivo.android.utilities.ble.models

class KontaktConfigCheck(
    val id: String,       // compared id
    val mac: String,      // compare mac address to detect replaced random mac addresses
    val uid: String,      // assigned Watch
) {
    /**
     * Starts at 0 until a check time is assigned.
     */
    var lastConfigCheck: Long = 0
}
