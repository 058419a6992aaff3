/*
 * Turns pull-to-refresh on the given web view on or off when run, by setting its enabled flag.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView

internal class IntercomThreadActivityPullToRefreshClosure(private val refreshView: ChaynsSwipeToRefreshWebView, private val on: Boolean) : Runnable {
    override fun run() {
        refreshView.isEnabled = on
    }
}
