/*
 * Main-thread step for a matching ETag: calls setupWebView when isSetup is true, otherwise shows
 * the dialog.
 */
package com.Renrivo.android.slitte.web

internal class ETagUnchangedRunnable internal constructor(
    private val callback: WebDialogCheckETagHeaderClosure
) : Runnable {
    override fun run() {
        if (callback.isSetup) {
            callback.dialog.setupWebView()
        } else {
            callback.dialog.showWebDialog()
        }
    }
}
