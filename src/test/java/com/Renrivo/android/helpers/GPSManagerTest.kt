package com.Renrivo.android.helpers

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.web.ChaynsWebView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A page's location call (chayns action 14) answers with the device's location (Robolectric's LocationManager). */
@RunWith(AppRunner::class)
class GPSManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = ChaynsWebView(activity, null, null, null, null, Tab().apply { tappID = 7 }, null)
        .also { activity.setContentView(it) }
    private val locationManager = AppHost.app.getSystemService(LocationManager::class.java)

    /** sends the page's call and returns what the app evaluated in the page */
    private fun page(json: String): String? {
        (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** the device moves to [latitude], [longitude] two seconds later */
    private fun moveTo(latitude: Double, longitude: Double): String? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun pageGetsTheNextLocationOnceOrEveryLocationWhenPermanent() {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        page("""{"action":14,"value":{"callback":"window.onGeo"}}""")
        val once = moveTo(50.1, 7.2)
        assertTrue(once, once!!.startsWith("if (window.onGeo != undefined) { window.onGeo({\"retVal\":{\"latitude\":50.1,\"longitude\":7.2,"))
        assertTrue(once, once.contains("\"code\":0"))
        assertTrue("the single request ends", moveTo(50.2, 7.3) == once)

        page("""{"action":14,"value":{"callback":"window.onLive","permanent":true}}""")
        assertTrue(moveTo(50.3, 7.4)!!.startsWith("if (window.onLive != undefined) { window.onLive({\"retVal\":{\"latitude\":50.3,\"longitude\":7.4,"))
        assertTrue(moveTo(50.4, 7.5)!!.startsWith("if (window.onLive != undefined) { window.onLive({\"retVal\":{\"latitude\":50.4,\"longitude\":7.5,"))
    }
}
