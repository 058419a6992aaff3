package com.Renrivo.android.slitte.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.manager.TabManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** A tapped push starts the app through the splash screen, which hands the push on to the main screen: it selects the push's tapp. */
@RunWith(AppRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PushOpensTappTest {

	@get:Rule val site = SiteRule()

	/**
	 * The URL the main screen loads to select a tapp.
	 */
	private fun select(tappId: Int) = "javascript:window.chayns.selectTapp({\"id\":$tappId}, null)"

	private fun tap(tappId: Int): Intent {
		val push = Intent("com.google.firebase.MESSAGING_EVENT").setClass(AppHost.app, ChaynsFirebaseMessagingService::class.java)
			.putExtra("from", "1234567")
			.putExtra("payload", """{"T":"ShowTapp;$tappId","title":"Contact","aps":{"alert":"We answered you $tappId"},"tp1":{"t":"$tappId"}}""")
		// Each tap delivers its push to a newly built service.
		Robolectric.buildService(ChaynsFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
		val notifications = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
		fun shown() = notifications.activeNotifications.firstOrNull { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "We answered you $tappId" }
		// The result is not checked here: if the push was never shown, shown()!! below fails.
		AppHost.runUntil { shown() != null }

		// the system runs the push's content intent: PushProcessorService starts the splash screen
		Robolectric.buildIntentService(PushProcessorService::class.java, shadowOf(shown()!!.notification.contentIntent).savedIntent).create().handleIntent()
		return shadowOf(AppHost.app).nextStartedActivity
	}

	@Test
	fun tappedPushOpensTheAppOnItsTapp() {
		AppHost.startProviders()
		// the app is closed: it starts on its page, which gets the push's tapp (Contact: only in the side menu) once it has loaded
		val activity = AppHost.launch(tap(4)) as SlitteActivity
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null && TabManager.getINSTANCE().currentTappId == 4 })
		val webView = AppHost.visibleWebView(activity)!!
		// The page is marked as loaded by hand, because the push's tapp is selected only after the
		// page has loaded.
		shadowOf(webView).webViewClient.onPageFinished(webView, AppHost.loadedUrl(webView))
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(webView) == select(4) })

		// the app runs: the splash screen hands the push on to the main screen in front
		Robolectric.buildActivity(SlitteSplashScreenActivity::class.java, tap(2)).setup().pause().stop().destroy()
		AppHost.newIntent(shadowOf(AppHost.app).nextStartedActivity)
		assertTrue(AppHost.runUntil { AppHost.loadedUrl(webView) == select(2) })
	}
}
