package com.Renrivo.android.slitte.broadcast

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The system's connectivity broadcast reaches the manifest's receiver: the pages hear of it, a playing stream is handed it. */
@RunWith(RobolectricTestRunner::class)
class NetworkStateChangedBroadcastReceiverTest {

	private val app = RuntimeEnvironment.getApplication()
	private val events = ArrayList<OnNetworkChangeEvent>()

	inner class Subscriber {
		@Subscribe fun onNetwork(event: OnNetworkChangeEvent) { events += event }
	}

	@Test
	fun lostConnectionIsPostedAndHandedToThePlayingStream() {
		val subscriber = Subscriber()
		EventBus.getInstance().register(subscriber)
		// The broadcast is forwarded to the stream service only while a stream plays. The finally
		// block clears the shared flag again.
		SlitteApp.isPlayStream = true
		try {
			app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
			shadowOf(Looper.getMainLooper()).idle()
		} finally {
			SlitteApp.isPlayStream = false
			// Unregistered in the finally block so a failure does not leave the subscriber on the
			// shared bus.
			EventBus.getInstance().unregister(subscriber)
		}

		// Exactly one event: EXTRA_NO_CONNECTIVITY set to true gives NO_NETWORK and not connected.
		assertEquals(listOf(NetworkUtils.NETWORK_TYPE.NO_NETWORK to false), events.map { it.response.type to it.response.isConnected })
		// The receiver forwards the same connectivity action to AudioStreamService as a started
		// service.
		val forwarded = shadowOf(app).nextStartedService
		assertEquals(AudioStreamService::class.java.name, forwarded.component!!.className)
		assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, forwarded.action)
	}
}
