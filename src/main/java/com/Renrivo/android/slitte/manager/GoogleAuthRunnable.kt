/*
 * Builds and shows a cancelable dialog that hosts a JavaScript-enabled WebView loading the Google
 * authorization URL. GoogleAuthWebViewClient watches the redirects and GoogleAuthCancelListener
 * handles cancellation.
 */
package com.Renrivo.android.slitte.manager

import android.app.Dialog
import android.webkit.WebView

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.manager.Google.GoogleData

class GoogleAuthRunnable(val manager: LoginManager) : Runnable {
    override fun run() {
        // Requires manager.wrappActivity to be non-null, or the !! throws.
        val authDialog =
            Dialog(manager.wrappActivity!!)
        authDialog.setContentView(R.layout.google_auth_dialog)
        val webView = authDialog.findViewById<WebView>(R.id.google_auth_webview)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.105 Safari/537.36"
        webView.loadUrl(GoogleData.AUTH_CODE_URL)
        webView.webViewClient = GoogleAuthWebViewClient(this, authDialog)
        authDialog.show()
        authDialog.setTitle("Authorize chayns")
        authDialog.setCancelable(true)
        // Fires on back press or a touch outside, as setCancelable(true) allows; the web client's
        // dismiss() does not trigger it.
        authDialog.setOnCancelListener(GoogleAuthCancelListener(this))
    }
}
