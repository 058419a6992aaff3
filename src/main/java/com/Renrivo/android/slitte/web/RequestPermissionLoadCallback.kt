package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.renrivo.utilities.logger.Log

/**
 * Only logs the reload after a permission change; it changes no state.
 */
internal object RequestPermissionLoadCallback : ICallback {
    override fun callback() {
        Log.v(ChaynsWebView.TAG, "URL reloaded after the permissions changed")
    }
}
