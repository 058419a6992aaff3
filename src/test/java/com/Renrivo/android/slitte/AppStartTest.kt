package com.Renrivo.android.slitte

import android.content.Intent
import android.net.Uri
import com.Renrivo.android.slitte.manager.TabManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/** The app starts from the launcher intent (SlitteApp, its initializers, the splash screen) and shows the site's tapps. */
@RunWith(AppRunner::class)
class AppStartTest {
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
    fun launcherIntentShowsTheSitesTappsLoadsTheFirstAndFollowsTheUserAndLinks() {
        val activity = AppHost.launch() as SlitteActivity
        assertTrue("tapps reach the bottom bar", AppHost.runUntil { !activity.currentBottomTabs.isNullOrEmpty() })
        assertEquals(listOf(1, 2), activity.currentBottomTabs!!.map { it.tappID })
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
        assertEquals("http://localhost:18580/files/news.html", AppHost.loadedUrl(AppHost.visibleWebView(activity)))
        assertTrue(AppHost.bridgeNames(AppHost.visibleWebView(activity)).containsAll(listOf("chaynsApp", "ChaynsApp")))

        // the user picks the second tapp in the bottom bar
        activity.bottomNavigationView!!.selectedItemId = activity.bottomNavigationView!!.menu.getItem(1).itemId
        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 2 })

        // the user leaves; a chayns link opens the app again on its tapp
        AppHost.closeAll()
        AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("chayns-12345-67890://selectTapp?id=1"))
                .setClassName(AppHost.app, SlitteSplashScreenActivity::class.java.name))
        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 1 })
    }
}
