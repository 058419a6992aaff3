/*
 * Runnable that makes the client's owning dialog run checkJSDevice.
 */
package com.Renrivo.android.slitte.web

internal class WebDialogDialogWebViewClientOnPageFinishedClosure internal constructor(
    private val client: WebDialog.DialogWebViewClient
) : Runnable {
    override fun run() {
        client.dialog.checkJSDevice()
    }
}
