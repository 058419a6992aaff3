package com.Renrivo.android.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class StaticMethodsTest {

    @Test
    fun timeoutOnlyAfterTheDurationHasPassed() {
        val now = System.currentTimeMillis()
        assertTrue(StaticMethods.isTimeout(now - 31_000, 30_000))
        assertFalse(StaticMethods.isTimeout(now - 1_000, 30_000))
        assertTrue("never seen counts as timed out", StaticMethods.isTimeout(0, 30_000))
    }

    @Test
    fun base64IconsAreToldFromUrlsAndEmptyValues() {
        assertTrue(StaticMethods.isBase64("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="))
        assertFalse(StaticMethods.isBase64("https://tapp.example/icon.png"))
        assertFalse(StaticMethods.isBase64(""))
        assertFalse(StaticMethods.isBase64(null))
    }

    @Test
    fun tokenSignatureIsCutBeforeLogging() {
        assertEquals("eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0", StaticMethods.CutTokenSignature("eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2lnbmF0dXJl"))
        assertEquals("not-a-jwt", StaticMethods.CutTokenSignature("not-a-jwt"))
        assertNull(StaticMethods.CutTokenSignature(null))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun webSizesAreScaledBothWays() {
        assertEquals(138, StaticMethods.pxToDp(46))
        assertEquals(46, StaticMethods.pxToDp2(138))
        assertEquals("https://img.example/a%20b.png", StaticMethods.convertURL("//img.example/a b.png"))
        assertEquals("https://img.example/a.png", StaticMethods.convertURL("https://img.example/a.png"))
    }

    @Test
    fun networkConnectionFollowsTheActiveNetwork() {
        val context: Context = RuntimeEnvironment.getApplication()
        assertTrue(StaticMethods.hasNetworkConnection(context))
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertFalse(StaticMethods.hasNetworkConnection(context))
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(StaticMethods.hasNetworkConnection(context))
    }
}
