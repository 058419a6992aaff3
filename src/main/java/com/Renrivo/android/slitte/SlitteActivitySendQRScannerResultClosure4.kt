/*
 * Sends a QR scan result and the current geolocation to the web view that the atomic reference
 * holds at run time. That view must be a ChaynsWebView: a null or a different view makes the cast
 * throw.
 */
package com.Renrivo.android.slitte

import android.webkit.WebView
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.slitte.web.ChaynsWebView
import java.util.concurrent.atomic.AtomicReference

internal class SlitteActivitySendQRScannerResultClosure4(private val webview: AtomicReference<WebView?>, private val result: String?, private val geoLocation: AtomicReference<RequestGeoLocationCall.GeoLocation?>) : Runnable {
    override fun run() {
        (webview.get() as ChaynsWebView).fireQRCodeResult(result, geoLocation.get())
    }
}
