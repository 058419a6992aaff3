/*
 * Chrome client that logs JavaScript console errors as warnings, with their message text, and
 * leaves every other message level to the default handling.
 */
package com.Renrivo.android.slitte.web

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

class ChaynsCodesWebViewInitClosure2 internal constructor() : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.w(ChaynsCodesWebView.TAG, "JS error occurred", LogData().add("message", consoleMessage.message()))
            // Returning true marks the error as handled, so the superclass never sees it.
            return true
        }

        return super.onConsoleMessage(consoleMessage)
    }
}
