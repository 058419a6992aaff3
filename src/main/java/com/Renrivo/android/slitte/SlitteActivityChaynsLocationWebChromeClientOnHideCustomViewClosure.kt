/*
 * Runnable that marks the given web chrome client as no longer fullscreen.
 */
package com.Renrivo.android.slitte

internal class SlitteActivityChaynsLocationWebChromeClientOnHideCustomViewClosure(private val client: SlitteActivity.ChaynsLocationWebChromeClient) : Runnable {
    override fun run() {
        client.isFullscreen = false
    }
}
