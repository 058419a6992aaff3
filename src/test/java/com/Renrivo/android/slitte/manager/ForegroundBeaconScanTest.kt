package com.Renrivo.android.slitte.manager

import android.os.Looper
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.iBeacon
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The foreground Nearby scans: of the beacon location actions (BeaconLocationManager) and of a beacon search (NearbyForegroundScanManager). */
@RunWith(RobolectricTestRunner::class)
class ForegroundBeaconScanTest {
    private val adapter = adapter()

    /**
     * Advances the main looper's clock by the given seconds and runs what comes due. idle(0) runs
     * only the tasks already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    @Test
    fun beaconLocationActionsCollectTheChaynsBeaconsAroundUntilTheyAreLost() {
        AppHost.startProviders()
        // requestAllPermissions below takes the activity from SlitteActivity.getInstance(), so one
        // must exist.
        Robolectric.buildActivity(SlitteActivity::class.java).setup()
        // beacon location actions are a chayns app's (locationid 378) setting; this build's app is another
        val chaynsApp = SlitteApp::class.java.getDeclaredField("isChaynsAppCache").apply { isAccessible = true }
        // Forced by reflection into the cache. The finally block resets it to null so later tests
        // compute it again.
        chaynsApp.set(null, true)
        try {
            // the settings' switch: location granted, the Nearby consent asked, then the scan starts
            BeaconLocationManager.requestAllPermissions(SlitteActivity.getInstance()) { granted -> if (granted) BeaconLocationManager.init() }
            // The permission and consent callbacks run on the main looper.
            idle(1)
            assertTrue(BeaconLocationManager.isNearbyMessagesPermissionGranted)

            // Only the chayns-UUID beacon may be collected. The person-id beacon under the iOS
            // UUID and the beacon with a random UUID must both be ignored.
            val (major, minor) = Scramble.scramblePersonIdToMajorMinor("123-45678")
            report(adapter, "11:22:33:44:55:66", iBeacon(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_iOS(), major, minor), -70)
            report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42), -59)
            report(adapter, "33:44:55:66:77:88", iBeacon(UUID.randomUUID(), 1, 2), -50)
            // Major 7 and minor 42 give the beacon id "7:42".
            assertEquals(listOf("7:42"), BeaconLocationManager.beaconCollector.getFoundBeacons().map { it.beaconId })

            // Eleven seconds without reports make the beacon lost, so it leaves getFoundBeacons,
            // yet hasBeacon still returns it.
            idle(11)
            assertEquals(emptyList<String>(), BeaconLocationManager.beaconCollector.getFoundBeacons().map { it.beaconId })
            assertEquals("7:42", BeaconLocationManager.beaconCollector.hasBeacon("7:42")!!.beaconId)
        } finally {
            BeaconLocationManager.stop()
            BeaconLocationManager.beaconCollector.reset()
            chaynsApp.set(null, null)
        }
    }

    @Test
    fun beaconSearchReportsTheSearchedBeaconsSignalAndDistanceUntilItExpires() {
        val events = mutableListOf<String>()
        val manager = NearbyForegroundScanManager(AppHost.app, object : NearbyForegroundScanManager.NearbyCallback {
            override fun onAirdentifyDiscovered(id: String, uid: String, type: AirdentifyBase.Type) { events += "found $id $type" }
            override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) { events += "lost $id" }
            override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal) { events += "signal $id" }
            override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance) { events += "distance $id ${"%.1f".format(distance.meters)}" }
            override fun onSubscriptionExpired() { events += "expired" }
        }) { events += "denied" }
        try {
            val now = System.currentTimeMillis()
            // A list holding only "x" is refused with false; "7:42" is accepted.
            assertEquals(false, manager.subscribe(listOf("x"), now, now + 30_000, true))
            assertTrue(manager.subscribe(listOf("7:42"), now, now + 30_000, true))
            // Lets the subscription start before the reports arrive.
            idle(0)
            // A measured power of -59 and a received signal of -59 give a distance of 1.0 m.
            report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42, -59), -59)
            // Minor 43 is not searched for, so it adds no events.
            report(adapter, "22:33:44:55:66:78", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 43), -59)
            assertEquals(listOf("found 7:42 Beacon", "signal 7:42", "distance 7:42 1.0"), events)

            events.clear()
            // 31 s passes the end given to subscribe (now + 30 s): first lost, then expired, in
            // that order.
            idle(31)
            assertEquals(listOf("lost 7:42", "expired"), events)
        } finally {
            manager.dispose()
        }
    }
}
