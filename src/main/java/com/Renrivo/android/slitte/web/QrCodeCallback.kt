package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

internal class QrCodeCallback internal constructor(
    private val webView: ChaynsWebView
) : IValueCallback<Any> {
    override fun callback(value: Any?) {
        // A null value throws NullPointerException here before anything is forwarded.
        ChaynsCodesHelper.forwardChaynsCode(webView.context, webView.chaynsWebView, value!!)
    }
}
