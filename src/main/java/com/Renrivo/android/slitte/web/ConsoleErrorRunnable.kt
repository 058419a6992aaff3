package com.Renrivo.android.slitte.web

internal class ConsoleErrorRunnable internal constructor(
    private val client: ChaynsWebView.ChaynsWebChromeClient
) : Runnable {
    override fun run() {
        // Reloads the client's web view each time it runs; it keeps no state.
        client.webView.reload()
    }
}
