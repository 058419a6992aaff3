package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.callbacks.ICallback

/**
 * Flags the given tab's URL as loaded when invoked and does nothing else.
 */
internal class CheckReloadCallback internal constructor(
    private val tab: Tab
) : ICallback {
    override fun callback() {
        tab.isUrlLoaded = true
    }
}
