package com.Renrivo.android.slitte.broadcast

import android.app.Notification
import android.os.Looper
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.manager.NotificationManager
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The welcome push of a saved beacon (BeaconHandler.inRange): its tap opens the app with the beacon's action. */
@RunWith(RobolectricTestRunner::class)
class BeaconWelcomePushTest {

	private val app = RuntimeEnvironment.getApplication()

	@Test
	fun tappedWelcomePushOpensTheAppWithTheBeaconsAction() {
		// what BeaconHandler.inRange hands on for a saved beacon with a push message
		SlitteApp.setShowBeaconNoti(true)
		NotificationManager.getInstace().apply { setBeaconNotiMessage("Welcome to the shop"); setBeaconNotiAction(1); setBeaconNotiParam("Imprint") }
		Robolectric.buildService(QRCodeUpdateService::class.java).create().startCommand(0, 1)

		val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
		fun welcome() = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Welcome to the shop" }
		val deadline = System.currentTimeMillis() + 10_000
		while (welcome() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(20)
		}
		val push = welcome()!!

		// the app is in the background: the tap starts the splash screen with the beacon's action
		app.sendBroadcast(shadowOf(push.contentIntent).savedIntent)
		shadowOf(Looper.getMainLooper()).idle()
		val opened = shadowOf(app).nextStartedActivity
		assertEquals(SlitteSplashScreenActivity::class.java.name, opened.component!!.className)
		assertEquals(BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI, opened.action)
		assertEquals(1, opened.getIntExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION, 0))
		assertTrue(opened.getStringExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM) == "Imprint")
	}
}
