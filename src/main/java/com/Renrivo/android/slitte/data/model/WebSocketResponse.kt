/*
 * Declares a single read-only unreadCount string property with a fixed initial value.
 */
package com.Renrivo.android.slitte.data.model

class WebSocketResponse {

    val unreadCount = ""


}
