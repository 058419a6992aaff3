/*
 * Runnable that loads the URL with the dialog's web view headers; it does nothing when
 * webViewDialog is null.
 */
package com.Renrivo.android.slitte.web

internal class WebDialogSetWebViewDialogServerUrlInlinedLetLambda1 internal constructor(
    private val url: String,
    private val dialog: WebDialog
) : Runnable {
    override fun run() {
        dialog.webViewDialog?.loadUrl(url, dialog.webViewHeaders)
    }
}
