package com.Renrivo.android.slitte.web.call

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.iBeacon
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's Airdentify calls through the chaynsApp bridge: the person search (179) and the device list (204). */
@RunWith(RobolectricTestRunner::class)
class AirdentifyCallsTest {

    /**
     * Init blocks and property initializers run in declaration order, so the providers start
     * before the fields below use AppHost.app.
     */
    init {
        AppHost.startProviders()
    }

    private val adapter = adapter().also { shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION) }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = BaseChaynsWebView(activity).also { activity.setContentView(it) }
    private val calls = ChaynsCallsImpl(webView, activity, null, null)
    /**
     * Only the Bluetooth factory is registered, so only its actions are answered.
     */
    private val bridge = GeneralCallsInterface(ChaynsCalls(arrayListOf<Any>(ChaynsBluetoothFactory(calls))), calls)

    @After
    fun tearDown() {
        // tryGet may return null when no manager was created. Closing it stops scanning from
        // running into later tests.
        BleManager.tryGet(activity)?.close()
    }

    /** sends the page's call and waits until the app answers [callback] in the page */
    private fun page(json: String?, callback: String): String {
        // A null json sends nothing and only waits for the answer to an earlier call.
        json?.let { bridge.jsonCall(it) }
        // The answer comes from scan work, so this polls every 50 ms for at most 5 s.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Matching on the "if (callback " prefix skips an older answer to a different
            // callback.
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { it.startsWith("if ($callback ") }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no answer to $callback")
    }

    @Test
    fun personSearchReportsPhonesAroundAndTheDeviceListAveragesTheirSignal() {
        bridge.jsonCall("""{"action":179,"value":{"enable":true,"filter":1,"callback":"window.onPersons"}}""")
        val (major, minor) = Scramble.scramblePersonIdToMajorMinor("123-45678")
        val phone = iBeacon(UUIDs.getAirdentifyPersonIdBeaconProximityUUID_android(), major, minor)
        report(adapter, "11:22:33:44:55:66", phone, -60)
        report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42), -60)

        val found = page(null, "window.onPersons")
        // An RSSI of -60 is reported as strength 80, and the Chayns beacon is not a person.
        assertTrue(found, found.contains("""{"retVal":{"devices":[{"id":"123-45678","found":1,"strength":80,"avgStrength":80,"type":1,"os":1}]}}"""))

        Thread.sleep(250) // the proximity scan reports a device at most every 200 ms
        report(adapter, "11:22:33:44:55:66", phone, -70)
        val list = page("""{"action":204,"value":{"callback":"window.onDevices"}}""", "window.onDevices")
        // The second report at -70 gives strength 60, and the average is (80 + 60) / 2 = 70.
        assertTrue(list, list.contains(""""id":"123-45678","found":1,"strength":60,"avgStrength":70,"type":1,"os":1"""))
        // A Chayns beacon is listed by major and minor as "7:42".
        assertTrue(list, list.contains(""""id":"7:42""""))

        bridge.jsonCall("""{"action":179,"value":{"enable":false}}""")
        val stopped = page("""{"action":204,"value":{"callback":"window.onStopped"}}""", "window.onStopped")
        assertTrue(stopped, stopped.contains("Currently not scanning for new BLE devices."))
    }
}
