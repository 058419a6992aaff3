package com.Renrivo.android.slitte.web

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.chayns.calls.PaymentCallsInterface
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.widgets.R
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * One page call per job group, through the bridge a ChaynsWebView registers over the factories of its initFactories()
 */
@RunWith(AppRunner::class)
class ChaynsWebViewBridgeTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = ChaynsWebView(activity, null, null, null, null, Tab().apply { tappID = 7 }, null)
        .also { activity.setContentView(it) }

    /** sends the page's call to the named bridge and returns what the app evaluated in the page */
    private fun page(json: String, bridge: String = "chaynsApp"): String? {
        when (val target = shadowOf(webView).getJavascriptInterface(bridge)) {
            is GeneralCallsInterface -> target.jsonCall(json)
            is PaymentCallsInterface -> target.call(json)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun cameraRecordingSavesTheSnapshotTheCaptureAsksFor() {
        page("""{"action":131,"value":{"enabled":true,"cameraType":"BACK","folderName":"rec","snapFileName":"snap.jpg"}}""")
        val js = page("""{"action":132,"value":{"callback":"window.onSnap"}}""")!!
        val path = js.substringAfter("\"snapFile\":\"").substringBefore("\"")
        assertTrue(js, path.endsWith("rec/snap.jpg"))
        assertTrue(File(path).exists())
    }

    @Test
    fun appCacheKeepsWhatThePageStoredForTheTapp() {
        page("""{"action":73,"value":{"key":"cart","object":{"items":3}}}""")
        val js = page("""{"action":74,"value":{"key":"cart","callback":"window.onCache"}}""")
        assertEquals("if (window.onCache != undefined) { window.onCache({\"retVal\":{\"object\":{\"items\":3.0}}}); }", js)
    }

    @Test
    fun stateQueriesAnswerFromTheDevice() {
        mapOf(125 to "{\"active\":false", 118 to "{\"available\":false,\"enabled\":false}", 138 to "\"level\":",
            245 to "{\"connected\":false}", 224 to "\"VersionCode\":", 45 to "{\"enabled\":", 134 to "{\"successful\":false}").forEach { (action, answer) ->
            val js = page("""{"action":$action,"value":{"callback":"window.cb"}}""")
            assertTrue("$action: $js", js!!.contains(answer))
        }
    }

    @Test
    fun tappVisibilityReachesThePageWhenTheTappIsShown() {
        page("""{"action":60,"value":{"callback":"window.onVisible"}}""")
        webView.chaynsWebView.tappVisibilityChanged("onFocus")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("if (window.onVisible != undefined) { window.onVisible({\"retVal\":{\"tappEvent\":0}}); }",
            shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun selectTappAsksTheMainScreenForTheTappAtThePosition() {
        val selected = mutableListOf<Int>()
        val listener = object {
            @Subscribe
            fun onSelect(event: OnSelectTapEvent) {
                selected += event.position
            }
        }
        EventBus.getInstance().register(listener)
        page("""{"action":2,"value":{"position":2}}""")
        EventBus.getInstance().unregister(listener)
        assertEquals(listOf(2), selected)
    }

    @Test
    fun captionButtonOfTheTabAddressKeepsATextThatIsNoEscape() {
        val texts = mutableListOf<String>()
        val listener = object {
            @Subscribe
            fun onSave(event: OnSaveWebButtonMethodEvent) {
                texts += event.webButtonDataHolder.strButtonText
            }
        }
        EventBus.getInstance().register(listener)
        webView.loadUrl("https://tapp.test/##showCaptionButton=\"50%\",\"window.onCaption\"")
        EventBus.getInstance().unregister(listener)
        assertEquals(listOf("50%"), texts)
    }

    @Test
    fun dialogAnswersThePageWithTheTappedButton() {
        page("""{"action":16,"value":{"callback":"window.onDialog","dialog":{"title":"Delete?","buttons":[{"text":"Yes","buttonType":1}]}}}""")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llChaynsDialogPositive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("if (window.onDialog != undefined) { window.onDialog({\"retVal\":1}); }", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun webViewOptionsThePageSetAreThoseItReads() {
        page("""{"action":99,"value":{"bounces":false,"backgroundColor":"#FF112233"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page("""{"action":100,"value":{"callback":"window.cb"}}""")!!.contains("{\"bounces\":false,\"backgroundColor\":\"#FF112233\"}"))
    }

    @Test
    fun bluetoothDataReachesThePagesCallbackAsSent() {
        webView.onResume()
        webView.setBluetoothCallbackFunction("window.onData", true)
        EventBus.getInstance().post(OnBluetoothDeviceReadDataEvent("it's \"7\""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.onData(\"it's \\\"7\\\"\")", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun securePagesLoadNoPlainScripts() {
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
    }

    @Test
    fun googlePayIsNotAvailableThroughThePaymentBridge() {
        assertTrue(page("""{"action":4,"value":{"callback":"window.onPay"}}""", "chaynsPayment")!!.contains("{\"available\":false}"))
    }
}
