package com.Renrivo.android.slitte.Ble

import android.bluetooth.BluetoothGattServer
import android.content.ComponentName
import android.os.ParcelUuid
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar

/** The page starts the app's BLE setup server: it advertises the chayns time service, and a device reading it gets the phone's time. */
@RunWith(AppRunner::class)
class BleSetupServerTest {

	@get:Rule val site = SiteRule()

	@Test
	fun pageStartsTheServerWhoseTimeCharacteristicGivesTheCurrentTime() {
		val adapter = adapter()
		// the system's part of bindService: the app's BleServerService
		val service = Robolectric.buildService(BleServerService::class.java).create().get()
		shadowOf(AppHost.app).setComponentNameAndServiceForBindService(ComponentName(AppHost.app, BleServerService::class.java), service.onBind(null))

		val activity = AppHost.launch() as SlitteActivity
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
		val webView = AppHost.visibleWebView(activity)!!
		val bridge = shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface
		bridge.jsonCall("""{"action":156,"value":{"enabled":true,"callback":"window.onBleServer"}}""")
		val js = { shadowOf(webView).lastEvaluatedJavascript ?: "" }
		assertTrue(js(), AppHost.runUntil(5_000) { js().contains("window.onBleServer({\"retVal\":{\"bleStatus\":0") })
		assertEquals(listOf(ParcelUuid(TimeProfile.TIME_SERVICE)), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)

		// a device connects and reads the connect characteristic: exact time 256 of the phone's clock
		val server = ReflectionHelpers.getField<BluetoothGattServer>(service, "mBluetoothGattServer")
		val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
		shadowOf(server).notifyConnection(device)
		val characteristic = server.getService(TimeProfile.TIME_SERVICE).getCharacteristic(TimeProfile.CONNECT_BLE_CHARACTERISTIC)
		val before = Calendar.getInstance()
		shadowOf(server).gattServerCallback.onCharacteristicReadRequest(device, 1, 0, characteristic)
		val time = shadowOf(server).responses.single()
		assertEquals(10, time.size)
		assertArrayEquals(byteArrayOf((before.get(Calendar.YEAR) and 0xFF).toByte(), (before.get(Calendar.YEAR) shr 8).toByte(),
			(before.get(Calendar.MONTH) + 1).toByte(), before.get(Calendar.DATE).toByte()), time.copyOf(4))

		// the page asks a device of a setup key that no connected device has to join a wifi: it hears the device is not on a wifi
		bridge.jsonCall("""{"action":150,"value":{"setupKey":"unknown","ssid":"home","security":2,"key":"secret","callback":"window.onWifi"}}""")
		assertTrue(js(), AppHost.runUntil(5_000) { js().contains("window.onWifi({\"retVal\":{\"status\":8}") })
	}
}
