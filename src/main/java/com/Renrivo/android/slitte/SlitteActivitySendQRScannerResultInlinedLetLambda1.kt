/*
 * Fires the QR scan result on the location web view. The geolocation is read from the atomic
 * reference only when run executes, so a location stored after this object is created is still
 * sent with it.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import java.util.concurrent.atomic.AtomicReference

internal class SlitteActivitySendQRScannerResultInlinedLetLambda1(private val webView: ChaynsLocationWebView, private val activity: SlitteActivity, private val result: String?, private val geoLocation: AtomicReference<RequestGeoLocationCall.GeoLocation?>, private val data: Intent?) : Runnable {
    override fun run() {
        webView.fireQRCodeResult(result, geoLocation.get())
    }
}
