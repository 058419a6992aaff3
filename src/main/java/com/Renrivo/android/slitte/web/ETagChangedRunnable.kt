/*
 * Runnable that makes the ETag check callback's dialog call setupWebView.
 */
package com.Renrivo.android.slitte.web

internal class ETagChangedRunnable internal constructor(
    private val callback: WebDialogCheckETagHeaderClosure
) : Runnable {
    override fun run() {
        callback.dialog.setupWebView()
    }
}
