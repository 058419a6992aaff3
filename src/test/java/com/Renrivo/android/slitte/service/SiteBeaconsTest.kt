package com.Renrivo.android.slitte.service

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.database.manager.DBBeaconHistoryManager
import com.Renrivo.android.database.manager.DBBeaconManager
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.utils.thread.TaskExecutor
import com.renrivo.android.utilities.ble.BleTestDevices
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** The site's beacons: the data sync loads them when the site settings name newer ones, and a page's beacon call lists them. */
@RunWith(AppRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SiteBeaconsTest {
    /**
     * The rule's backend records each request, and the test checks those requests below.
     */
    @get:Rule val site = SiteRule()

    @Test
    fun theDataSyncLoadsTheSitesBeaconsThatAPagesBeaconCallLists() {
        // the settings the app asks for when it starts name a beacon timestamp newer than the one it keeps (none)
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        // The scan later in the test needs these permissions and the BLE feature, set before the
        // app launches.
        shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = BleTestDevices.adapter()
        val activity = AppHost.launch() as SlitteActivity
        // This waits until the settings' beacon timestamp is stored and the pool has no active
        // task, so the beacon rows are written before they are read.
        assertTrue(AppHost.runUntil { Preferences.getPreference(AppHost.app, "PREF_BEACON_TIMESTAMP", 0) == 1700000400 && TaskExecutor.threadPoolExecutor.activeCount == 0 })
        // No timestamp was kept, so the beacon request asks from 0.
        assertTrue(site.backend.requests.contains("GET Beacon/?timestamp=0"))
        // single() fails if the sync stored no beacon or more than one.
        val beacon = DBBeaconManager.getInstance().beacons.single()
        assertEquals(listOf(1, "tappId=4", "Welcome at the counter", 52.1, 7.0), listOf(beacon.action, beacon.actionParameter, beacon.pushMessage, beacon.latitude, beacon.longitude))

        // the tapp's page asks for the site's beacons (ListBeaconsCall, action 39)
        val webView = AppHost.visibleWebView(activity)!!
        (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall("""{"action":39,"value":{"callback":"window.onBeacons"}}""")
        // The call answers through the main looper, and idling runs it so the callback script is
        // evaluated.
        shadowOf(Looper.getMainLooper()).idle()
        val list = shadowOf(webView).lastEvaluatedJavascript
        // The script is the assertion message, so a failure shows what the page received.
        assertTrue(list, list.contains("{\"id\":5,\"uuid\":\"F7826DA6-4FA2-4E98-8024-BC5B71E0893E\"") && list.contains("\"major\":7,\"minor\":42"))

        // on this first start the scan runs once the beacons are there: the beacon in range is in the page's beacon history (36)
        BleTestDevices.report(adapter, "22:33:44:55:66:77", BleTestDevices.iBeacon(UUID.fromString("F7826DA6-4FA2-4E98-8024-BC5B71E0893E"), 7, 42), -59)
        // The reported advertisement is handled off the test thread, so this waits up to 10 s for
        // a history row.
        assertTrue(AppHost.runUntil(10_000) { DBBeaconHistoryManager.getInstance().getBeacons(-1)?.isNotEmpty() == true })
        (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall("""{"action":36,"value":{"callback":"window.onHistory"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        val history = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(history, history.contains("window.onHistory(") && history.contains("\"major\":7,\"minor\":42"))

        // the next sync finds the kept timestamp as new as the settings' and asks for no beacons
        fun count(request: String) = site.backend.requests.count { it.startsWith(request) }
        // Counts are taken before the second sync so only requests it makes are compared.
        val beaconRequests = count("GET Beacon")
        val settingsRequests = count("GET LocationSettings")
        AppHost.app.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.LocationSettings))
        // Once a new settings request has finished, an unchanged beacon count means the equal
        // timestamps caused no beacon request.
        assertTrue(AppHost.runUntil { count("GET LocationSettings") > settingsRequests && TaskExecutor.threadPoolExecutor.activeCount == 0 })
        assertEquals(beaconRequests, count("GET Beacon"))
    }
}
