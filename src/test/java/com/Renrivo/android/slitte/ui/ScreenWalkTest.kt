package com.Renrivo.android.slitte.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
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

    /** a finger down and up on the middle of [v], from the window as a device dispatches it; fails when [v] is 0 px,
     * off the screen or under another view that takes the touch (a finger on one of its children reaches it too) */
    private fun touch(activity: Activity, v: View) {
        val screen = Rect(0, 0, activity.window.decorView.width, activity.window.decorView.height)
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        val name = runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("view ${v.id}")
        assertTrue("$name is ${v.width}x${v.height} px at ${loc.toList()}", v.isShown && v.width > 0 && v.height > 0
                && screen.contains(Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)))
        var reached = false
        val views = generateSequence(listOf(v)) { level -> level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null } }.flatten().toList()
        views.forEach { it.setOnTouchListener { _, _ -> reached = true; false } }
        val x = loc[0] + v.width / 2f
        val y = loc[1] + v.height / 2f
        val t = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        views.forEach { it.setOnTouchListener(null) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("$name is covered", reached)
    }

    @Test
    fun theUserReachesTheTappsAndTheScannerByTouch() {
        val activity = AppHost.launch() as SlitteActivity
        assertTrue(AppHost.runUntil { !activity.currentBottomTabs.isNullOrEmpty() && AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
        val page = AppHost.visibleWebView(activity)!!
        shadowOf(page).webViewClient.onPageFinished(page, AppHost.loadedUrl(page))
        AppHost.runUntil(1_000) { false }

        // the bottom bar's tapps: the second one is shown
        touch(activity, activity.bottomNavigationView!!.findViewById(1))
        touch(activity, activity.bottomNavigationView!!.findViewById(2))
        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 2 })

        // the scanner's handle above the bar opens the scanner, whose modes lie above the bar
        val scanner = activity.slidingQRScannerLayout!!
        touch(activity, activity.findViewById(R.id.llHandle))
        assertTrue(AppHost.runUntil(3_000) { scanner.panelState == PanelState.EXPANDED })
        AppHost.runUntil(1_000) { false }
        touch(activity, activity.findViewById<View>(R.id.sbControls))
        touch(activity, activity.findViewById(R.id.llHandle))
        assertTrue(AppHost.runUntil(3_000) { scanner.panelState == PanelState.COLLAPSED })
        AppHost.runUntil(1_000) { false }
        touch(activity, activity.bottomNavigationView!!.findViewById(1))
        assertEquals(1, TabManager.getINSTANCE().currentTappId)
    }
}
