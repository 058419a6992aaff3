package com.Renrivo.android.slitte

import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/**
 * The README's start command (not a test; the test command does not run it):
 *   mvn -q -B test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the backend stand-in, launches the app with the launcher intent under Robolectric, follows the activities it
 * starts and prints what the screen shows.
 */
@RunWith(AppRunner::class)
// the JVM answers TLS, not Conscrypt: OkHttp (TobitLoginNetV2) meets a JDK trust manager
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
class StartDriver {
    @Test
    fun start() {
        // The backend is started before the launch so the app's first requests reach it. The
        // finally block stops it even if the launch throws.
        val backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
        try {
            val activity = AppHost.launch()
            println("screen: ${activity.javaClass.simpleName}")
            if (activity is SlitteActivity) {
                // Neither wait is asserted. The driver prints whatever state exists when each wait
                // ends.
                AppHost.runUntil { !activity.currentBottomTabs.isNullOrEmpty() }
                AppHost.runUntil { AppHost.loadedUrl(AppHost.visibleWebView(activity)) != null }
                val webView = AppHost.visibleWebView(activity)
                // Falls back to the build's location_name when the settings hold no location name.
                println("site: ${com.Renrivo.android.slitte.manager.SettingsManager.getINSTANCE(activity).locationName ?: activity.getString(R.string.location_name)}")
                println("bottom bar: ${activity.currentBottomTabs.orEmpty().joinToString { "${it.text} (${it.tappID})" }}")
                println("web view: ${AppHost.loadedUrl(webView)}")
                println("bridge: ${AppHost.bridgeNames(webView).sorted().joinToString()}")
            }
        } finally {
            backend.stop()
        }
    }
}
