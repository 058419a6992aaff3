package com.Renrivo.android.slitte.manager.Beacon

import android.app.Notification
import android.app.NotificationManager
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.service.DetectBeaconService
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import com.Renrivo.android.slitte.service.PushProcessorService
import com.renrivo.android.utilities.ble.BleTestDevices.adapter
import com.renrivo.android.utilities.ble.BleTestDevices.iBeacon
import com.renrivo.android.utilities.ble.BleTestDevices.report
import com.renrivo.android.utilities.ble.UUIDs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import standin.beacon.BeaconActionStandIn
import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A beacon that the page's beacon search finds: the app asks the beacon action server what to do and runs its actions
 * (a request to the URL it names, a local push); the push's tap runs the push's own actions.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BeaconActionsTest {

	private lateinit var server: BeaconActionStandIn

	@Before
	fun setUp() {
		// Listens on 443, the default HTTPS port.
		server = BeaconActionStandIn().start(443)
		val trust = KeyStore.getInstance("PKCS12").apply { FileInputStream(BeaconActionStandIn.KEY_STORE).use { load(it, BeaconActionStandIn.PASSWORD.toCharArray()) } }
		val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers
		// Sets the process-wide default, so the app's HttpsURLConnection calls accept the server's
		// certificate from its key store. ConscryptMode OFF keeps JDK TLS in use.
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory)
		AppHost.startProviders()
	}

	@After
	fun tearDown() {
		server.stop()
	}

	@Test
	fun foundBeaconsActionsRequestTheirUrlAndShowThePushWhoseTapRunsItsActions() {
		val adapter = adapter()
		// The saved search names beacon 7:42, which the iBeacon reported below carries as major 7
		// and minor 42.
		DetectBeaconServiceHandler.getInstance()!!.saveBeaconSearch(DetectBeaconsCall(arrayOf("7:42"), 600, false, "Looking for the shop", "Walk in"))
		val service = Robolectric.buildService(DetectBeaconService::class.java).create().startCommand(0, 1)
		// Reports before a scan callback is registered reach no one, so wait for one.
		assertTrue(AppHost.runUntil(10_000) { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() })

		report(adapter, "22:33:44:55:66:77", iBeacon(UUIDs.getChaynsBeaconProximityUUID(), 7, 42), -59)
		// The hook is the last request of the chain. The list of requests as the message shows how
		// far the chain got.
		assertTrue(server.requests.toString(), AppHost.runUntil(15_000) { server.requests.any { it.startsWith("/hook/entered") } })
		// The trailing space pins the exact path, so a longer path with the same start does not
		// match. This must be the first request made.
		assertTrue(server.requests[0], server.requests[0].startsWith("/BeaconAdministration/v1/beaconaction ") && server.requests[0].contains("\"beaconId\":\"7:42\""))
		assertTrue(server.requests.first { it.startsWith("/hook/entered") }.contains("\"beaconId\":\"7:42\""))

		val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
		assertTrue(AppHost.runUntil(5_000) { notifications.activeNotifications.any { it.notification.extras.getString(Notification.EXTRA_TITLE) == "Welcome to the shop" } })
		val push = notifications.activeNotifications.first { it.notification.extras.getString(Notification.EXTRA_TITLE) == "Welcome to the shop" }

		// the user taps the push: the app opens on the push's tapp, and the push's request action runs
		val tap = shadowOf(push.notification.contentIntent).savedIntent
		// handleIntent runs the service's work on this thread, before the waits below.
		Robolectric.buildIntentService(PushProcessorService::class.java, tap).create().handleIntent()
		assertTrue(server.requests.toString(), AppHost.runUntil(10_000) { server.requests.any { it.startsWith("/hook/pushTapped") } })
		val opened = shadowOf(AppHost.app).nextStartedActivity
		assertEquals("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION", opened.action)
		// The push's JSON travels as the jsonPush extra; "ShowTapp;2" is the action that opens
		// tapp 2.
		assertTrue(opened.getStringExtra("jsonPush")!!.contains("\"T\":\"ShowTapp;2\""))
		service.destroy()
	}
}
