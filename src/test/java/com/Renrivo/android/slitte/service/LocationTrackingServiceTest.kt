package com.Renrivo.android.slitte.service

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.page.PageServerStandIn

/** The page's location tracking: started by the page's call, each position of the device goes to the URL the page gave until the page stops it. */
@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {

	private val app = RuntimeEnvironment.getApplication()
	/**
	 * JUnit builds a new instance for each test, so each test gets its own server, which tearDown
	 * stops.
	 */
	private val server = PageServerStandIn().start()

	@After
	fun tearDown() {
		server.stop()
	}

	@Test
	fun positionsArePostedToThePagesUrl() {
		AppHost.startProviders() // the process start: the startup initializers give the managers their context
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
		val locationManager = app.getSystemService(LocationManager::class.java)
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

		// the page's call starts the service
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val calls = ChaynsCallsImpl(BaseChaynsWebView(activity).also { activity.setContentView(it) }, activity, null, null)
		val page = GeneralCallsInterface(ChaynsCalls(arrayListOf<Any>(ChaynsGeoLocationFactory(calls))), calls)
		// Drains the services started so far, so the next started service is the one the page's
		// call starts.
		while (shadowOf(app).nextStartedService != null) Unit // those of the process start
		page.jsonCall("""{"action":124,"value":{"enabled":true,"interval":1000,"provider":0,"postUrl":"${server.url("/tracking/42")}"}}""")
		shadowOf(Looper.getMainLooper()).idle()
		// Started services are not run by the test runner, so the service is built from the
		// started intent and run by hand.
		val controller = Robolectric.buildService(LocationTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
		assertTrue(LocationTrackingService.isRunning())

		shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
			latitude = 52.0862
			longitude = 7.0134
			accuracy = 5f
			time = System.currentTimeMillis()
		})
		val deadline = System.currentTimeMillis() + 10_000
		while (server.posts.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
		}

		val post = server.posts.single()
		assertTrue(post, post.startsWith("POST /tracking/42 "))
		assertTrue(post, post.contains("52.0862") && post.contains("7.0134"))

		// Turning tracking off stops the service. isRunning turns false only once the service is
		// destroyed.
		page.jsonCall("""{"action":124,"value":{"enabled":false}}""")
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
		controller.destroy()
		assertEquals(false, LocationTrackingService.isRunning())
	}
}
