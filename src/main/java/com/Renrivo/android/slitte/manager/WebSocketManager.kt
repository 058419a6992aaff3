package com.Renrivo.android.slitte.manager

import com.renrivo.utilities.logger.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The badges web socket of the smart client: every message it sends means the unread counters changed.
 */
class WebSocketManager private constructor(url: String, private val onMessage: Runnable) : WebSocketListener() {
    /**
     * Connects as soon as the manager is built.
     */
    private val webSocket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)

    override fun onMessage(webSocket: WebSocket, text: String) {
        onMessage.run()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.w(TAG, t, "badges socket failed")
        // Clears INSTANCE only if it is still this socket, so a newer connection opened meanwhile
        // is kept.
        if (INSTANCE === this) INSTANCE = null
    }

    fun closeWebSocketConnection(reason: String?) {
        // 1000 is the normal closure code of the WebSocket protocol.
        webSocket.close(1000, reason)
        if (INSTANCE === this) INSTANCE = null
    }

    companion object {
        private const val TAG = "WebSocketManager"

        @JvmField
        var INSTANCE: WebSocketManager? = null

        @JvmStatic
        fun openWebSocketConnection(url: String, onMessage: Runnable): WebSocketManager {
            // Only one badges socket at a time: the previous one is closed first.
            INSTANCE?.closeWebSocketConnection(null)
            val manager = WebSocketManager(url, onMessage)
            INSTANCE = manager
            return manager
        }
    }
}
