package com.renrivo.labs

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.iweechlibrary.IWeechAppSettings
import com.renrivo.labs.iweechlibrary.IWeechModule
import com.renrivo.labs.iweechlibrary.IWeechUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

/** The iWeech module, registered with DeviceControlApp as the app does, searches its bike through Robolectric's BLE shadows. */
@RunWith(RobolectricTestRunner::class)
class IWeechModuleTest {

    @Test
    fun searchCommandFindsTheBookedBikeAmongTheAdvertisers() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Scan, connect and fine location are granted before the module is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)

        val app = DeviceControlApp.getInstance(context, object : DeviceConnectionReceiver {
            override fun onConnectionStateChanged(deviceProgress: DeviceProgress) {}
            override fun onDataChanged(deviceProgress: DeviceProgress) {}
        })
        app.addModule(IWeechModule.getInstance(app, IWeechAppSettings(1, "test", "user-1"), null))

        // Synchronized, because progress may arrive on another thread while waitFor reads the
        // list.
        val progress = Collections.synchronizedList(mutableListOf<DeviceProgress>())
        val now = System.currentTimeMillis()
        // The booking runs from a minute ago to an hour ahead, so it is active now.
        // 00:11:22:33:44:02 is the booked bike.
        val booking = DeviceBooking("booking-1", "00:11:22:33:44:02", null, "token", now - 60_000, now + 3_600_000)
        app.executeCommand(DeviceCommand(ModuleType.IWeech, booking, null, arrayOf(DeviceAction(0, -1))),
            object : DeviceCommandCallback {
                override fun onProgressChanged(p: DeviceProgress) { progress += p }
            })

        // the bike advertises the iWeech service; another one does too, but is not booked
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        // Both advertisers send the same record. Only the MAC tells the booked bike apart.
        val record = serviceRecord(IWeechUtil.serviceUuidDevice.uuid)
        for (mac in listOf("00:11:22:33:44:01", "00:11:22:33:44:02")) {
            val result = ScanResult(adapter.getRemoteDevice(mac), record, -60, 0L)
            // The callbacks are copied first, because finding the bike may stop the scan and
            // remove a callback during the loop.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
        // The wait also ends on an error, so a failed search shows up at the next assert instead
        // of a timeout.
        waitFor { progress.any { it.progressType == ProgressType.ON_COMMAND_FINISHED || it.progressType == ProgressType.ON_COMMAND_ERROR } }

        val last = progress.last()
        assertEquals(ProgressType.ON_COMMAND_FINISHED, last.progressType)
        assertEquals("00:11:22:33:44:02", last.device.mac)
        assertTrue(progress.any { it.progressType == ProgressType.ON_DEVICE_FOUND })
        // The scan must be stopped once the command has finished.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    private fun serviceRecord(uuid: java.util.UUID): ScanRecord {
        // 18 bytes: length 17 (type + 16 UUID bytes), then type 0x07, a complete list of 128-bit
        // service UUIDs. The UUID is little endian, so its least significant half comes first.
        val bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(17).put(0x07)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        return ScanRecord.parseFromBytes(bytes)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 5 s. Each round runs the posted main-looper work, and the sleep lets background
        // threads progress.
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The condition is checked once more so that a timeout fails with this message.
        assertTrue("condition not met in time", condition())
    }
}
