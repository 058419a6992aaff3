package com.Renrivo.android.slitte

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver
import com.Renrivo.android.slitte.manager.TabManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The app starts from the launcher intent (SlitteApp, its initializers, the splash screen) and shows the site's tapps. */
@RunWith(AppRunner::class)
class AppStartTest {
    @get:Rule val site = SiteRule()

    /**
     * The URL the page gets when a tapp is selected. For example, select(2) is
     * javascript:window.chayns.selectTapp({"id":2}, null), and params "a=1" become the quoted
     * '?a=1'.
     */
    private fun select(tappId: Int, params: String? = null) = "javascript:window.chayns.selectTapp({\"id\":$tappId}, ${params?.let { "'?$it'" }})"

    /** the page's call through its chaynsApp bridge; returns what the app evaluated in the page */
    private fun page(webView: WebView, json: String): String? {
        (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
        // The app answers on the main looper, so idle it before reading the evaluated JavaScript;
        // otherwise the value read is the previous answer.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun launcherIntentShowsTheSitesTappsLoadsTheFirstAndFollowsTheUserAndLinks() {
        val activity = AppHost.launch() as SlitteActivity
        // The tapps arrive asynchronously; assertTrue fails if the bar is still empty when
        // runUntil gives up.
        assertTrue("tapps reach the bottom bar", AppHost.runUntil { !activity.currentBottomTabs.isNullOrEmpty() })
        assertEquals(listOf(1, 2), activity.currentBottomTabs!!.map { it.tappID })
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null })
        val webView = AppHost.visibleWebView(activity)!!
        // the first load fills in the URL's placeholders: the build's site and location, the app's name and version, the language
        assertEquals("http://localhost:18580/files/news.html?site=12345-67890&loc=1234&app=Slitte&v=${StaticMethods.getVersionCode(AppHost.app)}&lang=${Locale.getDefault().language}",
                AppHost.loadedUrl(webView))
        // The bridge must be registered under both spellings of its name.
        assertTrue(AppHost.bridgeNames(webView).containsAll(listOf("chaynsApp", "ChaynsApp")))
        val bar = activity.bottomNavigationView!!

        // the data sync's suffix of type 1 shows as a badge on the Imprint item
        assertTrue(AppHost.runUntil { bar.findViewById<View>(2)?.findViewById<TextView>(R.id.badge)?.text == "5" })

        // the user picks the second tapp in the bottom bar: the page selects it
        bar.selectedItemId = bar.menu.getItem(1).itemId
        // Selecting an item does not reload the page; the page is told through selectTapp, and
        // that call is what loadedUrl records.
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(webView) == select(2) })
        assertEquals(2, TabManager.getINSTANCE().currentTappId)

        // the page selects a bottom tapp (193): the page gets it, the bar marks it
        page(webView, """{"action":193,"value":{"id":1}}""")
        // Bar item ids are tapp ids: item 2 carries the Imprint badge above, and item 1 here is
        // tapp 1. Both conditions must hold in the same check.
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(webView) == select(1) && bar.selectedItemId == 1 })

        // the page selects a tapp of the side menu by its internal name (2): the page shows it, and reports it as selected (18)
        page(webView, """{"action":2,"value":{"internalName":"contact"}}""")
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(webView)!!.startsWith("http://localhost:18580/files/contact.html") })
        // [^}]* stops at the TappSelected object's closing brace, so only a TappID inside that
        // object matches. Tapp 4 is the contact page.
        assertTrue(page(webView, """{"action":18,"value":{"callback":"window.onInfo"}}""")!!.contains(Regex(""""TappSelected":\{[^}]*"TappID":4""")))

        // a beacon's welcome push tapped while the app is in front: the page shows the beacon's tapp
        AppHost.app.sendBroadcast(Intent(AppHost.app, BeaconNotiBroadcastReceiver::class.java)
                .putExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION, 1).putExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM, "2"))
        // Action 1 with the parameter "2" opens tapp 2, the Imprint page.
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(webView)!!.startsWith("http://localhost:18580/files/imprint.html") })

        // the tapp shortcut (CREATE_TAPP_SHORTCUT) opens its tapp through the splash screen
        Robolectric.buildActivity(SlitteSplashScreenActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("chayns-12345-67890://selectTapp?TappID=1"))
                .setClassName(AppHost.app, SlitteSplashScreenActivity::class.java.name)).setup().pause().stop().destroy()
        // The splash screen does not show the tapp itself. The activity it started is handed to
        // the running main screen as a new intent.
        AppHost.newIntent(shadowOf(AppHost.app).nextStartedActivity)
        assertTrue(AppHost.runUntil { AppHost.loadedUrl(webView) == select(1) })

        // back from the background, the page hears that its tapp is visible again (60)
        page(webView, """{"action":60,"value":{"callback":"window.onVisible"}}""")
        AppHost.toBackgroundAndBack()
        // An exact match: the answer to the callback registered with action 60 must carry
        // tappEvent 0.
        assertTrue(AppHost.runUntil { shadowOf(webView).lastEvaluatedJavascript == "if (window.onVisible != undefined) { window.onVisible({\"retVal\":{\"tappEvent\":0}}); }" })

        // to the background: the app knows it comes from the background when a chayns link opens it again on its tapp
        AppHost.closeAll()
        // ProcessLifecycleOwner reports the stop after a delay, so wait for it to drop below
        // STARTED before reading the flags.
        assertTrue(AppHost.runUntil { !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) })
        assertFalse(SlitteApp.isAppForeground)
        assertTrue(SlitteApp.isAppFromBackground)
        // isAppFromBackground is still true at this point; this is the launch it applies to.
        AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("chayns-12345-67890://selectTapp?id=1"))
                .setClassName(AppHost.app, SlitteSplashScreenActivity::class.java.name))
        // isAppForeground is set as soon as the app launches. The tapp is selected later, hence
        // the wait below.
        assertTrue(SlitteApp.isAppForeground)
        assertTrue(AppHost.runUntil { TabManager.getINSTANCE().currentTappId == 1 })
    }
}
