package com.Renrivo.android.slitte.broadcast

import android.app.Notification
import android.os.Looper
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.manager.NotificationManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.QRCodeUpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** The welcome push of a saved beacon (BeaconHandler.inRange): its tap opens the app on the beacon's tapp. */
@RunWith(AppRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BeaconWelcomePushTest {

	private val app = AppHost.app
	@get:Rule val site = SiteRule()

	@Test
	fun tappedWelcomePushOpensTheAppOnTheBeaconsTapp() {
		AppHost.startProviders()
		// what BeaconHandler.inRange hands on for a saved beacon with a push message (its tapp: Imprint, id 2)
		SlitteApp.setShowBeaconNoti(true)
		NotificationManager.getInstace().apply { setBeaconNotiMessage("Welcome to the shop"); setBeaconNotiAction(1); setBeaconNotiParam("2") }
		// One start command builds the welcome push from the flag, message, action and parameter
		// set above.
		Robolectric.buildService(QRCodeUpdateService::class.java).create().startCommand(0, 1)

		val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
		fun welcome() = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Welcome to the shop" }
		// The push is posted asynchronously. This wait is not asserted; welcome()!! below throws
		// if the push never came.
		AppHost.runUntil(10_000) { welcome() != null }

		// the app is in the background: the tap starts the splash screen with the beacon's action
		SlitteApp.setAppForeground(false)
		// The content intent is sent as a broadcast: its saved intent goes straight to the
		// receiver, as the tap would.
		app.sendBroadcast(shadowOf(welcome()!!.contentIntent).savedIntent)
		shadowOf(Looper.getMainLooper()).idle()
		val opened = shadowOf(app).nextStartedActivity
		assertEquals(SlitteSplashScreenActivity::class.java.name, opened.component!!.className)
		assertEquals(BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI, opened.action)
		assertEquals(1, opened.getIntExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION, 0))

		// the splash screen hands the action on to the main screen, which selects the beacon's tapp
		assertTrue(AppHost.launch(opened) is SlitteActivity)
		AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 2 }
		// Waiting first, then asserting, makes a timeout report the actual tapp id.
		assertEquals(2, TabManager.getINSTANCE().currentTappId)
	}
}
