package com.Renrivo.android.slitte.web.call

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.BluetoothManagerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** A page's Bluetooth classic calls: the search (BLUETOOTH_SEARCH, 41) with the devices the discovery finds and the scan's end,
 * then the connect (42) and a write (43) to the found device, which sends data before the link breaks, then the pairing (140). */
@RunWith(AppRunner::class)
class BluetoothSearchCallTest {

	@get:Rule val site = SiteRule()

	@Test
	fun pageHearsTheFoundDeviceAndTheScansEndThenConnectsWritesAndPairs() {
		shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
		val adapter = BluetoothAdapter.getDefaultAdapter()
		shadowOf(adapter).setEnabled(true)
		val activity = AppHost.launch() as SlitteActivity
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
		val webView = AppHost.visibleWebView(activity)!!
		val bridge = shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface
		bridge.jsonCall("""{"action":41,"value":{"enabled":true,"callback":"window.onBluetooth"}}""")
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		assertTrue(adapter.isDiscovering)

		// the discovery finds a device, then ends
		BluetoothManagerTest.discoveryFindsScoreboard(AppHost.app, adapter)
		val js = { shadowOf(webView).lastEvaluatedJavascript ?: "" }
		assertTrue(js(), js().contains("window.onBluetooth({\"retVal\":{\"name\":\"Scoreboard\",\"mac\":\"00:11:22:33:AA:BB\""))
		AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
		shadowOf(Looper.getMainLooper()).idle()
		assertTrue(js(), js().contains("window.onBluetooth({\"retVal\":{\"scanFinished\":true}"))

		// the page connects to the found device (42): the system reports it connected
		bridge.jsonCall("""{"action":42,"value":{"mac":"00:11:22:33:AA:BB","connect":true,"callback":"window.onConnect"}}""")
		val device = adapter.getRemoteDevice("00:11:22:33:AA:BB")
		AppHost.app.sendBroadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
			.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
		assertTrue(AppHost.runUntil { js().contains("window.onConnect({\"retVal\":{\"operationSucceed\":true}") })
		val connectThread = ReflectionHelpers.getField<Thread>(ReflectionHelpers.getField<Any>(BluetoothManager.getInstance(), "m_blConnector"), "m_connectThread")
		val socket = ReflectionHelpers.getField<BluetoothSocket>(connectThread, "mmSocket")

		// the device sends a line: the app runs on, the page's connect answer stays
		shadowOf(socket).inputStreamFeeder.apply { write("READY".toByteArray()); flush() }
		AppHost.runUntil(2_000) { false }
		assertTrue(js(), js().contains("window.onConnect({\"retVal\":{\"operationSucceed\":true}"))
		// a later write (43) reaches the device
		bridge.jsonCall("""{"action":43,"value":{"data":"PRINT","callback":"window.onWrite"}}""")
		val sent = ByteArray(5)
		shadowOf(socket).outputStreamSink.read(sent)
		assertEquals("PRINT", String(sent))

		// the link breaks (the read from the device fails): the page's connect callback hears a failed operation
		connectThread.interrupt()
		assertTrue(AppHost.runUntil { js().contains("window.onConnect({\"retVal\":{\"operationSucceed\":false}") })

		// the page pairs the found device (140): a device that does not start the bonding is a failed operation
		bridge.jsonCall("""{"action":140,"value":{"mac":"00:11:22:33:AA:BB","connect":true,"callback":"window.onPair"}}""")
		assertTrue(AppHost.runUntil { js().contains("window.onPair({\"retVal\":{\"operationSucceed\":false}") })
		// the device starts the bonding, the system reports it bonded
		shadowOf(device).setCreatedBond(true)
		bridge.jsonCall("""{"action":140,"value":{"mac":"00:11:22:33:AA:BB","connect":true,"callback":"window.onPair"}}""")
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
		AppHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
		assertTrue(AppHost.runUntil { js().contains("window.onPair({\"retVal\":{\"operationSucceed\":true}") })
		// pairing an address the search did not find is a failed operation, and the app runs on
		bridge.jsonCall("""{"action":140,"value":{"mac":"00:1B:DC:0F:2A:99","connect":true,"callback":"window.onPair"}}""")
		assertTrue(AppHost.runUntil { js().contains("window.onPair({\"retVal\":{\"operationSucceed\":false}") })
	}
}
