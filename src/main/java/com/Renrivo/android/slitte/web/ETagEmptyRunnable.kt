/*
 * Main-thread step for when no ETag was stored yet: calls setupWebView when isSetup is true,
 * otherwise shows the dialog.
 */
package com.Renrivo.android.slitte.web

internal class ETagEmptyRunnable internal constructor(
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
