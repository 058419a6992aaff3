/*
 * A delayed retry after every server failed. If the user is still logged in and the smart client
 * isn't ACTIVE, it moves to the next server index, wrapping to 0, and checks again.
 */
package com.Renrivo.android.slitte.manager

class SmartClientFailureRunnable(private val callback: SmartClientServerCallback) : Runnable {
    override fun run() {
        if (callback.manager.isLoggedIn && callback.manager.isSmartClientActive != LoginManager.SmartClientStatus.ACTIVE) {

            // Try next server, if not rotate backwards
            if (callback.manager.serverIndex + 1 < callback.manager.serversResponse!!.length()) {
                callback.manager.serverIndex++
            } else {
                callback.manager.serverIndex = 0
            }
            callback.manager.checkSmartClientServer()
        }
    }
}
