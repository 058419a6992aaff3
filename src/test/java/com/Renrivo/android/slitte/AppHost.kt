package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.app.IntentService
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.core.view.allViews
import androidx.startup.InitializationProvider
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import standin.backend.BackendStandIn
import java.time.Duration

/**
 * The host's part for the start tests and the start driver: what a device does and Robolectric leaves waiting
 * (the clock of the main looper, the IntentServices the app starts, the activities it starts).
 */
object AppHost {
    val app: Application
        get() = RuntimeEnvironment.getApplication()

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, SlitteSplashScreenActivity::class.java.name)

    /** lets the main looper's time run and runs started IntentServices until [done] or the timeout */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return true
    }

    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val type = Class.forName(intent.component?.className ?: continue)
            if (IntentService::class.java.isAssignableFrom(type)) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildIntentService(type as Class<IntentService>, intent).create().handleIntent()
            }
        }
    }

    private val controllers = ArrayList<ActivityController<*>>()
    private var startedApp: Application? = null

    /** a device creates the manifest's content providers (androidx.startup's initializers) when the process starts */
    fun startProviders() {
        if (startedApp === app) return
        startedApp = app
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** starts [intent] (the launcher intent by default) and follows the activities the app starts to the last one */
    fun launch(intent: Intent = launcherIntent()): Activity {
        startProviders()
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(SlitteSplashScreenActivity::class.java, intent).setup()
        controllers.add(controller)
        while (true) {
            var next: Intent? = null
            runUntil(5_000) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
            val started = next ?: return controller.get()
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(started.component!!.className) as Class<Activity>
            controller = Robolectric.buildActivity(type, started).setup()
            controllers.add(controller)
        }
    }

    /** the user leaves the app and comes back to it: the last started activity stops and restarts */
    fun toBackgroundAndBack() {
        controllers.last().pause().stop().restart().resume()
    }

    /** the system hands [intent] to the last started activity, which is brought to the front */
    fun newIntent(intent: Intent) {
        controllers.last().newIntent(intent)
    }

    /** ends the activities started by [launch] (the process of the next test starts without them) */
    fun closeAll() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
    }

    /** a finger down and up on the middle of [v], from the window as a device dispatches it; fails when [v] is 0 px,
     * off the screen or under another view that takes the touch (a finger on one of its children reaches it too) */
    fun touch(activity: Activity, v: View) {
        val screen = Rect(0, 0, activity.window.decorView.width, activity.window.decorView.height)
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        val name = runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("view ${v.id}")
        assertTrue("$name is ${v.width}x${v.height} px at ${loc.toList()}", v.isShown && v.width > 0 && v.height > 0
                && screen.contains(Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)))
        var reached = false
        val views = v.allViews.toList()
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

    /** the web view of the tapp the main screen shows */
    fun visibleWebView(activity: SlitteActivity): WebView? =
            (activity.navigationManager?.currentFragment as? com.Renrivo.android.slitte.fragments.NewURLFragment)?.webView

    fun loadedUrl(webView: WebView?): String? = webView?.let { (shadowOf(it) as ShadowWebView).lastLoadedUrl }

    /** names of the JavaScript interfaces a web view registered */
    fun bridgeNames(webView: WebView?): Set<String> {
        val shadow = webView?.let { shadowOf(it) } ?: return emptySet()
        val field = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return (field.get(shadow) as Map<String, Any>).keys
    }
}

/** the site of a test's app start (a new process): the backend stand-in serves it; the activities the test started
 * and the stand-in end with the test */
class SiteRule : ExternalResource() {
    lateinit var backend: BackendStandIn
        private set

    override fun before() {
        backend = BackendStandIn(BackendStandIn.defaultSiteData()).start(BackendStandIn.PORT)
        SlitteActivity.isFirstStart = true
    }

    override fun after() {
        AppHost.closeAll()
        backend.stop()
    }
}
