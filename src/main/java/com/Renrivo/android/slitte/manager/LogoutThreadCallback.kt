package com.Renrivo.android.slitte.manager

import android.webkit.ValueCallback
import com.renrivo.utilities.logger.Log

/**
 * Result of removing the cookies on logout.
 */
object LogoutThreadCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(removed: Boolean?) {
        // The value is only logged and may be null.
        Log.v(LoginManager.TAG, "logout cookies removed: $removed")
    }
}
