/*
 * Closes the WebSocketManager instance's connection, passing null, whenever an instance exists.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.manager.WebSocketManager

internal object SlitteActivityCloseBadgesSocketClosure : Runnable {
    override fun run() {
        WebSocketManager.INSTANCE?.closeWebSocketConnection(null)
    }
}
