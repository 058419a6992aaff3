package com.renrivo.android.utilities.ble

import android.os.Looper
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.context
import com.renrivo.android.utilities.ble.BleTestDevices.iBeacon
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The foreground Nearby scan that the beacon location manager starts. */
@RunWith(RobolectricTestRunner::class)
class NearbyForegroundScanTest {

    @Test
    fun foregroundScanReportsChaynsBeaconsAndPersonsUntilTheyAreLost() {
        val adapter = adapter()
        val events = mutableListOf<String>()
        val subscription = object : NearbyForegroundSubscription() {
            override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) { events += "found $id $os $type" }
            override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) { events += "lost $id" }
            override fun onSubscriptionExpired() { events += "expired" }
            override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) { events += "signal $id" }
            override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) { events += "distance $id ${"%.1f".format(distance!!.meters)}" }
        }
        BleManager.startNearbyForegroundScanning(context, subscription)
        try {
            val (major, minor) = Scramble.scramblePersonIdToMajorMinor("123-45678")
            report(adapter, "11:22:33:44:55:66", iBeacon(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS(), major, minor), -70)
            report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42, -59), -59)
            report(adapter, "33:44:55:66:77:88", iBeacon(UUID.randomUUID(), 1, 2), -50)
            assertEquals(listOf("found 123-45678 ios PersonId", "found 7:42 n/a Beacon", "signal 7:42", "distance 7:42 1.0"), events)

            events.clear()
            shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS)
            assertEquals(listOf("lost 123-45678", "lost 7:42"), events.sorted())
        } finally {
            BleManager.stopNearbyForegroundScanning(context)
        }
    }
}
