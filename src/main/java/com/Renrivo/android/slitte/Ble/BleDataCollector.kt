package com.Renrivo.android.slitte.Ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import com.renrivo.utilities.logger.Log

/**
 * Collects the packages of one transfer for one device and characteristic pair.
 */
class BleDataCollector(val bleDevice: BluetoothDevice, val characteristic: BluetoothGattCharacteristic) {

    private val totalData: ArrayList<Byte> = arrayListOf()
    private val headerSize = 2
    private var finished = false
    private val packageIdFinished: Byte = 255.toByte()
    private var currentPackageId = 0

    /**
     * Add new received data, collect them until finished bit set
     */
    fun addData(receivedData: ByteArray) : ByteArray {
        // Byte 0 is ignored. In byte 1, bit 7 marks the last package and bits 0 to 6 hold the
        // package id.
        for ((i, data) in receivedData.withIndex()) {
            // packageId is second byte, first byte is not relevant by now
            if (i == 1) {
                // For example 0x83 gives id 3 with the finished bit set.
                val packageId = data.toInt() and 0xFF and 127
                Log.v(BleServerService.TAG, "packageId received: $packageId, currentPackageId: $currentPackageId")
                // on an unexpected package id keep the data of a repeated package, otherwise clear it
                if (packageId != currentPackageId + 1) {
                    if (packageId != 1 && packageId == currentPackageId) {
                        Log.v(BleServerService.TAG, "same package received, don't clear data")
                    } else {
                        Log.v(BleServerService.TAG, "clear total data, package index is smaller than last package or is new package is first data part ($packageId != ${currentPackageId + 1})")
                        totalData.clear()
                    }
                    // don't update last package id and return unless this is the first package
                    if (packageId != 1) {
                        return totalData.toByteArray()
                    }
                }
                if (data.toInt() and 128 > 0) {
                    finished = true
                }
                currentPackageId = packageId
            }
            // header bytes are skipped, except the package id byte at the start of the collected data
            if ((totalData.isEmpty() && i >= 1) || i >= headerSize) {
                totalData.add(data)
            }
        }
        Log.v(BleServerService.TAG, "addData: ${BleServerService.byteArrayToHex(receivedData)}\n, totalData: ${BleServerService.byteArrayToHex(totalData.toByteArray())}\n, finished: $finished")
        return totalData.toByteArray()
    }

    fun getTotalData(): ByteArray? {
        // Returns null until a package with bit 7 set has arrived.
        if (finished) {
            return totalData.toByteArray().copyOf()
        } else {
            return null
        }
    }

    fun isSameSession(newBleDevice: BluetoothDevice, newCharacteristic: BluetoothGattCharacteristic): Boolean {
        // Both the address and the UUID are compared case-insensitively.
        return newBleDevice.address.equals(bleDevice.address, true) && newCharacteristic.uuid.toString().equals(characteristic.uuid.toString(), true)
    }
}
