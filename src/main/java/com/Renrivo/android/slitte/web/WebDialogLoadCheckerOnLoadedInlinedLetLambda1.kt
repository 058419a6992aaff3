/*
 * Runnable that loads the URL in the checker's dialog web view using the checker's own headers.
 */
package com.Renrivo.android.slitte.web

internal class WebDialogLoadCheckerOnLoadedInlinedLetLambda1 internal constructor(
    private val url: String,
    private val checker: WebDialog.LoadChecker
) : Runnable {
    override fun run() {
        checker.dialogWebView.loadUrl(url, checker.headers)
    }
}
