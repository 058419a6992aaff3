package com.Renrivo.android.slitte.web.call

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.BluetoothManagerTest
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A page's Bluetooth classic search (BLUETOOTH_SEARCH, 41): the devices the discovery finds, then that the scan has ended. */
@RunWith(AppRunner::class)
class BluetoothSearchCallTest {

	@get:Rule val site = SiteRule()

	@Test
	fun pageHearsTheFoundDeviceAndTheScansEnd() {
		shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(true)
		val activity = AppHost.launch() as SlitteActivity
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
		val webView = AppHost.visibleWebView(activity)!!
		(shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface)
			.jsonCall("""{"action":41,"value":{"enabled":true,"callback":"window.onBluetooth"}}""")
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		assertTrue(adapter.isDiscovering)

		// the discovery finds a device, then ends
		BluetoothManagerTest.discoveryFindsScoreboard(AppHost.app, adapter)
		val js = { shadowOf(webView).lastEvaluatedJavascript ?: "" }
		assertTrue(js(), js().contains("window.onBluetooth({\"retVal\":{\"name\":\"Scoreboard\",\"mac\":\"00:11:22:33:AA:BB\""))
		AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
		shadowOf(Looper.getMainLooper()).idle()
		assertTrue(js(), js().contains("window.onBluetooth({\"retVal\":{\"scanFinished\":true}"))
	}
}
