package com.Renrivo.android.slitte.web

import android.content.Intent
import android.net.Uri
import android.webkit.DownloadListener

internal class CreateWindowDownloadListener internal constructor(
    private val client: ChaynsWebView.ChaynsWebChromeClient
) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        // The URL goes to any app that views it; without an activity the download is silently
        // dropped.
        client.webView.chaynsWebView.activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
