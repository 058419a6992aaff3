/*
 * Sends an empty QR result to the location web view, with both code and geolocation null.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.web.ChaynsLocationWebView

internal class SlitteActivitySendQRScannerResultClosure2(private val webView: ChaynsLocationWebView) : Runnable {
    override fun run() {
        webView.fireQRCodeResult(null, null)
    }
}
