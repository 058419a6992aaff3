package com.Renrivo.android.chayns.calls

import android.app.Activity
import android.os.Looper
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.web.BaseChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsCallsImpl
import com.Renrivo.android.slitte.web.call.ChaynsBarforceFactory
import com.Renrivo.android.slitte.web.call.ChaynsFlicFactory
import com.Renrivo.android.slitte.web.call.ChaynsSpotifyFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.barforce.BarforceDevice
import standin.flic.FlicButtons

/**
 * A page's call through the chaynsApp bridge reaches its factory, and the answer reaches the page's callback
 */
@RunWith(RobolectricTestRunner::class)
class ChaynsCallsBridgeTest {

    /**
     * This runs before the activity and web view below are built, because initializers run in the
     * order written.
     */
    init {
        AppHost.startProviders()
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = BaseChaynsWebView(activity).also { activity.setContentView(it) }
    private val calls = ChaynsCallsImpl(webView, activity, null, null)
    /**
     * Only these three factories are registered, so every other action is unknown to this bridge.
     */
    private val bridge = GeneralCallsInterface(
        ChaynsCalls(arrayListOf<Any>(ChaynsFlicFactory(calls), ChaynsSpotifyFactory(calls), ChaynsBarforceFactory(calls))),
        calls
    )

    /** sends the page's call and returns what the app evaluated in the page */
    private fun page(json: String): String? {
        bridge.jsonCall(json)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun flicPairingAnswersTheButtonThatWasInPairingMode() {
        FlicButtons.getInstance().advertise("flic-7")
        // addJSONParam is sent back to the page; its numbers return as doubles (1 becomes 1.0).
        val js = page("""{"action":154,"value":{"actionId":3,"callback":"window.onPair","addJSONParam":{"req":1}}}""")
        assertEquals(
            "if (window.onPair != undefined) { window.onPair({\"addJSONParam\":{\"req\":1.0},\"retVal\":{\"actionId\":3,\"success\":true,\"identifier\":\"flic-7\"}}); }",
            js
        )
        assertTrue(page("""{"action":155,"value":{"callback":"window.onList"}}""")!!.contains("\"identifiers\":[\"flic-7\"]"))
        // a callback name that holds script is not evaluated
        assertFalse(page("""{"action":155,"value":{"callback":"alert(1);window.onList"}}""")!!.contains("alert(1)"))
    }

    @Test
    fun spotifyPlayReportsThePlayingTrackToTheStateCallback() {
        page("""{"action":170,"value":{"stateCallback":"window.onState","errorCallback":"window.onError"}}""")
        // Playing before the connect call (166) is answered through the error callback.
        assertTrue(page("""{"action":168,"value":{"uri":"spotify:track:1"}}""")!!.startsWith("if (window.onError"))
        page("""{"action":166,"value":{"clientId":"client","redirectUri":"app://spotify"}}""")
        // After connecting, the play is reported to the state callback registered by 170.
        val js = page("""{"action":168,"value":{"uri":"spotify:track:1"}}""")
        assertTrue(js, js!!.contains("window.onState({\"retVal\":{\"isPlaying\":true,\"trackUri\":\"spotify:track:1\"}})"))
    }

    @Test
    fun barforcePrintReachesThePrinter() {
        val js = page("""{"action":158,"value":{"printJob":{"html":{"text":"<b>Bon 12</b>"}},"callback":"window.onPrint"}}""")
        assertTrue(js, js!!.contains("\"retVal\":{\"state\":0,\"status\":0}"))
        assertEquals("<b>Bon 12</b>", BarforceDevice.getInstance().printed.last())
    }

    @Test
    fun registeredErrorListenerHearsOfMissingFieldsAndUnknownCalls() {
        // Action 75 registers the error listener. Errors below are reported only because of it.
        page("""{"action":75,"value":{"callback":"window.onErr"}}""")

        val missing = page("""{"action":154,"value":{"identifier":"x"}}""")
        assertTrue(missing, missing!!.contains("\"errorCode\":\"MISSING_VARIABLE\""))
        // Missing fields are listed comma-separated, here actionId before callback.
        assertTrue(missing, missing.contains("Field(s) actionId,callback missing"))

        // A call without a value counts as unknown; the error code is spelled as the app sends it.
        val unknown = page("""{"action":154}""")
        assertTrue(unknown, unknown!!.contains("\"errorCode\":\"UNKOWN_CALL\""))
    }

    @Test
    fun callsWithoutAnErrorListenerOrWithAnOutOfRangeActionAnswerNothing() {
        // Without an error listener, missing fields answer nothing.
        assertNull(page("""{"action":154,"value":{"identifier":"x"}}"""))
        // An action outside the known range answers nothing, even though it has a callback.
        assertNull(page("""{"action":9999,"value":{"callback":"window.cb"}}"""))
    }
}
