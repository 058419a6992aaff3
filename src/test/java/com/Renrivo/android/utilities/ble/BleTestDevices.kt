package com.renrivo.android.utilities.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** The devices of the tests: scan results that Robolectric's BLE scanner shadow reports. */
internal object BleTestDevices {
    /**
     * Fetched on each use rather than held.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Bluetooth on and location granted, as on a phone ready to scan. */
    fun adapter(): BluetoothAdapter {
        // Only fine location is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Without this the adapter offers no LE advertiser.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        return adapter
    }

    /** An iBeacon frame, with the kontakt.io service data (unique id, firmware, battery) when [kontakt] is given. */
    fun iBeacon(uuid: UUID, major: Int, minor: Int, txPower: Int = -59, kontakt: ByteArray? = null): ScanRecord {
        // Length 26 covers 0xFF, the two-byte id 0x004C (little-endian), 0x02 0x15, 16 UUID bytes,
        // major, minor and tx power. ByteBuffer is big-endian, so the UUID, major and minor are
        // too.
        val frame = ByteBuffer.allocate(27).put(26).put(0xFF.toByte()).put(0x4C).put(0).put(0x02).put(0x15)
            .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put(txPower.toByte()).array()
        // The length counts the type byte and the two UUID bytes as well as the payload: 8 payload
        // bytes give 11.
        val service = kontakt?.let { byteArrayOf((it.size + 3).toByte(), 0x16, 0x0D, 0xD0.toByte()) + it } ?: ByteArray(0)
        return ScanRecord.parseFromBytes(frame + service)
    }

    /** An advertisement that lists one 128-bit service UUID. */
    fun service(uuid: UUID): ScanRecord {
        val bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(17).put(0x07)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        return ScanRecord.parseFromBytes(bytes)
    }

    /** The radio: hands a sighting to every scan running on the shadow's scanner. */
    fun report(adapter: BluetoothAdapter, mac: String, record: ScanRecord, rssi: Int) {
        // The timestamp is 0, and the same mac always gives the same device.
        val result = ScanResult(adapter.getRemoteDevice(mac), record, rssi, 0L)
        // Every running scan gets the result synchronously, on the calling thread.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }
}
