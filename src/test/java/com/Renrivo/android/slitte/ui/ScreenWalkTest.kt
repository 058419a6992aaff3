package com.Renrivo.android.slitte.ui

import android.view.View
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SiteRule
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The user's way from the start on a phone of 360 by 740 dp, by touch: each control is on the screen, not 0 px, and
 * takes the finger that lands on it (no other view lies over it). */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class ScreenWalkTest {
    @get:Rule val site = SiteRule()

    @Test
    fun theUserReachesTheTappsAndTheScannerByTouch() {
        val activity = AppHost.launch() as SlitteActivity
        assertTrue(AppHost.runUntil { !activity.currentBottomTabs.isNullOrEmpty() && AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
        val page = AppHost.visibleWebView(activity)!!
        shadowOf(page).webViewClient.onPageFinished(page, AppHost.loadedUrl(page))
        AppHost.runUntil(1_000) { false }

        // the bottom bar's tapps: the second one is shown
        AppHost.touch(activity, activity.bottomNavigationView!!.findViewById(1))
        AppHost.touch(activity, activity.bottomNavigationView!!.findViewById(2))
        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 2 })

        // the scanner's handle above the bar opens the scanner, whose modes lie above the bar
        val scanner = activity.slidingQRScannerLayout!!
        AppHost.touch(activity, activity.findViewById(R.id.llHandle))
        assertTrue(AppHost.runUntil(3_000) { scanner.panelState == PanelState.EXPANDED })
        AppHost.runUntil(1_000) { false }
        AppHost.touch(activity, activity.findViewById<View>(R.id.sbControls))
        AppHost.touch(activity, activity.findViewById(R.id.llHandle))
        assertTrue(AppHost.runUntil(3_000) { scanner.panelState == PanelState.COLLAPSED })
        AppHost.runUntil(1_000) { false }
        AppHost.touch(activity, activity.bottomNavigationView!!.findViewById(1))
        assertEquals(1, TabManager.getINSTANCE().currentTappId)
    }
}
