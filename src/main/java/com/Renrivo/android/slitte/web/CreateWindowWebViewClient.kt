package com.Renrivo.android.slitte.web

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client of a window a page opens (target=_blank): its URL is opened outside the app
 */
internal class CreateWindowWebViewClient internal constructor(
    private val client: ChaynsWebView.ChaynsWebChromeClient
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        client.webView.chaynsWebView.activity?.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        // Returning true stops the popup web view loading the URL itself; without an activity
        // nothing opens.
        return true
    }
}
