package com.Renrivo.android.helpers.webdialog

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppRunner
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.WebDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.dialog.DialogServerStandIn
import java.time.Duration

/**
 * A page opens the device setup (selectTapp 412464) while the location permission is denied for good: the app asks
 * through its web dialog (dialog server stand-in on static-res.example) whether to open the app's settings.
 */
@RunWith(AppRunner::class)
class WebDialogUtilTest {

    private val trustStore = mapOf("javax.net.ssl.trustStore" to DialogServerStandIn.KEY_STORE,
            "javax.net.ssl.trustStorePassword" to DialogServerStandIn.PASSWORD, "javax.net.ssl.trustStoreType" to "PKCS12")
    private lateinit var server: DialogServerStandIn

    @Before
    fun setUp() {
        trustStore.forEach { (key, value) -> System.setProperty(key, value) }
        server = DialogServerStandIn().start(443)
    }

    @After
    fun tearDown() {
        server.stop()
        trustStore.keys.forEach { System.clearProperty(it) }
    }

    private fun call(webView: ChaynsWebView, json: String) {
        (shadowOf(webView).getJavascriptInterface("chaynsApp") as GeneralCallsInterface).jsonCall(json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun confirmDialogAnswerOpensTheAppSettings() {
        AppHost.startProviders()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        val page = ChaynsWebView(activity, null, null, null, null, Tab().apply { tappID = 7 }, null)

        call(page, """{"action":2,"value":{"id":412464}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // the permission request follows
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        // the dialog's web view is set up once the dialog server told its version; the page is loaded
        assertTrue(AppHost.runUntil(10_000) { WebDialog.getInstance().webViewDialog != null })
        val dialogView = WebDialog.getInstance().webViewDialog!!
        assertTrue(AppHost.loadedUrl(dialogView)!!.startsWith("https://static-res.example/API/v3.1/dialog?"))
        assertTrue(server.requests.contains("HEAD /API/v3.1/dialog/js/dialog.js"))
        shadowOf(dialogView).webViewClient.onPageFinished(dialogView, AppHost.loadedUrl(dialogView))
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shadowOf(dialogView).lastEvaluatedJavascript
        assertTrue(shown, shown.startsWith("window.dialog.receiveAppCall("))
        assertTrue(shown, shown.contains("To set up a new device, Bluetooth and location access are needed."))
        assertTrue(WebDialog.getInstance().isWebDialogIsShown)

        // the dialog page answers with the first button
        call(dialogView, """{"action":185,"value":{"dialogResult":{"buttonType":1}}}""")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
    }
}
