package com.Renrivo.android.chayns.calls

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Vibrator
import android.webkit.ConsoleMessage
import com.Renrivo.android.database.manager.DBBeaconManager
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.Ble.BleServerService
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.json.beacon.JSONBeaconModel
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.renrivo.android.utilities.ble.BleTestDevices
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The job groups no other test runs from a page: one call each through the chaynsApp bridge that a ChaynsWebView
 * registers over the factories of its initFactories(), to the factory and back to the page's callback
 */
@RunWith(AppRunner::class)
class BridgeJobsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The tapp ID 7 is fixed so each call has a tapp to answer for. The view is set as content so
     * it is attached to the activity.
     */
    private val webView = ChaynsWebView(activity, null, null, null, null, Tab().apply { tappID = 7 }, null)
        .also { activity.setContentView(it) }

    /** sends the page's call and returns what the app evaluated in the page */
    private fun page(json: String): String? {
        (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
        // The answer is in place only after queued main-thread work has run, so the looper is
        // idled before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // This holds only the latest script evaluated, and it is null while nothing has been
        // evaluated.
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * JSON calls are answered in this guarded form, so a page without the callback raises no
     * error.
     */
    private fun answer(callback: String, json: String) = "if ($callback != undefined) { $callback($json); }"

    @Test
    fun soundThePagePlaysAnswersWhenItHasEnded() {
        // Nothing is fetched from this address; the shadow player serves the media info registered
        // for it.
        val url = "http://127.0.0.1:9/ding.mp3"
        // The sound lasts 500 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(500, 0))
        // Starting the sound answers nothing. The page hears back only when the sound ends.
        assertNull(page("""{"action":98,"value":{"url":"$url","callback":"window.onSound"}}"""))

        // One second is past the 500 ms length, so the completion and its answer have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(answer("window.onSound", "{}"), shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun ftlGameTellsThePageOfItsGoalSensorUntilThePageStopsIt() {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page("""{"action":48,"value":{"enabled":true,"callback":"window.onFtl"}}""")
        // A state of 0 means unplugged. With the game enabled, this gives the page event code 21.
        AppHost.app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        shadowOf(Looper.getMainLooper()).idle()
        val unplugged = answer("window.onFtl", "{\"retVal\":{\"event\":{\"code\":21,\"description\":\"Headset not found\"}}}")
        assertEquals(unplugged, shadowOf(webView).lastEvaluatedJavascript)

        // Disabling takes no callback. After it, the plug event (state 1) must leave the last
        // answer unchanged.
        page("""{"action":48,"value":{"enabled":false}}""")
        AppHost.app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(unplugged, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun otaCommandAnswersThePageEmptyWithoutTheVehicleSdk() {
        val js = page("""{"action":136,"value":{"command":1,"vehicleBooking":{"vehicleId":5,"id":"b1"},"callback":"window.onOta"}}""")
        // Without the vehicle SDK the command still answers, with an empty object.
        assertEquals(answer("window.onOta", "{}"), js)
    }

    @Test
    fun networkListenerAnswersTheStateNowAndOnEachChange() {
        webView.onResume() // as the tapp's fragment does: the web view hears the app's events
        try {
            // With ongoing set, the call answers the current state at once and keeps the callback
            // for later changes.
            assertTrue(page("""{"action":76,"value":{"callback":"window.onNet","ongoing":true}}""")!!.contains("\"isConnected\":"))
            AppHost.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
            shadowOf(Looper.getMainLooper()).idle()
            // No connectivity is reported as type 0 with isConnected false.
            assertEquals(answer("window.onNet", "{\"retVal\":{\"type\":0,\"isConnected\":false}}"), shadowOf(webView).lastEvaluatedJavascript)
        } finally {
            // The listening stops even when an assertion fails, so later tests see no stray
            // answers.
            webView.onPause()
        }
    }

    @Test
    fun beaconMonitoringRunsOnceTheSiteHasBeacons() {
        // The device needs BLE and an adapter; otherwise the status would not reach the beacon
        // check.
        shadowOf(AppHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BleTestDevices.adapter()
        // Status 1 comes back while the site has no beacons stored.
        assertTrue(page("""{"action":46,"value":{"callback":"window.onStatus"}}""")!!.contains("{\"status\":1,"))

        val uuid = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E"
        DBBeaconManager.getInstance().addBeacons(arrayListOf(JSONBeaconModel(JSONObject("""{"ID":3,"UUID":"$uuid","Major":7,"Minor":42,"ShowName":"Door"}"""))))
        // After one beacon is stored, the same call reports that monitoring runs.
        assertTrue(page("""{"action":46,"value":{"callback":"window.onStatus"}}""")!!.contains("{\"status\":0,\"statusDescription\":\"Monitoring running\"}"))
    }

    @Test
    fun vibrationAndSharingReachTheDevice() {
        page("""{"action":19,"value":{"pattern":[0,300]}}""")
        // The page's pattern reaches the vibrator unchanged: no delay, then 300 ms.
        assertArrayEquals(longArrayOf(0, 300), shadowOf(AppHost.app.getSystemService(Vibrator::class.java)).pattern)

        page("""{"action":80,"value":{"text":"Look at this"}}""")
        // Sharing starts a chooser that wraps the send intent carrying the page's text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("Look at this", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun olderPagesCallThroughAChaynsCallUrl() {
        // the web view hands the page's navigation to its client, as it does for a link the page opens
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "chayns://chaynsCall(18,'window.onInfo')"))
        // Returning true means the web view does not load the URL. The answer is evaluated only
        // after the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        // Answers to chaynsCall URLs call the callback directly, without the undefined guard.
        assertTrue(js, js.startsWith("window.onInfo({\"AppInfo\":{") && js.contains("\"Device\":{"))
    }

    @Test
    fun siteAndCodesViewsAnswerThroughTheirOwnBridges() {
        // The site view answers through its own chaynsAppLocation bridge; the codes view uses
        // chaynsApp.
        val siteView = ChaynsLocationWebView(activity).also { activity.setContentView(it) }
        (shadowOf(siteView).getJavascriptInterface("chaynsAppLocation") as ChaynsLocationCallsInterface)
            .jsonCall("""{"action":125,"value":{"callback":"window.onTracking"}}""")
        val codesView = ChaynsCodesWebView(activity).also { activity.setContentView(it) }
        (shadowOf(codesView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface)
            .jsonCall("""{"action":125,"value":{"callback":"window.onTracking"}}""")
        // One idle delivers the answers to both views.
        shadowOf(Looper.getMainLooper()).idle()

        // Only the start is pinned, so the remaining retVal fields may change freely.
        val answer = "if (window.onTracking != undefined) { window.onTracking({\"retVal\":{\"active\":false"
        assertTrue(shadowOf(siteView).lastEvaluatedJavascript.startsWith(answer))
        assertTrue(shadowOf(codesView).lastEvaluatedJavascript.startsWith(answer))
    }

    @Test
    fun pagesErrorListenerHearsOfTheConsoleErrorsItFilters() {
        page("""{"action":68,"value":{"filter":"TypeError","callback":"window.onJsError"}}""")
        val chrome = shadowOf(webView).webChromeClient!!
        // This message matches the filter and is passed on. colno is 0 because a console message
        // carries no column.
        chrome.onConsoleMessage(ConsoleMessage("Uncaught TypeError: x is undefined", "https://tapp.example/app.js", 12, ConsoleMessage.MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("Uncaught ReferenceError: y", "https://tapp.example/app.js", 14, ConsoleMessage.MessageLevel.ERROR))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(answer("window.onJsError", "{\"retVal\":{\"colno\":0,\"lineno\":12,\"filename\":\"https://tapp.example/app.js\",\"message\":\"Uncaught TypeError: x is undefined\"}}"),
            shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun bleScanStartsTheAppsBleServerAndTellsThePage() {
        val adapter = BleTestDevices.adapter()
        val main = Robolectric.buildActivity(SlitteActivity::class.java).setup().get() // the factory hands the scan to the main screen
        // the system binds the app's BLE server service
        val intent = Intent(main, BleServerService::class.java)
        // The shadow binds the intent to this service's binder, so the scan reaches a real service
        // object.
        val service = Robolectric.buildService(BleServerService::class.java).create().get()
        shadowOf(AppHost.app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(main, BleServerService::class.java), service.onBind(intent))

        val js = page("""{"action":148,"value":{"enabled":true,"setupKey":"setup-1","callback":"window.onScan"}}""")
        // The scan answers the call itself, and it starts exactly one BLE advertisement.
        assertEquals(answer("window.onScan", "{\"retVal\":{\"bleStatus\":1}}"), js)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }
}
