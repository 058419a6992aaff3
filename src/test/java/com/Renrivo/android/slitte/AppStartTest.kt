package com.Renrivo.android.slitte

import android.content.Intent
import android.net.Uri
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.WebSocketManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

/** The app starts from the launcher intent and shows the site of the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
        // a new process: the classes' static state outlives a Robolectric test
        SlitteActivity.isFirstStart = true
    }

    @After
    fun tearDown() {
        AppHost.closeAll()
        backend.stop()
    }

    private fun mainScreen(intent: Intent = AppHost.launcherIntent()): SlitteActivity {
        val activity = AppHost.launch(intent)
        assertTrue("main screen reached, not ${activity.javaClass.simpleName}", activity is SlitteActivity)
        val main = activity as SlitteActivity
        assertTrue("tapps of the site", AppHost.runUntil { main.currentBottomTabs?.size == 3 })
        return main
    }

    @Test
    fun launcherIntentShowsTheSiteTappsAndTheFirstTappPage() {
        val activity = mainScreen()

        assertEquals(listOf("News", "Imprint", "Privacy"), activity.currentBottomTabs!!.map { it.text })
        // white-label app: one web view for the site's tapps (the first tapp's page or the site), tapps switch by JS
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
        assertTrue("JS bridge registered", AppHost.bridgeNames(AppHost.visibleWebView(activity)).isNotEmpty())
    }

    @Test
    fun selectingATappLoadsItsPage() {
        val activity = mainScreen()

        activity.onSelectTabEvent(OnSelectTapEvent(3, null, OnSelectTapEvent.TapEventType.TAPPID, false))

        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 3 })
        assertTrue(AppHost.runUntil {
            val url = AppHost.loadedUrl(AppHost.visibleWebView(activity)) ?: ""
            url.contains("/files/privacy.html") || url.contains("selectTapp({\"id\":3}")
        })
    }

    @Test
    fun deepLinkAndPushLandOnTheirTapp() {
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("chayns://selectTapp?id=2"))
                .setClassName(AppHost.app, SlitteSplashScreenActivity::class.java.name)
        mainScreen(deepLink)
        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 2 })

        val push = Intent("com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION")
                .setClassName(AppHost.app, SlitteSplashScreenActivity::class.java.name)
                .putExtra(BaseFragmentActivity.INTENT_EXTRA_PUSH_ACTION, "3")
        AppHost.launch(push)
        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 3 })
    }

    @Test
    fun goingToBackgroundClosesTheBadgesSocket() {
        AppHost.startProviders()
        val controller = org.robolectric.Robolectric.buildActivity(SlitteActivity::class.java).setup()
        WebSocketManager.openWebSocketConnection("ws://127.0.0.1:${BackendStandIn.PORT}/badges", Runnable { })

        controller.pause().stop()
        AppHost.runUntil(3_000) { WebSocketManager.INSTANCE == null }

        assertNull(WebSocketManager.INSTANCE)
        val before = SlitteApp.lastTimeAppForegrounded
        controller.restart().resume()
        assertTrue(AppHost.runUntil(3_000) { SlitteApp.lastTimeAppForegrounded > before })
        controller.pause().stop().destroy()
    }
}
