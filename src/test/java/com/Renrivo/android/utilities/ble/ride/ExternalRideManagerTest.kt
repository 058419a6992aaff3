package com.renrivo.android.utilities.ble.ride

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.location.LocationManager
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.context
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.BleTestDevices.service
import com.renrivo.android.utilities.ble.UUIDs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ride actions forwarded to an external ride server's GATT service (the server is Robolectric's GATT shadow). */
@RunWith(RobolectricTestRunner::class)
class ExternalRideManagerTest {

    @Test
    fun rideActionsAreWrittenToTheNamedRideServer() {
        val adapter = adapter()
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val statuses = mutableListOf<ExternalRideServerStatus>()
        val manager = ExternalRideManager.get(context)
        manager.forwardRideAction("Ride-7", listOf(
            ExternalRideServerAction(UUIDs.bleRideChrUnlock, byteArrayOf(1)),
            ExternalRideServerAction(UUIDs.bleRideChrPower, byteArrayOf(1)),
            ExternalRideServerAction(UUIDs.bleRideChrDrive, byteArrayOf(2))
        ), object : ExternalRideServerStatusCallback {
            override fun onChange(status: ExternalRideServerStatus) { statuses += status }
        })
        try {
            val other = adapter.getRemoteDevice("00:11:22:33:44:01")
            shadowOf(other).setName("Ride-8")
            val server = adapter.getRemoteDevice("00:11:22:33:44:02")
            shadowOf(server).setName("Ride-7")
            report(adapter, other.address, service(UUIDs.bleRideServerService), -50)
            report(adapter, server.address, service(UUIDs.bleRideServerService), -50)

            val gatt = shadowOf(server).bluetoothGatts.single()
            assertEquals(0, shadowOf(other).bluetoothGatts.size)
            shadowOf(gatt).addDiscoverableService(RideServerService.createRideServerService())
            shadowOf(server).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

            assertEquals(listOf(
                ExternalRideServerStatus.SCANNING, ExternalRideServerStatus.CONNECTING, ExternalRideServerStatus.CONNECTED,
                ExternalRideServerStatus.READY, ExternalRideServerStatus.UNLOCKED, ExternalRideServerStatus.PWR_ON,
                ExternalRideServerStatus.DRIVE_BACKWARD
            ), statuses)
            assertArrayEquals(byteArrayOf(2), shadowOf(gatt).latestWrittenBytes)
        } finally {
            manager.destroy()
        }
    }
}
