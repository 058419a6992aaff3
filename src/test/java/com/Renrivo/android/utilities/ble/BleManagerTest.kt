package com.renrivo.android.utilities.ble

import android.bluetooth.le.AdvertiseData
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.context
import com.renrivo.android.utilities.ble.BleTestDevices.iBeacon
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.getBytes
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** Airdentify: the expiry of devices out of sight, and the advertising of the user's own id (the page's search and list: AirdentifyCallsTest). */
@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    /**
     * Declared first, so Bluetooth is on before the manager is built.
     */
    private val adapter = adapter()
    private val manager = BleManager(context)

    @After
    fun tearDown() {
        manager.close()
        // Restores the 30 s timeout, since it lives on the companion and outlasts this instance.
        BleManager.nearbyDeviceTimeout = 30 * 1000
    }

    private class Recorder : AirdentifySubscription {
        /**
         * Callbacks may come from other threads while the test polls.
         */
        val events = CopyOnWriteArrayList<String>()
        override fun onAirdentifyDiscovered(id: String, signal: Int, type: AirdentifyBase.Type) { events += "found $id $type" }
        override fun onAirdentifyUpdated(id: String, signal: Int, type: AirdentifyBase.Type, batteryPercent: Int?) { events += "updated $id" }
        override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) { events += "lost $id" }
        override fun onAirdentifyListUpdated(list: Array<Airdentify>) {}
        override fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean) { events += "error $message" }
    }

    @Test
    fun aDeviceNotSeenForTheLostTimeoutIsReportedLostAndLeavesTheList() {
        manager.setDeviceLostTimeout(300)
        val search = Recorder()
        manager.subscribeAirdentify(search)
        // The id is major:minor, so 7 and 42 give "7:42".
        report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42), -60)
        assertEquals(1, manager.getCurrentDevices().size)

        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s of wall time.
        while ("lost 7:42" !in search.events && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // A single sighting gives no update between found and lost.
        assertEquals(listOf("found 7:42 Beacon", "lost 7:42"), search.events)
        assertEquals(0, manager.getCurrentDevices().size)
    }

    @Test
    fun ownPersonIdIsAdvertisedScrambledAsAnIBeacon() {
        val errors = CopyOnWriteArrayList<String>()
        val result = object : BleMangerResult {
            override fun onError(message: String, t: Throwable?) { errors += message }
            override fun onSuccess() {}
        }
        manager.startAirdentifyPersonAdvertising("123-45678", result)

        val data: AdvertiseData = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        val frame = ByteBuffer.wrap(data.manufacturerSpecificData[76])
        // 0x02 then length 0x15 = 21 bytes: 16 UUID, 2 major, 2 minor, 1 tx power.
        assertEquals(0x0215, frame.short.toInt())
        val uuid = ByteArray(16).also { frame.get(it) }
        assertArrayEquals(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android().getBytes(), uuid)
        // A short is signed, so the mask restores 0..0xFFFF; 0xC000 reads as -16384 and becomes
        // 49152.
        val major = frame.short.toInt() and 0xFFFF
        val minor = frame.short.toInt() and 0xFFFF
        assertEquals("123-45678", Scramble.unscramblePersonId(major, minor))
        // As a signed byte 0xB4 is -76 dBm.
        assertEquals(0xB4.toByte(), frame.get()) // medium tx power

        manager.startAirdentifyPersonAdvertising("12345678", result)
        // An id without a dash is refused through onError, not thrown, and is the only error.
        assertEquals(listOf("Wrong format for personId: 12345678"), errors)
    }
}
