package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.renrivo.utilities.logger.Log

/**
 * Stateless singleton; it only logs, at verbose level, that the URL loaded.
 */
internal object LoadUrlCallback : ICallback {
    override fun callback() {
        Log.v(ChaynsWebView.TAG, "URL loaded")
    }
}
