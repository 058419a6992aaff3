package com.Renrivo.android.slitte.service

import android.app.NotificationManager
import android.content.Intent
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.TabManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import standin.backend.BackendStandIn

/** A tapped push starts the app through the splash screen, which hands the push on to the main screen: it selects the push's tapp. */
@RunWith(AppRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PushOpensTappTest {

	private lateinit var backend: BackendStandIn

	@Before
	fun setUp() {
		backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
		SlitteActivity.isFirstStart = true
	}

	@After
	fun tearDown() {
		AppHost.closeAll()
		backend.stop()
	}

	@Test
	fun tappedPushOpensTheAppOnItsTapp() {
		AppHost.startProviders()
		val push = Intent("com.google.firebase.MESSAGING_EVENT").setClass(AppHost.app, ChaynsFirebaseMessagingService::class.java)
			.putExtra("from", "1234567")
			.putExtra("payload", """{"T":"ShowTapp;2","title":"Imprint","aps":{"alert":"We answered you"},"tp1":{"t":"2"}}""")
		Robolectric.buildService(ChaynsFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
		val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
		AppHost.runUntil { notifications.activeNotifications.any { it.id != 6515 } }

		// the system runs the push's content intent: PushProcessorService starts the splash screen
		val tap = shadowOf(notifications.activeNotifications.first { it.id != 6515 }.notification.contentIntent).savedIntent
		Robolectric.buildIntentService(PushProcessorService::class.java, tap).create().handleIntent()
		assertTrue(AppHost.launch(shadowOf(AppHost.app).nextStartedActivity) is SlitteActivity)

		AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 2 }
		assertEquals(2, TabManager.getINSTANCE().currentTappId)
	}
}
