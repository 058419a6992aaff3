package com.renrivo.android.utilities.ble.ride

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.location.LocationManager
import android.os.Looper
import android.webkit.ValueCallback
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.context
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.BleTestDevices.service
import com.renrivo.android.utilities.ble.UUIDs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's ride device actions (233), forwarded to an external ride server's GATT service (the server is Robolectric's GATT shadow). */
@RunWith(RobolectricTestRunner::class)
class ExternalRideManagerTest {

    /**
     * AppHost.startProviders runs first, ahead of any page call.
     */
    @Test
    fun pagesRideActionsAreWrittenToTheNamedRideServerAndEachStatusAnswered() {
        AppHost.startProviders()
        val adapter = adapter()
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<String>()
        val webView = object : BaseChaynsWebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                // Only scripts that call window.onRide are kept, as the text between
                // "window.onRide(" and ");". For example, window.onRide({"retVal":{"status":0}});
                // is stored as {"retVal":{"status":0}}.
                if ("window.onRide(" in script) answers += script.substringAfter("window.onRide(").substringBefore(");")
            }
        }.also { activity.setContentView(it) }
        val calls = ChaynsCallsImpl(webView, activity, null, null)
        // Action 233 names the ride server by its advertised name ("Ride-7"), not by its MAC.
        GeneralCallsInterface(ChaynsCalls(arrayListOf<Any>(ChaynsBleDevicesFactory(calls))), calls)
            .jsonCall("""{"action":233,"value":{"address":"Ride-7","rideDeviceActions":{"unlock":true,"power":true,"driveState":2},"callback":"window.onRide"}}""")
        try {
            // Two devices advertise the ride server service. Only the one whose name matches the
            // page's address may be connected.
            val other = adapter.getRemoteDevice("00:11:22:33:44:01")
            shadowOf(other).setName("Ride-8")
            val server = adapter.getRemoteDevice("00:11:22:33:44:02")
            shadowOf(server).setName("Ride-7")
            report(adapter, other.address, service(UUIDs.bleRideServerService), -50)
            report(adapter, server.address, service(UUIDs.bleRideServerService), -50)

            // single() fails if the manager opened no GATT to the named server, or more than one.
            val gatt = shadowOf(server).bluetoothGatts.single()
            assertEquals(0, shadowOf(other).bluetoothGatts.size)
            // The service is added before the connection is reported, so it is there when services
            // are discovered after connecting.
            shadowOf(gatt).addDiscoverableService(RideServerService.createRideServerService())
            shadowOf(server).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            // Runs the callbacks posted to the main looper so that every answer has arrived before
            // the asserts.
            shadowOf(Looper.getMainLooper()).idle()

            // SCANNING, CONNECTING, CONNECTED, READY, UNLOCKED, PWR_ON, DRIVE_BACKWARD
            assertEquals(listOf(0, 1, 2, 3, 5, 7, 9).map { """{"retVal":{"status":$it}}""" }, answers)
            // Only the last write is checked: the driveState value 2, whose status
            // (DRIVE_BACKWARD) comes last.
            assertArrayEquals(byteArrayOf(2), shadowOf(gatt).latestWrittenBytes)
        } finally {
            // The manager comes from get(context), so it is destroyed even on failure. Otherwise
            // its state would reach later tests.
            ExternalRideManager.get(context).destroy()
        }
    }
}
