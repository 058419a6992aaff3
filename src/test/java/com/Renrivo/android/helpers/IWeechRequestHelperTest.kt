package com.Renrivo.android.helpers

import android.Manifest
import android.content.Context
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall.IWeechStoredBooking
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.LoginManagerTest
import com.Renrivo.android.slitte.manager.TimeManager
import com.Renrivo.android.slitte.service.IWeechAutoUnlockService
import com.google.gson.Gson
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.iBeacon
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.UUIDs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import standin.login.LoginServerStandIn
import standin.sharing.SharingBackendStandIn
import javax.net.ssl.HttpsURLConnection

/** The iWeech auto unlock service opens the bike garage door (IWeechRequestHelper) when Nearby finds the door's beacon. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class IWeechRequestHelperTest {
	private val app = AppHost.app

	@Test
	fun theGarageDoorBeaconFoundByTheAutoUnlockOpensTheDoorWithTheUsersToken() {
		LoginManagerTest.trustLoginServer(true)
		val login = LoginServerStandIn().start(443)
		LoginManagerTest.freshSession()
		AppHost.startProviders()
		LoginManager.getInstance(app).openTobitSession("anna@example.org", "anna-secret")
		assertTrue(AppHost.runUntil(10_000) { LoginManager.getInstance(app).isLoggedIn })
		val token = LoginManager.getInstance(app).webToken!!
		login.stop()
		LoginManagerTest.trustLoginServer(false)
		HttpsURLConnection.setDefaultSSLSocketFactory(SharingBackendStandIn.trustingSslContext().socketFactory)
		val backend = SharingBackendStandIn().start(443)
		try {
			val adapter = adapter()
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
			// stored at an earlier start: a running booking of the bike (beacon 7:42) and the garage door's beacon 7:43
			val now = TimeManager.getInstance().utcTime * 1000
			IWeechBookingManager.getInstance(app).saveBookings(arrayOf(Gson().fromJson("""{"id":"b1","bikeName":"iWeech 7",
				"beaconId":"7:42","bleAuthKey":"key","beginTimestampMs":${now - 3_600_000},"endTimestampMs":${now + 3_600_000}}""",
				IWeechStoredBooking::class.java)))
			app.getSharedPreferences("IWeechBookingManager", Context.MODE_PRIVATE).edit()
				.putString("PREF_IWEECH_DOOR_BEACON_IDS", """["7:43"]""").commit()

			val service = Robolectric.buildService(IWeechAutoUnlockService::class.java).create().startCommand(0, 1)
			assertTrue(AppHost.runUntil(10_000) { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() })
			report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 43), -59)
			assertTrue(AppHost.runUntil(10_000) { backend.requests.any { it.contains("/door") } })
			assertEquals("POST /eSharingBackend/v2.0/520242/vehicleAction/ead9c188-4fa1-452b-aac3-d4a779b57137/door Bearer $token",
				backend.requests.single { it.contains("/door") })
			service.destroy()
		} finally {
			backend.stop()
			LoginManagerTest.freshSession()
		}
	}
}
