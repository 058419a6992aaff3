package com.renrivo.android.utilities.ble.ride

/**
 * Callback object to receive connection events.
 */
interface DeviceConnectionCallback {

    /**
     * Called after the connection state changed (i.e. the GATT server has been connected
     * or disconnected).
     *
     * @param connected Indicate whether device got connected (`true`) or has been disconnected (`false`).
     * @param name Device's name.
     * @param address Device's MAC address.
     */
    fun onConnectionStateChanged(connected: Boolean, name: String, address: String)

    /**
     * Called after GATT services have been discovered.
     */
    fun onServicesDiscovered() {}

}
