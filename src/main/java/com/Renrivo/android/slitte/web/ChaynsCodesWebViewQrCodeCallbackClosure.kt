/*
 * Passes a callback value, the web view's context and its chayns web view to
 * ChaynsCodesHelper.forwardChaynsCode; both the value and chayns web view must be non-null.
 */
package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

internal class ChaynsCodesWebViewQrCodeCallbackClosure internal constructor(
    private val webView: ChaynsCodesWebView
) : IValueCallback<Any> {
    override fun callback(value: Any?) {
        ChaynsCodesHelper.forwardChaynsCode(webView.context, webView.chaynsWebView!! as IChaynsWebView, value!!)
    }
}
