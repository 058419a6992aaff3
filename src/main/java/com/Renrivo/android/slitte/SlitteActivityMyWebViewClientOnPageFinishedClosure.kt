/*
 * Stops the location fragment's pull-to-refresh spinner and hides its error page unless the client
 * recorded a web view error.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityMyWebViewClientOnPageFinishedClosure(private val client: SlitteActivity.MyWebViewClient) : Runnable {
    override fun run() {
        if (client.activity.navigationManager?.chaynsLocationFragment?.swipeRefreshLayout != null) {
            client.activity.navigationManager?.chaynsLocationFragment?.swipeRefreshLayout!!.isRefreshing = false
        }
        // When an error was recorded, the error page stays visible.
        if (!client.didLocationWebViewError) {
            client.activity.navigationManager?.chaynsLocationFragment?.hideErrorPage()
        }
    }
}
