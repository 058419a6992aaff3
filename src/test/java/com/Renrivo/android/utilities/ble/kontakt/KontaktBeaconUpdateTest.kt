package com.renrivo.android.utilities.ble.kontakt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.util.Base64
import com.renrivo.android.utilities.ble.Airdentify
import com.renrivo.android.utilities.ble.AirdentifySubscription
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.BleMangerResult
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.context
import com.renrivo.android.utilities.ble.BleTestDevices.iBeacon
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.kontakt.KontaktCloudStandIn
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

/** A kontakt.io beacon whose configuration waits in the Kontakt cloud (stand-in on api.kontakt.example, see src/test/resources/hosts) gets it written. */
@RunWith(RobolectricTestRunner::class)
class KontaktBeaconUpdateTest {
    private lateinit var cloud: KontaktCloudStandIn

    @Before
    fun setUp() {
        // 443 is the HTTPS default port, so https URLs without a port reach this server.
        cloud = KontaktCloudStandIn().start(443)
        // Sets the process-wide default, so connections the manager opens accept this server's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(KontaktCloudStandIn.trustingSslContext().socketFactory)
    }

    @After
    fun tearDown() {
        cloud.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // Throws IllegalStateException at the deadline, and idles the main looper on each turn.
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun pendingCloudConfigIsWrittenToTheBeaconAndReportedBack() {
        val adapter = adapter()
        // The test's API key; the last assertion checks that every cloud request carried it.
        val manager = BleManager[context, "kontakt-test-key"]
        val results = CopyOnWriteArrayList<String>()
        try {
            manager.subscribeAirdentify(object : AirdentifySubscription {
                override fun onAirdentifyDiscovered(id: String, signal: Int, type: AirdentifyBase.Type) {}
                override fun onAirdentifyUpdated(id: String, signal: Int, type: AirdentifyBase.Type, batteryPercent: Int?) {}
                override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {}
                override fun onAirdentifyListUpdated(list: Array<Airdentify>) {}
                override fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean) {}
            })
            // Unlike the beacon in the next test, this one carries service data, so its
            // configuration is looked up in the cloud.
            val beacon = iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42, -59, "k7Qz412".toByteArray() + 80.toByte())
            report(adapter, "22:33:44:55:66:77", beacon, -60)
            waitFor("the cloud's pending config") { manager.getCurrentDevices().single().cfgPending }

            manager.updateKontaktIOBeaconConfig("7:42", object : BleMangerResult {
                override fun onError(message: String, t: Throwable?) { results += "error $message" }
                override fun onSuccess() { results += "success" }
            })
            // Sighted again once the update is requested; only then does the test wait for the
            // manager's connection.
            report(adapter, "22:33:44:55:66:77", beacon, -60)

            val device = adapter.getRemoteDevice("22:33:44:55:66:77")
            waitFor("the connection to the beacon") { shadowOf(device).bluetoothGatts.isNotEmpty() }
            // Exactly one connection must have been opened.
            val gatt = shadowOf(device).bluetoothGatts.single()
            // Random UUIDs, since the assertions check only the bytes written, not where they
            // went.
            val config = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            config.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            shadowOf(gatt).addDiscoverableService(config)
            // Connecting after the service is registered, so discovery finds it.
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

            waitFor("the update's result") { results.isNotEmpty() }
            assertEquals(listOf("success"), results)
            // Only the last write is kept.
            assertArrayEquals(Base64.decode("AQIDBAUGBwgJCgsMDQ4PEA==", Base64.NO_WRAP), shadowOf(gatt).latestWrittenBytes)
            assertEquals("k7Qz", cloud.applied.single().get("uniqueId").asString)
            // Compared as a set, since several requests may each carry the key.
            assertEquals(setOf("kontakt-test-key"), cloud.apiKeys.toSet())
        } finally {
            manager.close()
            BleManager.tryGet(context, "noApiKey")
        }
    }

    @Test
    fun updateIsRefusedForUnknownDevicesPersonsAndBeaconsWithoutPendingConfig() {
        val adapter = adapter()
        val manager = BleManager(context)
        val errors = CopyOnWriteArrayList<String>()
        val result = object : BleMangerResult {
            override fun onError(message: String, t: Throwable?) { errors += message }
            override fun onSuccess() { errors += "success" }
        }
        try {
            // Scanning is started directly, as nothing subscribes here.
            manager.startAirdentifyScanning()
            val (major, minor) = Scramble.scramblePersonIdToMajorMinor("123-45678")
            report(adapter, "11:22:33:44:55:66", iBeacon(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android(), major, minor), -60)
            report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42), -60)

            manager.updateKontaktIOBeaconConfig("9:9", result)
            manager.updateKontaktIOBeaconConfig("123-45678", result)
            manager.updateKontaktIOBeaconConfig("7:42", result)
            // Asserted right after the calls, so all three refusals come without waiting, in call
            // order.
            assertEquals(listOf("Device not found (9:9).", "Device 123-45678 is not a kontakt.io beacon!", "Device config is up to date."), errors)
            // No refusal sends any request to the cloud.
            assertEquals(emptyList<String>(), cloud.apiKeys)
        } finally {
            manager.close()
        }
    }
}
