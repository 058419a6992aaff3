/*
 * Sends a QR scan result to the location web view along with the geolocation the atomic reference
 * holds when run executes, so a location set after construction is still included.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import java.util.concurrent.atomic.AtomicReference

internal class SlitteActivitySendQRScannerResultClosure3(private val webView: ChaynsLocationWebView, private val result: String?, private val geoLocation: AtomicReference<RequestGeoLocationCall.GeoLocation?>) : Runnable {
    override fun run() {
        webView.fireQRCodeResult(result, geoLocation.get())
    }
}
