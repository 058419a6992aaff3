package com.Renrivo.android.slitte

internal class SlitteActivityHandleLocationFragmentClosure1x2(loader: LocationFragmentLoader, private val js: String) : Runnable {
    private val loader: LocationFragmentLoader = loader

    override fun run() {
        loader.activity.navigationManager?.chaynsLocationFragment?.setFragmentQrCode(loader.bundle.getString("SITE_TAPP_QRCODE", null))
        loader.activity.navigationManager?.chaynsLocationFragment?.webView?.evaluateJavascript(js, null)
    }

}
