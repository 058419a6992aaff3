/*
 * Stores the bundle's SITE_TAPP_QRCODE value, or null, on the location fragment. It then evaluates
 * the given JavaScript in the fragment's web view without a result callback.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityHandleLocationFragmentClosure1x2(loader: LocationFragmentRunnable, private val js: String) : Runnable {
    private val loader: LocationFragmentRunnable = loader

    override fun run() {
        loader.activity.navigationManager?.chaynsLocationFragment?.fragmentQrCode = loader.bundle.getString("SITE_TAPP_QRCODE", null)
        loader.activity.navigationManager?.chaynsLocationFragment?.webView?.evaluateJavascript(js, null)
    }

}
