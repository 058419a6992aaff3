package com.Renrivo.android.slitte.Ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

class BleDataCollectorHandler {

    /**
     * Lock for dataCollectors. Lookup-and-add and removal both hold it, so concurrent callers
     * never see the list mid-change.
     */
    private val syncDataCollectors = Object()
    private val dataCollectors = ArrayList<BleDataCollector>()

    /**
     * Get the existing [BleDataCollector] for the given session or add a new one
     * @param device The device that sends the data for the data collector
     * @param characteristic The characteristic of the [device] that sends the data
     * @return The existing or the new [BleDataCollector]
     */
    fun addBleDataCollectorIfNotExists(
            device: BluetoothDevice,
            characteristic: BluetoothGattCharacteristic): BleDataCollector {
        // The search and the add run under one lock, so two concurrent calls for the same session
        // return the same collector instead of adding two.
        synchronized(syncDataCollectors) {
            for (bdc in dataCollectors)
                if (bdc.isSameSession(device, characteristic))
                    return bdc

            val dataCollector = BleDataCollector(device, characteristic)
            dataCollectors.add(dataCollector)
            return dataCollector
        }
    }

    /**
     * Remove all [BleDataCollector] that is represented by a given BT device
     * @param device A BT device that represents the [BleDataCollector]s to be removed
     * @param characteristic The characteristic of the [device]
     */
    fun removeBleDataCollectors(device: BluetoothDevice,
                                characteristic: BluetoothGattCharacteristic
    ) {
        synchronized(syncDataCollectors) {
            // Removes every collector matching the session, not just the first.
            dataCollectors.removeAll { bdc -> bdc.isSameSession(device, characteristic) }
        }
    }
}
