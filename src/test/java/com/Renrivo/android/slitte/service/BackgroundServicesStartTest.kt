package com.Renrivo.android.slitte.service

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.chayns.calls.action.general.StoreIWeechBookingCall.IWeechStoredBooking
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.SlitteActivityOnResumeClosure
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.LoginManagerTest
import com.Renrivo.android.slitte.manager.TimeManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import standin.login.LoginServerStandIn

/**
 * The main screen's resume starts the beacon search and the iWeech auto unlock for a signed-in user of the chayns app
 * (locationid 378) while a saved search or a running booking asks for them, and stops them once that has ended.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [BackgroundServicesStartTest.ShadowPlayServices::class])
class BackgroundServicesStartTest {

	/** the device has Google Play services */
	@Implements(GoogleApiAvailability::class)
	class ShadowPlayServices {
		@Implementation fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
	}

	private val app = AppHost.app
	private lateinit var server: LoginServerStandIn

	@Before
	fun setUp() {
		LoginManagerTest.trustLoginServer(true)
		server = LoginServerStandIn().start(443)
		LoginManagerTest.freshSession()
		AppHost.startProviders()
		LoginManager.getInstance(app).openTobitSession("anna@example.org", "anna-secret")
		assertTrue(AppHost.runUntil(10_000) { LoginManager.getInstance(app).isLoggedIn })
		ReflectionHelpers.setStaticField(SlitteApp::class.java, "isChaynsAppCache", true)
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
		IWeechBookingManager.getInstance(app).saveNearbyPermissionGrantedOnceSecure(true) // at an earlier start
	}

	@After
	fun tearDown() {
		ReflectionHelpers.setStaticField(SlitteApp::class.java, "isChaynsAppCache", null)
		LoginManagerTest.freshSession()
		server.stop()
		LoginManagerTest.trustLoginServer(false)
	}

	/** the main screen's resume; returns what it did to the [service] */
	private fun resume(service: Class<*>): List<String> {
		while (shadowOf(app).nextStartedService != null || shadowOf(app).nextStoppedService != null) Unit
		SlitteActivityOnResumeClosure.run()
		val started = generateSequence { shadowOf(app).nextStartedService }.map { "start " + it.component!!.className }
		val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { "stop " + it.component!!.className }
		return (started + stopped).filter { it.endsWith(service.name) }.map { it.substringBefore(' ') }.toList()
	}

	@Test
	fun savedBeaconSearchRunsUntilThePageCancelsIt() {
		val handler = DetectBeaconServiceHandler.getInstance()!!
		handler.saveBeaconSearch(DetectBeaconsCall(arrayOf("7:42"), 600, false, "Looking for the shop", "Walk in"))
		assertEquals(listOf("start"), resume(DetectBeaconService::class.java))

		val service = Robolectric.buildService(DetectBeaconService::class.java).create().startCommand(0, 1)
		assertEquals("Looking for the shop", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
		val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
		assertTrue(AppHost.runUntil(10_000) { scanner.scanCallbacks.isNotEmpty() })

		handler.saveBeaconSearch(DetectBeaconsCall(arrayOf("7:42"), 600, true, null, null))
		assertEquals(listOf("stop"), resume(DetectBeaconService::class.java))
		service.destroy()
	}

	@Test
	fun autoUnlockRunsForARunningBookingAndStopsWhenItHasExpired() {
		val now = TimeManager.getInstance().utcTime * 1000
		fun booking(end: Long) = Gson().fromJson("""{"id":"b1","bikeName":"iWeech 7","beaconId":"7:42","bleAuthKey":"key",
			"beginTimestampMs":${now - 3_600_000},"endTimestampMs":$end}""", IWeechStoredBooking::class.java)
		val bookings = IWeechBookingManager.getInstance(app)
		bookings.saveBookings(arrayOf(booking(now + 3_600_000)))
		assertEquals(listOf("start"), resume(IWeechAutoUnlockService::class.java))

		val service = Robolectric.buildService(IWeechAutoUnlockService::class.java).create()
		val shown = shadowOf(service.get()).lastForegroundNotification.extras
		assertTrue(shown.toString(), shown.getCharSequence(Notification.EXTRA_TITLE).toString().contains("iWeech 7"))

		bookings.saveBookings(arrayOf(booking(now - 60_000)))
		assertEquals(listOf("stop"), resume(IWeechAutoUnlockService::class.java))
		assertEquals(0, bookings.currentBookings!!.size)
		service.destroy()
	}
}
